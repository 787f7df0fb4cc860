/*
 * Lists the backends a job can be dispatched to, each paired with a lowercase string that
 * getJobDispatcherTypeFrom maps back to its constant.
 */
package io.milerix.dispatcher.job;

public enum JobDispatcherType {
    NATIVE_JOB("native"),
    LIVY_JOB("livy"),
    DATABRICKS_JOB("databricks"),
    SPARK("spark");


    public String value;
    JobDispatcherType(String jobType) {
        this.value =jobType;
    }

    public static JobDispatcherType getJobDispatcherTypeFrom(String jobTypeStr){
        for(JobDispatcherType jobType : JobDispatcherType.values()){
            // Matching is exact and case-sensitive, so "Livy" or a null string throws after the
            // loop.
            if(jobType.value.equals(jobTypeStr)){
                return jobType;
            }
        }
        throw new IllegalArgumentException("Unsupported job type : " + jobTypeStr);
    }
}
