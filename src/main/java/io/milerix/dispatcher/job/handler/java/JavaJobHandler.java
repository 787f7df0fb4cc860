/*
 * Runs a Java job in-process on a dedicated single-thread executor and returns a JavaJobHandle for
 * the queued work. getState relies on the handle created by submitJob. cleanup shuts the executor
 * down.
 */
package io.milerix.dispatcher.job.handler.java;

import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.handler.JobHandle;
import io.milerix.dispatcher.job.handler.JobHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class JavaJobHandler implements JobHandler {

    private IWJob job;
    private JobHandle jobHandle;
    private ExecutorService executorService;

    public JavaJobHandler(IWJob job) {
        this.job = job;
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public JobHandle submitJob() {
        // Resources are uploaded synchronously on the caller's thread, so they are in place before
        // the job's main method starts on the executor.
        job.uploadResources();
        Future<JobStatus> future = executorService.submit(new JavaJob(job));
        jobHandle = new JavaJobHandle(future);
        return jobHandle;
    }

    @Override
    public void killJob() {
    }

    @Override
    public JobStatus.JobState getState() {
        // This must follow submitJob, because jobHandle is only assigned there.
        return jobHandle.getJobState();
    }

    @Override
    public void cleanup() {
        if (executorService != null){
            // shutdown refuses new work but lets an already submitted job finish.
            executorService.shutdown();
        }
    }
}
