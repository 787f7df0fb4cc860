/*
 * A Future that yields the final JobStatus, and also reports the current state on demand and
 * registers listeners.
 */
package io.milerix.dispatcher.job.handler;

import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.JobStatus.JobState;

import java.util.concurrent.Future;

public interface JobHandle extends Future<JobStatus> {
    JobState getJobState();
    void addListener(Listener listener);
}
