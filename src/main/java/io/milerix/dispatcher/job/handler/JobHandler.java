/*
 * Drives one job's lifecycle: submit, kill, state query and cleanup.
 */
package io.milerix.dispatcher.job.handler;

import io.milerix.dispatcher.job.JobStatus.JobState;

public interface JobHandler {
    JobHandle submitJob();
    void killJob();
    JobState getState();
    void cleanup();
}
