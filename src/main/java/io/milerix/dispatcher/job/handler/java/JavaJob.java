/*
 * Runs a dispatcher job inside the current JVM by loading its configured main class and calling
 * its static main method with the job's arguments. Any failure along the way is returned as a
 * FAILED JobStatus instead of being thrown.
 */
package io.milerix.dispatcher.job.handler.java;

import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobStatus;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaJob implements Callable {

    private static Logger LOGGER = LoggerFactory.getLogger(JavaJob.class);
    private IWJob job;

    public JavaJob(IWJob job) {
        this.job = job;
    }

    @Override
    public JobStatus call() {
        try {
            String mainClass = job.getMainClass();
            String[] mainClassArgs = job.getMainClassArgs();
            LOGGER.info("Launching driver class with : \n Driver class name : {} , \n Driver class args : {}", mainClass, Arrays.asList(mainClassArgs));
            Class driver = Class.forName(mainClass);
            Method mainMethod = driver.getMethod("main", String[].class);
            // Casting the array to Object passes it as main's single String[] parameter instead of
            // spreading it as varargs. For a void main, invoke returns null, so the status result
            // is null.
            Object result = mainMethod.invoke(null, (Object) mainClassArgs);
            return new JobStatus(job.getJobId(), JobStatus.JobState.SUCCEEDED, result, null);
        } catch (Exception e) {
            return new JobStatus(job.getJobId(), JobStatus.JobState.FAILED, null, e);
        }
    }
}
