package io.milerix.platform.databricks.domain;

// the cluster that a Databricks run goes to: an existing one or a new one
public abstract class ClusterTemplate {
}
