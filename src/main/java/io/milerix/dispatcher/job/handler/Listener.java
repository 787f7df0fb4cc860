/*
 * Callbacks for job state changes: a generic change hook, plus hooks for submitted, running and
 * the three end states.
 */
package io.milerix.dispatcher.job.handler;

import io.milerix.dispatcher.job.JobStatus.JobState;

public interface Listener<T> {
    void onchangeStatus(JobState newState);
    void onJobSubmit();
    void onJobRunning();
    void onJobCancelled();
    void onJobFailed();
    void onJobSucceeded();
}
