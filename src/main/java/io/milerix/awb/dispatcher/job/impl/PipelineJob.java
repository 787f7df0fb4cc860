/*
 * Implements the dispatcher's job contract for one job. init loads the job record by id from the
 * metadata service. The other methods turn that record and the static ConfigManager settings into
 * what a dispatcher handler needs: the job type, a job conf for that type, and the driver's main
 * class, class path jars and arguments. cleanup writes the final status back through the same
 * metadata service. MetadataAccessFactory.getInstance must have run before init, and init before
 * getJobType, getJobConf, getJobName, getJobId, getMainClassArgs or cleanup, since each of these
 * reads the record and fails with a NullPointerException without it.
 */
package io.milerix.awb.dispatcher.job.impl;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.ConfigManager;
import io.milerix.dispatcher.Constants;
import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobDispatcherType;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.conf.DatabricksDispatcherJobConf;
import io.milerix.dispatcher.job.conf.DispatcherJobConf;
import io.milerix.dispatcher.job.conf.LivyDispatcherJobConf;
import io.milerix.dispatcher.job.conf.NativeDispatcherJobConf;
import io.milerix.dispatcher.job.conf.SparkDispatcherJobConf;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

// a source or pipeline job: its record comes from the metadata store, its driver and handler settings from the configuration
public class PipelineJob implements IWJob {

    /**
     * Null until init. This is the only per-job state; every other value is read from
     * configuration on each call.
     */
    private JobEntity jobEntity;

    @Override
    public void init(String jobId) {
        // Needs the factory's service already built, because getJob returns null before that; an
        // unknown id throws from the service, for example an IllegalArgumentException from the
        // JDBC one.
        this.jobEntity = MetadataAccessFactory.getJob().getOne(jobId);
    }

    // the configured dispatcher type, or else the job record's own type
    @Override
    public JobDispatcherType getJobType() {
        // The record's type is evaluated as the default argument even when the configuration sets
        // a type, so this call also needs init to have run.
        return JobDispatcherType.getJobDispatcherTypeFrom(
                ConfigManager.configs.getProperty(ConfigConstants.JOB_DISPATCHER_TYPE, jobEntity.getJobType()));
    }

    @Override
    public String getJobName() {
        return jobEntity.getName();
    }

    @Override
    public String getJobId() {
        return jobEntity.getId();
    }

    // the driver's jars are read from the local file system by every handler, so there is nothing to upload
    @Override
    public void uploadResources() {
    }

