/*
 * Launches a job's main class as a separate Spark process through SparkLauncher and waits for it
 * to exit, returning a JobStatus. call validates the job and adds the log4j setting to the driver
 * and executor Java options. It then copies only prefixed Spark settings onto the launcher,
 * attaches files, jars and arguments, routes the process output and blocks on the exit code. The
 * log4j file and log file paths come from system properties read once at construction. Any
 * exception, including one from the launch, gives FAILED with the exception attached; a nonzero
 * exit code gives FAILED without one.
 */
package io.milerix.dispatcher.job.handler.spark;

import com.google.common.base.Preconditions;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.Constants;
import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.conf.SparkDispatcherJobConf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.spark.launcher.SparkLauncher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkJob implements Callable {

    private static Logger LOGGER = LoggerFactory.getLogger(SparkJob.class);

    private IWJob job;

    private String log4JConfiguration;

    private String logFilePath;


    public SparkJob(IWJob job) {
        this.job = job;
        this.log4JConfiguration = System.getProperty(Constants.LOG4J_CONFIGURATION);
        this.logFilePath = System.getProperty(Constants.LOG_FILE_PATH);
    }

    @Override
    public Object call() {

        JobStatus jobStatus;

        try {
            String mainClass = job.getMainClass();
            String[] mainClassArgs = job.getMainClassArgs();
            List<String> classPathJars = job.getClassPathJars();
            SparkDispatcherJobConf jobConf = (SparkDispatcherJobConf) job.getJobConf();
            Properties additionalSparkConfigs = jobConf.getAdditionalConfigs();

            // The new Properties object is local only; the job's configuration keeps its null.
            if (additionalSparkConfigs == null)
                additionalSparkConfigs = new Properties();

            Preconditions.checkNotNull(mainClass, "Main class can not be null.");
            Preconditions.checkNotNull(jobConf.getMainClassJarPath(), "Main class jar path can not be null.");

            // Must run before the loop below, which copies the updated extraJavaOptions onto the
            // launcher.
            setLog4JConfigurations(additionalSparkConfigs);

            SparkLauncher sparkLauncher = new SparkLauncher();

            sparkLauncher.setAppName(job.getJobName());

            if (additionalSparkConfigs != null) {
                for (Object confKey : additionalSparkConfigs.keySet()) {
                    String key = (String) confKey;
                    String value = additionalSparkConfigs.getProperty(key);
                    // Keys without the prefix, and keys whose value is null, are logged and
                    // skipped.
                    if (key.startsWith(Constants.SPARK_CONF_PREFIX) && value != null) {
                        sparkLauncher.setConf(key, value);
                    } else {
                        LOGGER.warn("Spark configurations should start with prefix : \"spark. \". Invalid spark conf : {}", key);
                    }
                }
            }
            // getSparkFiles must return a list, which may be empty; a null list throws in the loop
            // and the job is reported FAILED.
            List<String> confFiles = jobConf.getSparkFiles();

            for (String confFile : confFiles) {
                sparkLauncher.addFile(confFile);
            }

            // The log4j file ships with the application, so the bare file name set in
            // setLog4JConfigurations can be found by the Spark processes.
            if (log4JConfiguration != null)
                sparkLauncher.addFile(log4JConfiguration);

            // Jars become one comma-separated value; an empty list sets an empty string.
            if (classPathJars != null)
                sparkLauncher.setConf(ConfigConstants.SPARK_JARS, String.join(",", classPathJars));

            sparkLauncher.setMainClass(mainClass);
            sparkLauncher.setAppResource(jobConf.getMainClassJarPath());
            sparkLauncher.addAppArgs(mainClassArgs);

            // Redirection has to be set before launch, because it applies to the process being
            // started.
            redirectLog(sparkLauncher, logFilePath);
            Process process = sparkLauncher.launch();
            LOGGER.info("Waiting for job to finish...");
            // Blocks this thread until the Spark process ends; 0 maps to SUCCEEDED and any other
            // code to FAILED.
            int exitCode = process.waitFor();
            LOGGER.info("Finished! Exit code:" + exitCode);
            if (exitCode != 0)
                jobStatus = new JobStatus(job.getJobName(), JobStatus.JobState.FAILED, null, null);
            else
                jobStatus = new JobStatus(job.getJobName(), JobStatus.JobState.SUCCEEDED, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            jobStatus = new JobStatus(job.getJobName(), JobStatus.JobState.FAILED, null, e);
        }


        return jobStatus;
    }

    private void setLog4JConfigurations(Properties sparkConfigs) {
        if (log4JConfiguration != null) {
            String driverExtraArgs = sparkConfigs.getProperty("spark.driver.extraJavaOptions");
            String executorExtraArgs = sparkConfigs.getProperty("spark.executor.extraJavaOptions");

            if (driverExtraArgs != null)
                driverExtraArgs += (" -D" + Constants.LOG4J_CONFIGURATION + "=" + getFileNameFromPath(log4JConfiguration));
            else
                driverExtraArgs = " -D" + Constants.LOG4J_CONFIGURATION + "=" + getFileNameFromPath(log4JConfiguration);

            if (executorExtraArgs != null)
                executorExtraArgs += (" -D" + Constants.LOG4J_CONFIGURATION + "=" + getFileNameFromPath(log4JConfiguration));
            else
                executorExtraArgs = " -D" + Constants.LOG4J_CONFIGURATION + "=" + getFileNameFromPath(log4JConfiguration);

            sparkConfigs.setProperty("spark.driver.extraJavaOptions", driverExtraArgs);
            sparkConfigs.setProperty("spark.executor.extraJavaOptions", executorExtraArgs);
        }
    }

    /**
     * With a path, stdout and stderr are both appended to that one file, and missing parent
     * directories are created first. Without a path, the child process shares the dispatcher's own
     * streams.
     */
    private void redirectLog(SparkLauncher sparkLauncher, String logFilePath) throws IOException {
        if (logFilePath != null) {
            File logFile = new File(logFilePath);
            if (!logFile.exists() && logFile.getParentFile() != null) {
                Files.createDirectories(logFile.getParentFile().toPath());
            }
            sparkLauncher.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logFilePath)));
            sparkLauncher.redirectError(ProcessBuilder.Redirect.appendTo(new File(logFilePath)));
        } else {
            sparkLauncher.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            sparkLauncher.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
    }

    /**
     * Returns the text after the last "/". For example, "/etc/conf/log4j.properties" splits into 4
     * parts and index 3 gives "log4j.properties". A path with no "/" is returned whole.
     */
    private String getFileNameFromPath(String filePath) {
        int length = filePath.split("/").length;
        return filePath.split("/")[length - 1];
    }
}
