/*
 * Holds the ClusterTemplate for a Databricks job, which may be a NewClusterTemplate or an
 * ExistingClusterTemplate; IWJobBuilder refuses a null instance of this class.
 */
package io.milerix.platform.databricks.config;

import io.milerix.platform.databricks.domain.ClusterTemplate;

public class DatabricksClusterConf {

    private ClusterTemplate clusterTemplate;

    public ClusterTemplate getClusterTemplate() {
        return clusterTemplate;
    }

    public void setClusterTemplate(ClusterTemplate clusterTemplate) {
        this.clusterTemplate = clusterTemplate;
    }
}
