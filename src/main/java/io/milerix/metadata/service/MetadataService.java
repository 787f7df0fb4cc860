package io.milerix.metadata.service;

import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job_summary.JobSummary;

public interface MetadataService {
    JobEntity getOne(String id);

    // writes only the fields of the job that are set
    void update(JobEntity job);

    void save(JobSummary jobSummary);
}
