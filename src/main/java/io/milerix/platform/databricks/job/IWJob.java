/*
 * Submits a Spark jar run through a Databricks workspace's Jobs API and waits for it. submit
 * builds the request from the job and cluster confs, posts it and keeps the returned run id.
 * waitForCompletion then polls runs/get with that id until the life cycle state is final, and it
 * returns the result state. submit has to run first, because runId holds 0 until it does. Each
 * call sends the workspace token as a bearer header.
 */
package io.milerix.platform.databricks.job;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.ConfigManager;
import io.milerix.dispatcher.Constants;
import io.milerix.platform.databricks.config.DatabricksClusterConf;
import io.milerix.platform.databricks.config.DatabricksConnectionConf;
import io.milerix.platform.databricks.config.DatabricksJobConf;
import io.milerix.platform.databricks.domain.ExistingClusterTemplate;
import io.milerix.platform.databricks.domain.JobResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// a run of a Spark jar task, submitted through the workspace's Jobs API 2.0
public class IWJob {

    private static Logger LOGGER = LoggerFactory.getLogger(IWJob.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Life cycle states after which polling stops. Any other value, including an empty one, keeps
     * the loop going.
     */
    private static final List<String> FINAL_LIFE_CYCLE_STATES = Arrays.asList("TERMINATED", "SKIPPED", "INTERNAL_ERROR");

    private final DatabricksClusterConf clusterConf;
    private final DatabricksJobConf jobConf;
    private final DatabricksConnectionConf connectionConf;
    /**
     * Written by submit and read by waitForCompletion.
     */
    private long runId;

    IWJob(DatabricksClusterConf clusterConf, DatabricksJobConf jobConf, DatabricksConnectionConf connectionConf) {
        this.clusterConf = clusterConf;
        this.jobConf = jobConf;
        this.connectionConf = connectionConf;
    }

    public void submit() throws IOException {
        // The answer must carry run_id; if it does not, get returns null and asLong throws a
        // NullPointerException.
        runId = call("POST", "/api/2.0/jobs/runs/submit", getRunRequest()).get("run_id").asLong();
        LOGGER.info("Databricks run id : {}", runId);
    }

    public JobResponse waitForCompletion() throws IOException, InterruptedException {
        // Read on each call, falling back to the default when the config is absent.
        long pollInterval = ConfigManager.getLong(ConfigConstants.JOB_POLL_INTERVAL, Constants.DEFAULT_JOB_POLL_INTERVAL);
        while (true) {
            // path yields a missing node instead of null, so an answer without state gives an
            // empty life cycle state rather than an exception.
            JsonNode state = call("GET", "/api/2.0/jobs/runs/get?run_id=" + runId, null).path("state");
            String lifeCycleState = state.path("life_cycle_state").asText();
            LOGGER.info("Databricks run {} is {} {}", runId, lifeCycleState, state.path("state_message").asText(""));
            if (FINAL_LIFE_CYCLE_STATES.contains(lifeCycleState)) {
                // asText(null) gives null when the final answer has no result_state.
                return new JobResponse(state.path("result_state").asText(null));
            }
            // An interrupt during the sleep ends the wait with InterruptedException.
            Thread.sleep(pollInterval);
        }
    }

    // an existing cluster's id replaces the template's new cluster, whose fields come from the new-cluster template
    private ObjectNode getRunRequest() {
        ObjectNode request = MAPPER.createObjectNode();
        request.put("run_name", jobConf.getJobName());
        if (clusterConf.getClusterTemplate() instanceof ExistingClusterTemplate) {
            request.put("existing_cluster_id", ((ExistingClusterTemplate) clusterConf.getClusterTemplate()).getClusterId());
        } else {
            // The job settings' NewCluster is the base; setAll then overwrites it with every field
            // of the cluster template. With a base of num_workers 1 and a template of num_workers
            // 2, the request gets 2, and keys found only in the base are kept.
            ObjectNode newCluster = MAPPER.valueToTree(jobConf.getJobSettings().NewCluster);
            // The cast requires the template to serialize to a JSON object.
            newCluster.setAll((ObjectNode) MAPPER.valueToTree(clusterConf.getClusterTemplate()));
            request.set("new_cluster", newCluster);
        }
        // The libraries key is left out entirely when the settings have none.
        if (jobConf.getJobSettings().Libraries != null) {
            request.set("libraries", MAPPER.valueToTree(jobConf.getJobSettings().Libraries));
        }
        ObjectNode sparkJarTask = request.putObject("spark_jar_task");
        sparkJarTask.put("main_class_name", jobConf.getDriverClass());
        ArrayNode parameters = sparkJarTask.putArray("parameters");
        // "-key value" for each pair; a bare argument is kept as a key with an empty value and passed as it was given
        jobConf.getDriverClassArguments().forEach((key, value) -> {
            // String.valueOf handles non-string values. For example, {rows=10, dry-run=""} becomes
            // ["-rows", "10", "dry-run"].
            if (String.valueOf(value).isEmpty()) {
                parameters.add(String.valueOf(key));
            } else {
                parameters.add("-" + key).add(String.valueOf(value));
            }
        });
        return request;
    }

    private JsonNode call(String method, String path, JsonNode body) throws IOException {
        // The URL is the workspace URL with the API path appended, so that URL must not end in a
        // slash.
        HttpURLConnection con = (HttpURLConnection) new URL(connectionConf.getWorkspaceUrl() + path).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Authorization", "Bearer " + connectionConf.getWorkspaceToken());
        con.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            con.setDoOutput(true);
            MAPPER.writeValue(con.getOutputStream(), body);
        }
        // Non-2xx answers are thrown using the same integer-division check; the message names the
        // path, not the full URL.
        if (con.getResponseCode() / 100 != 2) {
            throw new IOException("Databricks answered " + con.getResponseCode() + " to " + method + " " + path);
        }
        return MAPPER.readTree(con.getInputStream());
    }
}
