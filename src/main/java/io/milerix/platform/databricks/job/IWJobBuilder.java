/*
 * Collects the cluster, job and connection confs through chained setters and then builds this
 * package's IWJob from them. Setters can be called in any order and repeated, with the last value
 * kept.
 */
package io.milerix.platform.databricks.job;

import com.google.common.base.Preconditions;

import io.milerix.platform.databricks.config.DatabricksClusterConf;
import io.milerix.platform.databricks.config.DatabricksConnectionConf;
import io.milerix.platform.databricks.config.DatabricksJobConf;

public class IWJobBuilder {

    private DatabricksClusterConf clusterConf;
    private DatabricksJobConf jobConf;
    private DatabricksConnectionConf connectionConf;

    public IWJobBuilder setClusterConf(DatabricksClusterConf clusterConf) {
        this.clusterConf = clusterConf;
        return this;
    }

    public IWJobBuilder setJobConf(DatabricksJobConf jobConf) {
        this.jobConf = jobConf;
        return this;
    }

    public IWJobBuilder setConnectionConf(DatabricksConnectionConf connectionConf) {
        this.connectionConf = connectionConf;
        return this;
    }

    /**
     * Null setters are accepted; the check happens only here.
     */
    public IWJob build() {
        // Checks run in the order cluster, job, connection, so the NullPointerException names the
        // first conf that is missing.
        Preconditions.checkNotNull(clusterConf, "Databricks cluster conf can not be null");
        Preconditions.checkNotNull(jobConf, "Databricks job conf can not be null");
        Preconditions.checkNotNull(connectionConf, "Databricks connection conf can not be null");
        // The three conf objects are passed on as they are, with no copying in this builder.
        return new IWJob(clusterConf, jobConf, connectionConf);
    }
}
