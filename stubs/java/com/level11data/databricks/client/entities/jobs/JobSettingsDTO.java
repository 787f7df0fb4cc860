package com.level11data.databricks.client.entities.jobs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.level11data.databricks.client.entities.clusters.NewClusterDTO;
import com.level11data.databricks.client.entities.libraries.LibraryDTO;

// Stand-in for the job-settings entity of level11data's Databricks client, which no registry serves:
// only the fields that the dispatcher uses, named as the Databricks API names them.
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobSettingsDTO {

    @JsonProperty("new_cluster")
    public NewClusterDTO NewCluster;

    @JsonProperty("libraries")
    public LibraryDTO[] Libraries;
}
