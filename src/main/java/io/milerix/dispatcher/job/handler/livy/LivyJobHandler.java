/*
 * Prepares a Livy client for one job, submits the job and exposes its state. The constructor
 * adjusts the Livy job configuration and opens the client. submitJob uploads the job's resources,
 * ships an IWLivyJob and keeps the returned handle for getState. cleanup closes the client.
 */
package io.milerix.dispatcher.job.handler.livy;

import com.google.common.base.Throwables;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.conf.LivyDispatcherJobConf;
import io.milerix.dispatcher.job.handler.JobHandle;
import io.milerix.dispatcher.job.handler.JobHandler;
import io.milerix.dispatcher.livy.client.IWLivyClient;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LivyJobHandler implements JobHandler {

    private static Logger LOGGER = LoggerFactory.getLogger(LivyJobHandler.class);

    private JobHandle jobHandle;

    private IWJob job;

    private LivyDispatcherJobConf jobConf;

    private IWLivyClient livyClient;

    public LivyJobHandler(IWJob job) {
        this.job = job;
        // The job's configuration must be a LivyDispatcherJobConf; any other type throws
        // ClassCastException here.
        this.jobConf = (LivyDispatcherJobConf) job.getJobConf();
        List<String> classPathJars = job.getClassPathJars();
        if (jobConf.getAdditionalConfigs() == null)
            jobConf.setAdditionalConfigs(new Properties());
        // Class-path jars go to Livy as one comma-separated value, so [a.jar, b.jar] becomes
        // "a.jar,b.jar". A null or empty list leaves the setting untouched.
        if (classPathJars != null && !classPathJars.isEmpty())
            jobConf.getAdditionalConfigs().setProperty(ConfigConstants.LIVY_RSC_JARS, String.join(",", classPathJars));
        try {
            livyClient = new IWLivyClient(jobConf);
        } catch (Exception e) {
            LOGGER.error("Failed to initialize livy job handler ", e);
            // Rethrows the failure unchecked, so no handler is built without a client.
            Throwables.propagate(e);
        }
    }

    @Override
    public JobHandle submitJob() {
        // Upload happens first so the resources exist before the remote job starts.
        job.uploadResources();
        this.jobHandle = livyClient.submitJob(new IWLivyJob(job));
        return jobHandle;
    }

    @Override
    public void killJob() {

    }

    @Override
    public JobStatus.JobState getState() {
        // Valid only after submitJob, because jobHandle is null until then.
        return jobHandle.getJobState();
    }

    @Override
    public void cleanup() {
        try {
            if (livyClient != null) {
                livyClient.close();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to clean job handler state.", e);
            Throwables.propagate(e);
        }
    }


}
