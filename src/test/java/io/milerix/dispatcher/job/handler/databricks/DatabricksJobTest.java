/*
 * Runs the dispatcher against a stub Databricks workspace on a free local port. It then reads the
 * stub's copy of each run through runs/get to check the request IWJob built: run name, new-cluster
 * fields merged from the template, spark conf, libraries, main class and parameters. A second run
 * with the existing-cluster switch on, and with a bare argument, checks the other branch. The
 * tests also check that a summary row names the template, that a failing driver ends the job
 * failed, and that a missing token stops the run.
 */
package io.milerix.dispatcher.job.handler.databricks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import io.milerix.dispatcher.TestHome;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.stubs.DatabricksWorkspaceStub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabricksJobTest {

    @TempDir
    Path dir;
    TestHome home;
    HttpServer workspace;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from the server address.
        workspace = DatabricksWorkspaceStub.start(0);
        home = new TestHome(dir);
        home.dispatcherConf.setProperty("databricks_host", "http://localhost:" + workspace.getAddress().getPort());
        home.dispatcherConf.setProperty("databricks_token", "token-1");
        home.dispatcherConf.setProperty("databricks_cluster_template_json", "{\"spark_version\": \"13.3.x-scala2.12\", \"num_workers\": 2}");
        // Set from the start, yet the first run still goes to a new cluster until
        // databricks_use_existing_cluster is turned on.
        home.dispatcherConf.setProperty("databricks_existing_cluster_id", "cluster-1");
        // A spark.* setting is expected to reach the new cluster's spark_conf.
        home.dispatcherConf.setProperty("spark.metrics.namespace", "pipelines");
    }

    @AfterEach
    void tearDown() {
        workspace.stop(0);
    }

    /**
     * Fetches a run the way the dispatcher polls it. On a fresh stub, runs are numbered 1 and 2 in
     * the order they are submitted.
     */
    JsonNode run(long runId) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(home.dispatcherConf.getProperty("databricks_host")
                + "/api/2.0/jobs/runs/get?run_id=" + runId).openConnection();
        con.setRequestProperty("Authorization", "Bearer token-1");
        return new ObjectMapper().readTree(con.getInputStream());
    }

    @Test
    void databricksJobRunsOnANewClusterFromTheTemplateThenOnAnExistingCluster() throws Exception {
        String id = home.addJob("pipeline", "databricks");
        home.run(id);
        assertEquals("completed", home.job(id).getStatus());
        JsonNode run = run(1);
        assertEquals("SUCCESS", run.at("/state/result_state").asText());
        assertEquals("orders", run.get("run_name").asText());
        // Joining the four values into one string lets a single assertion check them all.
        assertEquals("13.3.x-scala2.12 2 pipelines Spark Job", String.join(" ", run.at("/new_cluster/spark_version").asText(),
                run.at("/new_cluster/num_workers").asText(), run.at("/new_cluster/spark_conf/spark.metrics.namespace").asText(),
                run.at("/new_cluster/spark_conf/spark.job.description").asText()));
        assertEquals("target/job-dispatcher.jar", run.at("/libraries/0/jar").asText());
        assertEquals("io.milerix.stubs.PipelineDriver", run.at("/spark_jar_task/main_class_name").asText());
        Map<String, String> parameters = new HashMap<>();
        JsonNode parameterList = run.at("/spark_jar_task/parameters");
        // Reads the parameters in pairs; this holds because the first run has no bare argument.
        for (int i = 0; i < parameterList.size(); i += 2) {
            parameters.put(parameterList.get(i).asText(), parameterList.get(i + 1).asText());
        }
        // The dispatcher adds -jobId alongside the configured "-rows 10".
        assertEquals(Map.of("-jobId", id, "-rows", "10"), parameters);
        try (Connection connection = DriverManager.getConnection(home.conf.getProperty("metadata_db_url"), "sa", "");
             ResultSet summary = connection.createStatement().executeQuery("SELECT * FROM job_summaries WHERE jobId = '" + id + "'")) {
            assertTrue(summary.next());
            // (?s) lets .* cross the newlines of the pretty-printed template, which puts spaces
            // around the colon.
            assertTrue(summary.getString("message").matches("(?s)cluster template: \\{.*\"spark_version\" : \"13.3.x-scala2.12\".*"));
        }

        home.dispatcherConf.setProperty("databricks_use_existing_cluster", "true");
        // The second run's arguments end in a bare "dry-run", which tests the branch for an empty
        // value.
        home.dispatcherConf.setProperty("driver_class_args", "-rows 10 dry-run");
        String onExisting = home.addJob("pipeline", "databricks");
        home.run(onExisting);
        assertEquals("completed", home.job(onExisting).getStatus());
        assertEquals("cluster-1", run(2).get("existing_cluster_id").asText());
        assertFalse(run(2).has("new_cluster"));
        // a bare argument reaches the driver as it was given
        String onExistingParameters = run(2).at("/spark_jar_task/parameters").toString();
        // No empty string may appear, so the bare argument is not followed by an empty value.
        assertTrue(onExistingParameters.contains("\"dry-run\"") && !onExistingParameters.contains("\"\""), onExistingParameters);
    }

    @Test
    void aFinishedJobTellsItsStateBeforeItsResultIsFetched() {
        // The handle must report FAILED from the status of an already completed future.
        assertEquals(JobStatus.JobState.FAILED, new DatabricksJobHandle(CompletableFuture.completedFuture(
                new JobStatus("j", JobStatus.JobState.FAILED, null, null))).getJobState());
    }

    @Test
    void failingDriverOrMissingTokenEndsTheJob() throws Exception {
        home.dispatcherConf.setProperty("driver_class_args", "-fail true");
        String failing = home.addJob("source", "databricks");
        assertEquals("java.lang.Exception: Databricks job failed. Please check databricks job log for more details.",
                assertThrows(RuntimeException.class, () -> home.run(failing)).getMessage());
        assertEquals("failed", home.job(failing).getStatus());

        // Without a token the run stops on a null check before any request reaches the workspace.
        home.dispatcherConf.remove("databricks_token");
        assertEquals("Databricks token can not be null",
                assertThrows(NullPointerException.class, () -> home.run(home.addJob("pipeline", "databricks"))).getMessage());
    }
}
