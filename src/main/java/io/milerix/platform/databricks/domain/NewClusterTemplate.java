package io.milerix.platform.databricks.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

// a new cluster's fields, named as the Databricks API names them in new_cluster
public class NewClusterTemplate extends ClusterTemplate {

    @JsonProperty("spark_version")
    private String sparkVersion;

    @JsonProperty("node_type_id")
    private String nodeTypeId;

    @JsonProperty("num_workers")
    private int numWorkers;
}
