/*
 * Contract for a dispatchable job: init binds it to an id, the getters describe what to launch and
 * where, and cleanup receives the final JobStatus.
 */
package io.milerix.dispatcher.job;

import io.milerix.dispatcher.job.conf.DispatcherJobConf;

import java.util.List;

public interface IWJob {
    void init(String jobId);
    JobDispatcherType getJobType();
    String getJobName();
    String getJobId();
    void uploadResources();
    DispatcherJobConf getJobConf();
    List<String> getClassPathJars();
    String getMainClass();
    String[] getMainClassArgs();
    void cleanup(JobStatus jobStatus);
}
