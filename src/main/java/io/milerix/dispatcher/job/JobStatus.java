/*
 * Immutable record of a job's outcome: its id, its state, and either a result, allowed only when
 * SUCCEEDED, or an exception, allowed only when FAILED. The constructor throws
 * IllegalArgumentException for any other pairing.
 */
package io.milerix.dispatcher.job;

public class JobStatus {
    public final String jobId;
    public final JobState state;
    public final Object result;
    public final Exception exception;

    public enum JobState {
        SUBMITTED(0),
        READY(1),
        RUNNING(2),
        CANCELLED(3),
        FAILED(4),
        SUCCEEDED(5);

        /**
         * Numeric code for the state; getJobStatusFrom(4) returns FAILED, and any code outside 0
         * to 5 throws.
         */
        private int state;
        JobState(int state){
            this.state =state;
        }

        public static JobState getJobStatusFrom(int state){
            for(JobState jobState : JobState.values()){
                if(jobState.state == state){
                    return jobState;
                }
            }
            throw new IllegalArgumentException("Invalid job state "+state);
        }
    }

    public JobStatus(String jobId, JobState state, Object result, Exception exception) {
        this.jobId = jobId;
        this.state = state;
        this.exception = exception;
        this.result = result;

        // Only non-null values are checked, so a null result or exception is accepted in any
        // state, for example a FAILED status with no exception.
        if (this.result != null && state != JobState.SUCCEEDED) {
            throw new IllegalArgumentException("Result cannot be set unless job succeeded.");
        }

        if (this.exception != null && state != JobState.FAILED) {
            throw new IllegalArgumentException("Exception cannot be set unless job failed.");
        }
    }
}
