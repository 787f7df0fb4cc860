/*
 * Runs one Databricks job per handler on its own single-thread executor and hands back a
 * DatabricksJobHandle for the queued work. Calls are expected in the order submitJob, then
 * getState, then cleanup.
 */
package io.milerix.dispatcher.job.handler.databricks;

import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.handler.JobHandle;
import io.milerix.dispatcher.job.handler.JobHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DatabricksJobHandler implements JobHandler {

    private IWJob iwJob;
    private ExecutorService executorService;

    private JobHandle jobHandle;

    public DatabricksJobHandler(IWJob iwJob) {
        this.iwJob = iwJob;
        this.executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public JobHandle submitJob() {
        // Resources are uploaded on the caller's thread before queuing. Building the task also
        // validates the job configuration here, so a bad configuration throws from submitJob after
        // upload and before anything is queued.
        iwJob.uploadResources();
        Future<JobStatus> future = this.executorService.submit(new DispatcherDatabricksJob(iwJob));
        jobHandle = new DatabricksJobHandle(future);
        return jobHandle;
    }

    @Override
    public void killJob() {
    }

    @Override
    public JobStatus.JobState getState() {
        // Before submitJob there is no handle to ask, so this case is reported as an
        // IllegalStateException.
        if (jobHandle != null){
            return jobHandle.getJobState();
        }
        throw new IllegalStateException("Job has not been submitted yet");
    }

    @Override
    public void cleanup() {
        if (executorService != null){
            // shutdown stops new submissions but still lets an already queued job run to
            // completion.
            this.executorService.shutdown();
        }
    }
}