    @Override
    public DispatcherJobConf getJobConf() {
        // Every kind of conf gets the properties whose keys start with the Spark prefix.
        Properties sparkConfigs = getConfigs(Constants.SPARK_CONF_PREFIX);
        // putIfAbsent keeps a job description that the configuration already sets and adds the
        // default only when none is set.
        sparkConfigs.putIfAbsent(Constants.SPARK_JOB_DESCRIPTION_PROPERTY, Constants.SPARK_JOB_DESCRIPTION_DEFAULT_VALUE);
        // Spark, Livy and Databricks each get their own conf class; any other type falls through
        // to the native conf, which carries only the Spark properties.
        switch (getJobType()) {
            case SPARK:
                SparkDispatcherJobConf sparkJobConf = new SparkDispatcherJobConf();
                sparkJobConf.setAdditionalConfigs(sparkConfigs);
                // The Spark files come from a comma-separated setting; an unset or blank setting
                // gives an empty list.
                sparkJobConf.setSparkFiles(getList(ConfigConstants.SPARK_FILES));
                sparkJobConf.setMainClassJarPath(ConfigManager.getString(ConfigConstants.DRIVER_JAR_PATH));
                return sparkJobConf;
            case LIVY_JOB:
                LivyDispatcherJobConf livyJobConf = new LivyDispatcherJobConf();
                livyJobConf.setAdditionalConfigs(sparkConfigs);
                // This second call passes the properties whose keys start with the Livy prefix,
                // plus the use-existing-session key, which the prefix test also matches exactly.
                livyJobConf.setAdditionalConfigs(getConfigs(ConfigConstants.LIVY_CONF_PREFIX, ConfigConstants.LIVY_USE_EXISTING_SESSION));
                return livyJobConf;
            case DATABRICKS_JOB:
                DatabricksDispatcherJobConf databricksJobConf = new DatabricksDispatcherJobConf();
                databricksJobConf.setAdditionalConfigs(sparkConfigs);
                databricksJobConf.setDatabricksHost(ConfigManager.getString(ConfigConstants.DATABRICKS_HOST));
                databricksJobConf.setDatabricksToken(ConfigManager.getString(ConfigConstants.DATABRICKS_TOKEN));
                databricksJobConf.setUseExistingCluster(ConfigManager.getBoolean(ConfigConstants.DATABRICKS_USE_EXISTING_CLUSTER));
                databricksJobConf.setExistingClusterId(ConfigManager.getString(ConfigConstants.DATABRICKS_EXISTING_CLUSTER_ID));
                databricksJobConf.setIwClusterTemplateJson(ConfigManager.getString(ConfigConstants.DATABRICKS_CLUSTER_TEMPLATE_JSON));
                databricksJobConf.setDatabricksClusterTemplatePath(ConfigManager.getString(ConfigConstants.DATABRICKS_JOB_TEMPLATE_PATH));
                databricksJobConf.setSparkMetricsNamespace(ConfigManager.getString(ConfigConstants.SPARK_METRICS_NAMESPACE));
                // The entity type is upper-cased, so a record without one throws a
                // NullPointerException here; the record's owner is passed on as the user.
                databricksJobConf.setEntityType(jobEntity.getEntityType().toUpperCase());
                databricksJobConf.setEntityId(jobEntity.getEntityId());
                databricksJobConf.setIwUser(jobEntity.getOwner());
                return databricksJobConf;
            default:
                NativeDispatcherJobConf nativeJobConf = new NativeDispatcherJobConf();
                nativeJobConf.setAdditionalConfigs(sparkConfigs);
                return nativeJobConf;
        }
    }

    @Override
    public List<String> getClassPathJars() {
        return getList(ConfigConstants.DRIVER_CLASS_PATH_JARS);
    }

    @Override
    public String getMainClass() {
        return ConfigManager.getString(ConfigConstants.DRIVER_MAIN_CLASS);
    }

    // "-jobId <id>", then the configured driver arguments
    @Override
    public String[] getMainClassArgs() {
        // The arguments start with the job id flag and its value. For example, a configured value
        // of "  -x 1  -y " is appended as -x, 1, -y, because trim drops the empty first token that
        // splitting a string with leading blanks would give.
        List<String> args = new ArrayList<>(Arrays.asList("-" + Constants.JOB_ID, getJobId()));
        String driverArgs = ConfigManager.getString(ConfigConstants.DRIVER_CLASS_ARGS);
        if (driverArgs != null && !driverArgs.isBlank()) {
            args.addAll(Arrays.asList(driverArgs.trim().split("\\s+")));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public void cleanup(JobStatus jobStatus) {
        // Only id, status and time are set. JobEntity's NON_NULL rule means the update writes just
        // status and lastUpdatedAt and leaves the record's other fields alone.
        JobEntity finished = new JobEntity();
        finished.setId(getJobId());
        // Any state other than SUCCEEDED is stored as the failed status.
        finished.setStatus(jobStatus.state == JobStatus.JobState.SUCCEEDED ? Constants.STATUS_COMPLETED : Constants.STATUS_FAILED);
        finished.setLastUpdatedAt(new Date());
        MetadataAccessFactory.getJob().update(finished);
    }

    private Properties getConfigs(String... prefixes) {
        Properties configs = new Properties();
        // stringPropertyNames also includes keys from the Properties defaults; a key that matches
        // two prefixes is set twice with the same value.
        for (String key : ConfigManager.configs.stringPropertyNames()) {
            for (String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    configs.setProperty(key, ConfigManager.getString(key));
                }
            }
        }
        return configs;
    }

    private List<String> getList(String key) {
        String value = ConfigManager.getString(key);
        // Splits on commas only, so spaces stay in the items ("a.jar, b.jar" gives " b.jar"). A
        // non-empty result is a fixed-size list that cannot be added to, unlike the empty
        // ArrayList.
        return value == null || value.isBlank() ? new ArrayList<>() : Arrays.asList(value.split(","));
    }
}
