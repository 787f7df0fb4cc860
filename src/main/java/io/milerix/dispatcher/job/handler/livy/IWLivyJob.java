/*
 * Runs a driver class inside a Spark context provided by Livy and reports the outcome as a
 * JobStatus. The constructor copies only the job name, main class and arguments from the IWJob,
 * and these values travel with the serialized job. call publishes the session through a static
 * field, runs the driver's main method reflectively, and turns any exception into a FAILED status
 * instead of throwing it.
 */
package io.milerix.dispatcher.job.handler.livy;

import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobStatus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.livy.Job;
import org.apache.livy.JobContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWLivyJob implements Job<JobStatus> {

    private static Logger LOGGER = LoggerFactory.getLogger(IWLivyJob.class);

    private String jobName;

    private String mainClassName;

    private String[] mainClassArgs;

    /**
     * Static so that driver code can reach the session through getSparkSession. It is null until
     * the first call and is replaced on each call.
     */
    private static SparkSession sparkSession = null;

    public IWLivyJob(IWJob job) {
        this.jobName = job.getJobName();
        this.mainClassName = job.getMainClass();
        this.mainClassArgs = job.getMainClassArgs();
    }

    public static SparkSession getSparkSession() {
        return sparkSession;
    }

    @Override
    public JobStatus call(JobContext jobContext) {
        JobStatus jobStatus;
        try {
            sparkSession = jobContext.sparkSession();
            LOGGER.info("Launching driver class with : \n Driver class name : {} , \n Driver class args : {}",
                    mainClassName, Arrays.asList(mainClassArgs));
            Class driver = Class.forName(mainClassName);

            // Instantiate the driver class and invoke its main method reflectively
            Constructor constructor = driver.getConstructor();
            Object object = constructor.newInstance();
            // The driver needs a public no-argument constructor and a public main(String[]); if
            // either is missing, this throws and the job ends FAILED.
            Method method = object.getClass().getMethod("main", String[].class);
            // The cast passes the whole array as main's single argument instead of spreading it as
            // varargs. result is main's return value, which is null for a void main.
            Object result = method.invoke(object, (Object) mainClassArgs);

            jobStatus = new JobStatus(jobName, JobStatus.JobState.SUCCEEDED, result, null);
        } catch (Exception e) {
            e.printStackTrace();
            jobStatus = new JobStatus(jobName, JobStatus.JobState.FAILED, null, e);
        }
        return jobStatus;
    }
}
