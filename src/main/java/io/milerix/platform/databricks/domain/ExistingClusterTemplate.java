/*
 * Names an existing cluster for a Databricks job; the id is read and written under the JSON key
 * cluster_id.
 */
package io.milerix.platform.databricks.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ExistingClusterTemplate extends ClusterTemplate {

    @JsonProperty("cluster_id")
    private String clusterId;

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }
}
