/*
 * Turns a dispatcher job and its Databricks configuration into a run on a Databricks workspace,
 * then blocks until that run finishes. The constructor checks the configuration. call then builds
 * the cluster, job and connection settings, submits the run and waits for it. Every outcome is
 * returned as a JobStatus rather than thrown, so the executor's future always completes normally
 * with SUCCEEDED or FAILED.
 */
package io.milerix.dispatcher.job.handler.databricks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.level11data.databricks.client.entities.libraries.LibraryDTO;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.conf.DatabricksDispatcherJobConf;
import io.milerix.metadata.impl.dto.job_summary.JobSummary;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.databricks.config.DatabricksClusterConf;
import io.milerix.platform.databricks.config.DatabricksConnectionConf;
import io.milerix.platform.databricks.config.DatabricksJobConf;
import io.milerix.platform.databricks.domain.ClusterTemplate;
import io.milerix.platform.databricks.domain.ExistingClusterTemplate;
import io.milerix.platform.databricks.domain.JobResponse;
import io.milerix.platform.databricks.domain.NewClusterTemplate;
import io.milerix.platform.databricks.job.IWJobBuilder;
import io.vertx.core.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatcherDatabricksJob implements Callable {

    private static Logger LOGGER = LoggerFactory.getLogger(DispatcherDatabricksJob.class);

    private IWJob job;
    private DatabricksDispatcherJobConf jobConf;

    public DispatcherDatabricksJob(IWJob job) {
        this.job = job;
        // The cast assumes the job was set up with a Databricks configuration; any other type
        // fails here with a ClassCastException.
        this.jobConf = (DatabricksDispatcherJobConf) job.getJobConf();
        // Validation runs in the constructor, so a missing setting fails at submission time rather
        // than inside the executor.
        validateJobConf();
    }

    @Override
    public JobStatus call() {
        // Exceptions from building the settings are caught below and become a FAILED status
        // carrying the exception. These include a bad cluster-template JSON, an unknown entity
        // type, a failed metadata save and a missing job cluster.
        try {
            IWJobBuilder iwJobBuilder = new IWJobBuilder();
            iwJobBuilder.setClusterConf(getDatabricksClusterConf());
            iwJobBuilder.setJobConf(getDatabricksJobConf());
            iwJobBuilder.setConnectionConf(getDatabricksConnectionConf());
            io.milerix.platform.databricks.job.IWJob databricksJob = iwJobBuilder.build();
            databricksJob.submit();
            LOGGER.info("Submitted databricks job.");

            // This blocks the executor thread until Databricks reports the run finished; only the
            // success flag is used.
            JobResponse jobResponse = databricksJob.waitForCompletion();
            if (jobResponse.isSuccess()) {
                return new JobStatus(job.getJobId(), JobStatus.JobState.SUCCEEDED, null, null);
            } else {
                String errorMessage = "Databricks job failed. Please check databricks job log for more details.";
                return new JobStatus(job.getJobId(), JobStatus.JobState.FAILED, null, new Exception(errorMessage));
            }
        } catch (Exception e) {
            return new JobStatus(job.getJobId(), JobStatus.JobState.FAILED, null, e);
        }
    }

    /**
     * Before returning, the chosen template is recorded as a job summary in the metadata store and
     * logged. This happens before submission, so a failed save stops the run.
     */
    private DatabricksClusterConf getDatabricksClusterConf() {
        ClusterTemplate iwClusterTemplate = getIWClusterTemplate();
        DatabricksClusterConf databricksClusterConf = new DatabricksClusterConf();
        databricksClusterConf.setClusterTemplate(iwClusterTemplate);
        JobSummary jobSummary = new JobSummary();
        jobSummary.setJobId(job.getJobId());
        jobSummary.setCreatedAt(new Date());
        jobSummary.setMessage("cluster template: " + Json.encodePrettily(iwClusterTemplate));
        MetadataAccessFactory.getJobSummaryDAO().save(jobSummary);
        LOGGER.info("cluster template: {}", Json.encodePrettily(iwClusterTemplate));
        return databricksClusterConf;
    }

    private DatabricksJobConf getDatabricksJobConf() {
        DatabricksJobConf databricksJobConf = new DatabricksJobConf();
        databricksJobConf.setJobName(job.getJobName());
        databricksJobConf.setJobId(job.getJobId());
        databricksJobConf.setDriverClass(job.getMainClass());
        databricksJobConf.setDriverClassArguments(getDatabricksDriverClassArgs());
        databricksJobConf.setEntityType(EntityType.valueOf(jobConf.getEntityType()));
        databricksJobConf.setEntityId(jobConf.getEntityId());
        databricksJobConf.setIWUser(jobConf.getIwUser());
        // The template must be loaded before the next two calls, because both write into the job
        // cluster that the template supplies.
        loadClusterTemplate(databricksJobConf);
        setSparkConfigurations(databricksJobConf);
        setLibraryDTOS(databricksJobConf);
        return databricksJobConf;
    }

    private ClusterTemplate getIWClusterTemplate() {
        ClusterTemplate clusterTemplate;
        // Only the setting for the selected mode is read: a cluster id in existing-cluster mode,
        // or the template JSON otherwise. This matches what validateJobConf requires.
        if (jobConf.getUseExistingCluster()) {
            ExistingClusterTemplate existingClusterTemplate = new ExistingClusterTemplate();
            existingClusterTemplate.setClusterId(jobConf.getExistingClusterId());
            clusterTemplate = existingClusterTemplate;
        } else {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Jackson maps the JSON onto NewClusterTemplate. A JSON literal null yields a null
                // template, which the check below rejects.
                clusterTemplate = mapper.readValue(jobConf.getIwClusterTemplateJson(), NewClusterTemplate.class);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        Preconditions.checkNotNull(clusterTemplate, "IW Cluster template can not be null");
        return clusterTemplate;
    }

    private void loadClusterTemplate(DatabricksJobConf databricksJobConf) {
        // Uses a template file when a path is configured, and the built-in default otherwise.
        if (jobConf.getDatabricksClusterTemplatePath() != null) {
            databricksJobConf.loadDatabricksJobConfTemplate(jobConf.getDatabricksClusterTemplatePath());
        } else {
            databricksJobConf.loadDefaultDatabricksJobConfTemplate();
        }
        // Later steps dereference NewCluster without checking it, so its absence is caught here
        // with a clear message.
        Preconditions.checkNotNull(databricksJobConf.getJobSettings().NewCluster, "Databricks job cluster can not be null");
    }

    private void setSparkConfigurations(DatabricksJobConf databricksJobConf) {
        if (databricksJobConf.getJobSettings().NewCluster.SparkConf == null) {
            databricksJobConf.getJobSettings().NewCluster.SparkConf = new HashMap<String, String>();
        }
        // The metrics namespace is put first and the additional configs after it. With putAll, a
        // user entry for the same key overrides it: if additional configs set that key to
        // "custom", "custom" wins.
        databricksJobConf.getJobSettings().NewCluster.SparkConf.put(ConfigConstants.SPARK_METRICS_NAMESPACE, jobConf.getSparkMetricsNamespace());
        if (jobConf.getAdditionalConfigs() != null) {
            databricksJobConf.getJobSettings().NewCluster.SparkConf.putAll(jobConf.getAdditionalConfigs());
        }
    }

    private void setLibraryDTOS(DatabricksJobConf databricksJobConf) {
        // Each classpath jar becomes one jar library. For example, two jars produce a two-element
        // array that replaces any Libraries the template set. A null list leaves the template's
        // libraries unchanged, while an empty list yields an empty array.
        List<String> dbfsJarList = job.getClassPathJars();
        if (dbfsJarList != null) {
            List<LibraryDTO> libraryDTOList = new ArrayList<LibraryDTO>();
            for (String dbfsJar : dbfsJarList) {
                LibraryDTO libraryDTO = new LibraryDTO();
                libraryDTO.Jar = dbfsJar;
                libraryDTOList.add(libraryDTO);
            }
            if (libraryDTOList != null) {
                databricksJobConf.getJobSettings().Libraries = libraryDTOList.toArray(new LibraryDTO[libraryDTOList.size()]);
            }
        }
    }

    private DatabricksConnectionConf getDatabricksConnectionConf() {
        DatabricksConnectionConf connectionConf = new DatabricksConnectionConf();
        connectionConf.setWorkspaceUrl(jobConf.getDatabricksHost());
        connectionConf.setWorkspaceToken(jobConf.getDatabricksToken());
        return connectionConf;
    }

    // "-key value" pairs become key/value entries; other arguments are stored as keys
    private Properties getDatabricksDriverClassArgs() {
        Properties driverArgsAsProps = new Properties();
        String[] driverClassArgs = job.getMainClassArgs();
        if (driverClassArgs == null || driverClassArgs.length == 0)
            return driverArgsAsProps;
        // Example: ["-env", "prod", "verbose", "-x"] gives env=prod and verbose="", and the
        // trailing "-x" is dropped because no value follows it. A following argument is taken as
        // the value even when it starts with "-", so ["-a", "-b"] gives a="-b".
        for (int i = 0; i < driverClassArgs.length; i++) {
            String arg = driverClassArgs[i];
            if (arg.startsWith("-")) {
                String key = arg.substring(1);
                if (i + 1 >= driverClassArgs.length) continue;
                String value = driverClassArgs[i + 1];
                driverArgsAsProps.put(key, value);
                // Skips the argument just used as the value, so it is not read again as a key.
                i++;
            } else {
                driverArgsAsProps.put(driverClassArgs[i], "");
            }
        }
        return driverArgsAsProps;
    }

    private void validateJobConf() {
        // Preconditions.checkNotNull throws a NullPointerException with the given message, which
        // aborts construction.
        Preconditions.checkNotNull(jobConf.getDatabricksHost(), "Databricks host can not be null");
        Preconditions.checkNotNull(jobConf.getDatabricksToken(), "Databricks token can not be null");
        if (jobConf.getUseExistingCluster()) {
            Preconditions.checkNotNull(jobConf.getExistingClusterId(), "Existing cluster id can not be null");
        } else {
            Preconditions.checkNotNull(jobConf.getIwClusterTemplateJson(), "IW cluster template can not be null");
        }
        Preconditions.checkNotNull(jobConf.getEntityType(), "Entity Type can not be null");
        Preconditions.checkNotNull(jobConf.getEntityId(), "Entity id can not be null");
        Preconditions.checkNotNull(jobConf.getIwUser(), "IW User can not be null");
    }

}
