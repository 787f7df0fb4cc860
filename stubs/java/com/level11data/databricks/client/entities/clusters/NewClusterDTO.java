package com.level11data.databricks.client.entities.clusters;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

// Stand-in for the new-cluster entity of level11data's Databricks client, which no registry serves:
// only the field that the dispatcher uses, named as the Databricks API names it.
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NewClusterDTO {

    @JsonProperty("spark_conf")
    public Map SparkConf;
}
