package io.milerix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

// Stand-in for a Databricks workspace, which runs jobs on clusters in a cloud and is not rebuilt here.
// It answers the Jobs API 2.0 calls that the dispatcher makes, on this machine, and refuses a request without a
// bearer token. Each submitted spark_jar_task runs as a child java process (its main class with its parameters,
// on the libraries' jars and this stand-in's own classpath): RUNNING while the process lives, then TERMINATED
// with SUCCESS or FAILED from its exit code.
//   POST /api/2.0/jobs/runs/submit   {run_name, new_cluster | existing_cluster_id, libraries, spark_jar_task} -> {run_id}
//   GET  /api/2.0/jobs/runs/get?run_id=<id>   the submitted run with its run_id and state
// Start: java -cp <run classpath> io.milerix.stubs.DatabricksWorkspaceStub <port>
public class DatabricksWorkspaceStub {

    private final Map<Long, ObjectNode> runs = new ConcurrentHashMap<>();
    private final Map<Long, Process> processes = new ConcurrentHashMap<>();
    private final AtomicLong runIds = new AtomicLong();

    public static HttpServer start(int port) throws Exception {
        DatabricksWorkspaceStub workspace = new DatabricksWorkspaceStub();
        return StubHttp.start("Databricks workspace stand-in", port, (exchange, path) -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.matches("Bearer \\S+")) {
                throw new StubHttp.Status(401, "A bearer token is required");
            }
            String call = exchange.getRequestMethod() + " " + String.join("/", path);
            if (call.equals("POST api/2.0/jobs/runs/submit")) {
                return StubHttp.MAPPER.createObjectNode().put("run_id", workspace.submit((ObjectNode) StubHttp.body(exchange)));
            }
            if (call.equals("GET api/2.0/jobs/runs/get")) {
                long runId = Long.parseLong(exchange.getRequestURI().getQuery().replaceFirst(".*run_id=(\\d+).*", "$1"));
                if (!workspace.runs.containsKey(runId)) {
                    throw new StubHttp.Status(404, "Run " + runId + " does not exist");
                }
                return workspace.runs.get(runId).deepCopy().put("run_id", runId).set("state", workspace.state(runId));
            }
            throw new StubHttp.Status(404, "No such endpoint : " + call);
        });
    }

    private long submit(ObjectNode run) throws Exception {
        List<String> classPath = new ArrayList<>();
        run.path("libraries").forEach(library -> classPath.add(library.path("jar").asText()));
        classPath.add(System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", String.join(File.pathSeparator, classPath), run.path("spark_jar_task").path("main_class_name").asText()));
        run.path("spark_jar_task").path("parameters").forEach(parameter -> command.add(parameter.asText()));
        long runId = runIds.incrementAndGet();
        runs.put(runId, run);
        processes.put(runId, new ProcessBuilder(command).inheritIO().start());
        return runId;
    }

    private JsonNode state(long runId) {
        Process process = processes.get(runId);
        ObjectNode state = StubHttp.MAPPER.createObjectNode();
        if (process.isAlive()) {
            return state.put("life_cycle_state", "RUNNING").put("state_message", "In run");
        }
        return state.put("life_cycle_state", "TERMINATED").put("result_state", process.exitValue() == 0 ? "SUCCESS" : "FAILED")
                .put("state_message", "Driver exited with code " + process.exitValue());
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
