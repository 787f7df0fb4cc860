/*
 * Bean of one job record, mapped by Jackson. The JDBC service fills it from a row by
 * case-insensitive column name, and the REST service reads and writes it as JSON. PipelineJob
 * reads a full record and writes back a partial one that carries only id, status and time.
 */
package io.milerix.metadata.impl.dto.job;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

// the job record; fields left null are not written by an update
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobEntity {
    private String id;
    private String name;
    /**
     * Upper-cased by PipelineJob before it goes into a Databricks job conf.
     */
    private String entityType;
    private String entityId;
    /**
     * Used as the dispatcher type when the configuration names none.
     */
    private String jobType;
    /**
     * Set by PipelineJob.cleanup to the completed or failed status constant.
     */
    private String status;
    private String owner;
    /**
     * Jackson turns this Date into epoch milliseconds when converting it for the JDBC service.
     */
    private Date lastUpdatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    public void setLastUpdatedAt(Date lastUpdatedAt) {
        this.lastUpdatedAt = lastUpdatedAt;
    }
}
