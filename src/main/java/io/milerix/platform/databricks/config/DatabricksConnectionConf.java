/*
 * Holds the workspace URL and token for reaching Databricks; IWJobBuilder requires this object but
 * does not check its fields.
 */
package io.milerix.platform.databricks.config;

public class DatabricksConnectionConf {

    private String workspaceUrl;
    private String workspaceToken;

    public String getWorkspaceUrl() {
        return workspaceUrl;
    }

    public void setWorkspaceUrl(String workspaceUrl) {
        this.workspaceUrl = workspaceUrl;
    }

    public String getWorkspaceToken() {
        return workspaceToken;
    }

    public void setWorkspaceToken(String workspaceToken) {
        this.workspaceToken = workspaceToken;
    }
}
