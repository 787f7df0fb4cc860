package io.milerix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Stand-in for the product's metadata server, which is not here: jobs and job summaries kept in memory.
//   POST /jobs            adds a job (the README puts one in this way)
//   GET  /jobs/<id>       the job, 404 when unknown
//   PUT  /jobs/<id>       writes the fields that the body sets, keeps the others
//   POST /job_summaries   adds a job summary;  GET /job_summaries lists them
// Start: java -cp <run classpath> io.milerix.stubs.MetadataServerStub <port>
public class MetadataServerStub {

    private final Map<String, ObjectNode> jobs = new ConcurrentHashMap<>();
    private final ArrayNode jobSummaries = StubHttp.MAPPER.createArrayNode();

    public static HttpServer start(int port) throws Exception {
        MetadataServerStub metadata = new MetadataServerStub();
        return StubHttp.start("Metadata server stand-in", port, (exchange, path) -> {
            if (path[0].equals("job_summaries")) {
                if (!StubHttp.is(exchange, "POST", path, 1)) {
                    return metadata.jobSummaries;
                }
                JsonNode jobSummary = StubHttp.body(exchange);
                synchronized (metadata.jobSummaries) {
                    metadata.jobSummaries.add(jobSummary);
                }
                return jobSummary;
            }
            if (!path[0].equals("jobs")) {
                throw new StubHttp.Status(404, "No such resource");
            }
            if (StubHttp.is(exchange, "POST", path, 1)) {
                ObjectNode job = (ObjectNode) StubHttp.body(exchange);
                metadata.jobs.put(job.path("id").asText(), job);
                return job;
            }
            ObjectNode job = path.length == 2 ? metadata.jobs.get(path[1]) : null;
            if (job == null) {
                throw new StubHttp.Status(404, "No job found with id : " + (path.length == 2 ? path[1] : ""));
            }
            synchronized (job) {
                return StubHttp.is(exchange, "PUT", path, 2) ? job.setAll((ObjectNode) StubHttp.body(exchange)) : job.deepCopy();
            }
        });
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
