/*
 * A message recorded about a job at a given time, stored through MetadataService.save. It has no
 * NON_NULL rule, so its null fields are still sent.
 */
package io.milerix.metadata.impl.dto.job_summary;

import java.util.Date;

public class JobSummary {
    private String jobId;
    /**
     * Written as epoch milliseconds by the JDBC service's Jackson conversion.
     */
    private Date createdAt;
    private String message;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
