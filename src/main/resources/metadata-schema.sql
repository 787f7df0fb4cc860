CREATE TABLE IF NOT EXISTS jobs (
    id VARCHAR(64) PRIMARY KEY,
    name VARCHAR(255),
    entityType VARCHAR(64),
    entityId VARCHAR(64),
    jobType VARCHAR(64),
    status VARCHAR(32),
    owner VARCHAR(64),
    lastUpdatedAt BIGINT
);

CREATE TABLE IF NOT EXISTS job_summaries (
    jobId VARCHAR(64),
    createdAt BIGINT,
    message CLOB
);
