/*
 * Wraps a run's result state. Only the exact text SUCCESS counts as success, so null, FAILED or
 * "success" all give false.
 */
package io.milerix.platform.databricks.domain;

public class JobResponse {

    private final String resultState;

    public JobResponse(String resultState) {
        this.resultState = resultState;
    }

    public boolean isSuccess() {
        return "SUCCESS".equals(resultState);
    }
}
