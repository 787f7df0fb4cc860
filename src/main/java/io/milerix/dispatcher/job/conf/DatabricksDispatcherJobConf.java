/*
 * Plain holder for the settings of a job dispatched to Databricks: the entity it runs for, the
 * user, the host and token, the cluster choice and templates, and a Spark metrics namespace. It
 * has no logic beyond getters and setters. It inherits the Properties bag from DispatcherJobConf
 * but does not create it, so getAdditionalConfigs returns null until setAdditionalConfigs is
 * called. Each String field stays null until its setter runs, and nothing here checks whether the
 * host, token or cluster fields agree with one another.
 */
package io.milerix.dispatcher.job.conf;

public class DatabricksDispatcherJobConf extends DispatcherJobConf {
    private String entityType;
    private String entityId;
    private String iwUser;
    private String databricksHost;
    private String databricksToken;
    /**
     * A primitive, so it reads false until set, unlike the String fields, which start as null.
     */
    private boolean useExistingCluster;
    private String existingClusterId;
    private String iwClusterTemplateJson;
    private String databricksClusterTemplatePath;
    private String sparkMetricsNamespace;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityid) {
        this.entityId = entityid;
    }

    public String getIwUser() {
        return iwUser;
    }

    public void setIwUser(String iwUser) {
        this.iwUser = iwUser;
    }

    public String getDatabricksHost() {
        return databricksHost;
    }

    public void setDatabricksHost(String databricksHost) {
        this.databricksHost = databricksHost;
    }

    public String getDatabricksToken() {
        return databricksToken;
    }

    public void setDatabricksToken(String databricksToken) {
        this.databricksToken = databricksToken;
    }

    /**
     * Exposed with a get prefix rather than is, so any code that maps bean properties by name sees
     * it as getUseExistingCluster.
     */
    public boolean getUseExistingCluster() {
        return useExistingCluster;
    }

    public void setUseExistingCluster(boolean useExistingCluster) {
        this.useExistingCluster = useExistingCluster;
    }

    public String getExistingClusterId() {
        return existingClusterId;
    }

    public void setExistingClusterId(String existingClusterId) {
        this.existingClusterId = existingClusterId;
    }

    public String getIwClusterTemplateJson() {
        return iwClusterTemplateJson;
    }

    public void setIwClusterTemplateJson(String iwClusterTemplateJson) {
        this.iwClusterTemplateJson = iwClusterTemplateJson;
    }

    public String getDatabricksClusterTemplatePath() {
        return databricksClusterTemplatePath;
    }

    public void setDatabricksClusterTemplatePath(String databricksClusterTemplatePath) {
        this.databricksClusterTemplatePath = databricksClusterTemplatePath;
    }

    public String getSparkMetricsNamespace() {
        return sparkMetricsNamespace;
    }

    public void setSparkMetricsNamespace(String sparkMetricsNamespace) {
        this.sparkMetricsNamespace = sparkMetricsNamespace;
    }


}
