/*
 * Drives JobDispatcher from start to end through TestHome, using a temporary H2 metadata store and
 * the stub driver. The tests check the driver's output and arguments, the job's final status, how
 * a driver failure propagates, and the messages for unknown jobs and entity types. They also cover
 * how configs are loaded from IW_HOME or a separate file, how a job class is looked up per entity
 * and job type, and that a partial update keeps the fields it does not set. JavaJobHandle's state
 * reporting is checked on its own.
 */
package io.milerix.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Throwables;

import io.milerix.awb.dispatcher.job.impl.PipelineJob;
import io.milerix.dispatcher.job.JobFactory;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.handler.java.JavaJobHandle;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.service.impl.NativeMetadataService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobDispatcherTest {

    /**
     * Each test gets a fresh folder and home, so the store is empty and job ids restart at job-1.
     */
    @TempDir
    Path dir;
    TestHome home;

    @BeforeEach
    void setUp() {
        home = new TestHome(dir);
    }

    @Test
    void nativeJobRunsTheDriverWithTheJobsArgumentsAndEndsCompleted() throws Exception {
        String id = home.addJob("pipeline", "native");
        // Taken before the run, so the job's last update must fall at or after it.
        long start = System.currentTimeMillis();
        String output = home.run(id);
        // The row count comes from the default "-rows 10" in the dispatcher conf, and the job id
        // reaches the driver as well.
        assertTrue(output.contains("Pipeline driver: job " + id + " counted 10 rows\n"), output);
        JobEntity job = home.job(id);
        assertEquals("completed", job.getStatus());
        assertTrue(job.getLastUpdatedAt().getTime() >= start);
    }

    @Test
    void failingDriverEndsFailedWithItsError() throws Exception {
        // Replaces the default arguments, so this driver run fails on purpose.
        home.dispatcherConf.setProperty("driver_class_args", "-fail true");
        String id = home.addJob("source", "native");
        Exception e = assertThrows(RuntimeException.class, () -> home.run(id));
        // The driver's message may sit deep in the cause chain, so the whole stack trace text is
        // searched.
        assertTrue(Throwables.getStackTraceAsString(e).contains("job " + id + " failed as its arguments asked"));
        assertEquals("failed", home.job(id).getStatus());
    }

    @Test
    void aFinishedOrCancelledJobTellsItsStateBeforeItsResultIsFetched() {
        CompletableFuture<JobStatus> cancelled = new CompletableFuture<>();
        // get on a cancelled CompletableFuture throws CancellationException, so the handle must
        // report CANCELLED without fetching the result.
        cancelled.cancel(true);
        assertEquals(JobStatus.JobState.CANCELLED, new JavaJobHandle(cancelled).getJobState());
        assertEquals(JobStatus.JobState.SUCCEEDED, new JavaJobHandle(CompletableFuture.completedFuture(
                new JobStatus("j", JobStatus.JobState.SUCCEEDED, null, null))).getJobState());
    }

    @Test
    void unknownJobOrEntityTypeEndsWithAMessageThatNamesIt() throws Exception {
        // An unknown id and an unknown entity type fail with different exceptions; the second
        // message ends with a space.
        assertEquals("No job found with id : nope", assertThrows(IllegalArgumentException.class, () -> home.run("nope")).getMessage());
        String id = home.addJob("report", "native");
        assertEquals("No implementation of IWJob found for entity : report ",
                assertThrows(NullPointerException.class, () -> home.run(id)).getMessage());
    }

    @Test
    void configuredDispatcherTypeOverridesTheJobRecordsType() throws Exception {
        // The configured type wins over the record's "databricks", so the run stays local and
        // needs no workspace.
        home.dispatcherConf.setProperty("job_dispatcher_type", "native");
        String id = home.addJob("pipeline", "databricks");
        assertTrue(home.run(id).contains("Pipeline driver: job " + id));
        assertEquals("completed", home.job(id).getStatus());
    }

    @Test
    void configsComeFromIwHomeOrTheDispatcherConfigfile() throws Exception {
        // writeConf rewrites the files and clears ConfigManager.configs, so loadDispatcherConfigs
        // reads them afresh.
        home.conf.remove("use_native_metadata_service");
        home.writeConf();
        ConfigManager.loadDispatcherConfigs();
        // 200 is the value TestHome puts in dispatcher.properties.
        assertEquals(200, ConfigManager.getLong("job_poll_interval"));
        assertEquals(Constants.REST_METADATA_SERVICE_IMPLEMENTATION_CLASS, ConfigManager.getString("metadata_service_implementation_class"));
        assertEquals(PipelineJob.class.getName(), ConfigManager.getString("source.iw.job.impl.class.name"));

        // Once dispatcher_configfile points at this file, its 7 is the value that is read instead
        // of 200.
        Path other = Files.writeString(dir.resolve("other.properties"), "job_poll_interval=7\n");
        home.conf.setProperty("dispatcher_configfile", other.toString());
        home.conf.setProperty("use_native_metadata_service", "true");
        home.writeConf();
        ConfigManager.loadDispatcherConfigs();
        assertEquals(7, ConfigManager.getLong("job_poll_interval"));
        assertEquals(Constants.NATIVE_METADATA_SERVICE_IMPLEMENTATION_CLASS, ConfigManager.getString("metadata_service_implementation_class"));
    }

    @Test
    void iwJobIsLookedUpByEntityAndJobTypeBeforeEntityType() {
        // Clearing leaves exactly two keys. pipeline/native finds no entity-and-job-type key and
        // falls back to the entity key. pipeline/spark finds its more specific key, whose class
        // does not exist, so a ClassNotFoundException comes back as the cause.
        ConfigManager.configs.clear();
        ConfigManager.configs.setProperty("pipeline.iw.job.impl.class.name", PipelineJob.class.getName());
        ConfigManager.configs.setProperty("pipeline.spark.iw.job.impl.class.name", "io.milerix.NoSuchJob");
        assertInstanceOf(PipelineJob.class, JobFactory.getIWJob("pipeline", "native"));
        assertInstanceOf(ClassNotFoundException.class, assertThrows(RuntimeException.class,
                () -> JobFactory.getIWJob("pipeline", "spark")).getCause());
    }

    @Test
    void updateWritesOnlyTheFieldsThatAreSet() throws Exception {
        String id = home.addJob("pipeline", "native");
        NativeMetadataService store = new NativeMetadataService(home.conf);
        // Only the id and last-updated time are set; every other field stays null.
        JobEntity heartbeat = new JobEntity();
        heartbeat.setId(id);
        heartbeat.setLastUpdatedAt(new Date(5));
        store.update(heartbeat);
        JobEntity job = store.getOne(id);
        assertEquals(5, job.getLastUpdatedAt().getTime());
        // Name, owner, entity and job type still hold the values addJob inserted, so the nulls
        // were not written.
        assertEquals("orders admin pipeline native", String.join(" ", job.getName(), job.getOwner(), job.getEntityType(), job.getJobType()));
    }
}
