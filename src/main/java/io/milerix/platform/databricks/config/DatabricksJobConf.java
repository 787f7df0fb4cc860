/*
 * Describes one Databricks run: its name, its ids, the driver class with its arguments, the
 * entity, the user, and a JobSettingsDTO. The settings are parsed from a JSON template, either a
 * given file or the default resource on the class path. jobSettings stays null until one of the
 * two load methods runs, and each load replaces it wholly.
 */
package io.milerix.platform.databricks.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.level11data.databricks.client.entities.jobs.JobSettingsDTO;

import io.milerix.platform.common.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public class DatabricksJobConf {

    /**
     * The leading slash makes getResource look from the class path root rather than from this
     * class's package.
     */
    private static final String DEFAULT_JOB_CONF_TEMPLATE = "/databricks-job-template.json";

    private String jobName;
    private String jobId;
    private String driverClass;
    /**
     * Driver arguments are kept as key and value pairs.
     */
    private Properties driverClassArguments;
    private EntityType entityType;
    private String entityId;
    private String iwUser;
    private JobSettingsDTO jobSettings;

    // the job settings template: the new cluster's Spark conf and the libraries
    public void loadDatabricksJobConfTemplate(String path) {
        try {
            // A relative path is resolved against the process's working directory. Template keys
            // must match JobSettingsDTO's properties, or Jackson's default unknown-property check
            // throws.
            jobSettings = new ObjectMapper().readValue(new File(path), JobSettingsDTO.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read databricks job template " + path, e);
        }
    }

    public void loadDefaultDatabricksJobConfTemplate() {
        try {
            // A missing resource gives a null URL, which fails with an unchecked exception from
            // Jackson rather than the UncheckedIOException below.
            jobSettings = new ObjectMapper().readValue(getClass().getResource(DEFAULT_JOB_CONF_TEMPLATE), JobSettingsDTO.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read databricks job template " + DEFAULT_JOB_CONF_TEMPLATE, e);
        }
    }

    public JobSettingsDTO getJobSettings() {
        return jobSettings;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public Properties getDriverClassArguments() {
        return driverClassArguments;
    }

    public void setDriverClassArguments(Properties driverClassArguments) {
        this.driverClassArguments = driverClassArguments;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setIWUser(String iwUser) {
        this.iwUser = iwUser;
    }
}
