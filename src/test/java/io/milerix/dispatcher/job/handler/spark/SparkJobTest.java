/*
 * Runs spark-type jobs through a TestHome rooted in a fresh temporary folder and checks them by
 * what the driver writes to the log file named by the LOG_FILE_PATH system property. The tests
 * cover a successful run with its Spark settings, a failing driver, a job with no jar path, and
 * the state of a handle that has already finished.
 */
package io.milerix.dispatcher.job.handler.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.milerix.dispatcher.TestHome;
import io.milerix.dispatcher.job.JobStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// SPARK_HOME is stubs/spark (see the pom's surefire configuration)
class SparkJobTest {

    @TempDir
    Path dir;
    TestHome home;
    Path log;

    @BeforeEach
    void setUp() {
        home = new TestHome(dir);
        log = dir.resolve("logs/spark-job.log");
        // The path is handed over as a JVM-wide system property, so tearDown must clear it;
        // otherwise later tests in the same JVM would write to this test's deleted folder.
        System.setProperty("LOG_FILE_PATH", log.toString());
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("LOG_FILE_PATH");
        // Only the first test sets log4j.configuration, but it is cleared after every test so that
        // test's file never leaks into another.
        System.clearProperty("log4j.configuration");
    }

    @Test
    void sparkJobRunsTheDriverThroughSparkSubmitWithTheSparkKeys() throws Exception {
        home.dispatcherConf.setProperty("spark.master", "local[1]");
        home.dispatcherConf.setProperty("spark.executor.memory", "512m");
        Path log4j = Files.writeString(dir.resolve("log4j-driver.properties"), "log4j.rootLogger=INFO\n");
        System.setProperty("log4j.configuration", log4j.toString());
        String id = home.addJob("pipeline", "spark");
        home.run(id);
        assertEquals("completed", home.job(id).getStatus());
        String output = Files.readString(log);
        assertTrue(output.contains("Pipeline driver: job " + id + " counted 10 rows on Spark 3.5.3 (local[1])"), output);
        assertTrue(output.contains(" spark.executor.memory=512m "));
        assertTrue(output.contains(" spark.job.description=Spark Job "));
        // The full path of the driver's log4j file only has to end with /log4j-driver.properties,
        // while the Java options checked below must carry the bare file name.
        assertTrue(output.contains("/log4j-driver.properties "));
        for (String options : new String[] {"spark.driver.extraJavaOptions", "spark.executor.extraJavaOptions"}) {
            // The repeated group allows any tokens that do not start with "spark." before the -D
            // option. This ties the option to this key's value and stops it from matching a later
            // spark.* key.
            assertTrue(Pattern.compile(options + "=((?!spark\\.)\\S+\\s+)*-Dlog4j.configuration=log4j-driver.properties ").matcher(output).find(), output);
        }
    }

    @Test
    void failingDriverOrMissingJarEndsFailed() throws Exception {
        home.dispatcherConf.setProperty("driver_class_args", "-fail true");
        String failing = home.addJob("pipeline", "spark");
        // The run throws, yet the job's stored status must still become failed, which the next
        // line checks.
        assertEquals("Runtime execution error.", assertThrows(RuntimeException.class, () -> home.run(failing)).getMessage());
        assertEquals("failed", home.job(failing).getStatus());
        assertTrue(Files.readString(log).contains("job " + failing + " failed as its arguments asked"));

        // Removing the key changes the shared conf, so only jobs added after this line lose the
        // jar path.
        home.dispatcherConf.remove("driver_jar_path");
        String noJar = home.addJob("pipeline", "spark");
        assertEquals("Main class jar path can not be null.", assertThrows(NullPointerException.class, () -> home.run(noJar)).getMessage());
        assertEquals("failed", home.job(noJar).getStatus());
    }

    @Test
    void aFinishedJobTellsItsStateBeforeItsResultIsFetched() {
        // The handle wraps a future that is already complete, so its state is read without any
        // call to get.
        assertEquals(JobStatus.JobState.FAILED, new SparkJobHandle(CompletableFuture.completedFuture(
                new JobStatus("j", JobStatus.JobState.FAILED, null, null))).getJobState());
    }
}
