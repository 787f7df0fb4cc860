package com.level11data.databricks.client.entities.libraries;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

// Stand-in for the library entity of level11data's Databricks client, which no registry serves:
// only the field that the dispatcher uses, named as the Databricks API names it.
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LibraryDTO {

    @JsonProperty("jar")
    public String Jar;
}
