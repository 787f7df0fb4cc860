/*
 * Talks to a Livy server's session endpoints with JSON over HttpURLConnection. The constructor
 * either joins the session named in the URI by posting /connect, or creates a session by posting
 * to the sessions path; either way it keeps that session's URL, and later calls are made relative
 * to it. submit serializes a Job with Livy's Serializer, posts it, and hands the status it gets
 * back to a LivyHttpJobHandleImpl. That handle polls getJobStatus on this client's one daemon
 * thread and decodes the result with deserialize. I/O failures and non-2xx answers surface as
 * UncheckedIOException.
 */
package io.milerix.dispatcher.livy.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.dispatcher.Constants;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.livy.Job;
import org.apache.livy.client.common.BufferUtils;
import org.apache.livy.client.common.HttpMessages.CreateClientRequest;
import org.apache.livy.client.common.HttpMessages.JobStatus;
import org.apache.livy.client.common.HttpMessages.SerializedJob;
import org.apache.livy.client.common.HttpMessages.SessionInfo;
import org.apache.livy.client.common.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// a client of Livy's job API: a URI ending in /sessions/<id> connects to that session, any other creates one
public class HttpClient {

    private static Logger LOGGER = LoggerFactory.getLogger(HttpClient.class);
    private static final Pattern SESSION_URI = Pattern.compile("(.*)/sessions/(\\d+)/?");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String sessionUri;
    private final int sessionId;
    private final Serializer serializer = new Serializer();
    /**
     * One daemon thread runs the polling for every handle this client creates, so a pending poll
     * does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "livy-job-poller");
        thread.setDaemon(true);
        return thread;
    });

    public HttpClient(URI uri, HttpConf httpConf) {
        // The same body, holding the session conf, is sent whether the client connects or creates.
        CreateClientRequest request = new CreateClientRequest(httpConf.getSessionConf());
        Matcher matcher = SESSION_URI.matcher(uri.toString());
        if (matcher.matches()) {
            this.sessionId = Integer.parseInt(matcher.group(2));
            // The trailing slash is stripped so that appended paths such as "/connect" do not
            // produce a double slash. sessionUri must be set before post, which builds its URL
            // from it.
            this.sessionUri = uri.toString().replaceAll("/$", "");
            post("/connect", request, SessionInfo.class);
        } else {
            String sessionsUri = uri.toString().replaceAll("/$", "") + Constants.LIST_INTERACTIVE_SESSIONS_QUERY_PATH;
            // The new session's id comes from the SessionInfo the server answers with.
            this.sessionId = request("POST", sessionsUri, request, SessionInfo.class).id;
            this.sessionUri = sessionsUri + "/" + sessionId;
            LOGGER.info("Created livy session {}", sessionId);
        }
    }

    public int getSessionId() {
        return sessionId;
    }

    public <T> LivyHttpJobHandleImpl<T> submit(Job<T> job) {
        // The Serializer's buffer is copied into a byte array so it can travel in the JSON body,
        // labelled with the job type "spark".
        byte[] serializedJob = BufferUtils.toByteArray(serializer.serialize(job));
        JobStatus status = post("/submit-job", new SerializedJob(serializedJob, "spark"), JobStatus.class);
        // The handle starts from the status just returned and polls on the shared executor if that
        // status is not final.
        return new LivyHttpJobHandleImpl<>(this, executor, status);
    }

    // releases the client's polling thread; the session stays on the server for the jobs that reuse it
    public void stop(boolean shutdownContext) {
        executor.shutdownNow();
    }

    /**
     * Called by the handle's polling; a failure here is caught there as a RuntimeException.
     */
    JobStatus getJobStatus(long jobId) {
        return request("GET", sessionUri + "/jobs/" + jobId, null, JobStatus.class);
    }

    void cancelJob(long jobId) {
        // Sends no body and reads the answer as any JSON value.
        post("/jobs/" + jobId + "/cancel", null, Object.class);
    }

    <T> T deserialize(byte[] bytes) {
        // Uses the same Serializer that encoded the job, so the result type is whatever the job
        // returned, cast unchecked to the caller's T.
        return (T) serializer.deserialize(ByteBuffer.wrap(bytes));
    }

    private <T> T post(String path, Object body, Class<T> answerType) {
        return request("POST", sessionUri + path, body, answerType);
    }

    /**
     * Opens a fresh connection per call and always sends a JSON Content-Type. A body is written
     * only when one is given, which makes GETs and body-less POSTs skip the output stream.
     */
    private <T> T request(String method, String url, Object body, Class<T> answerType) {
        try {
            HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                con.setDoOutput(true);
                MAPPER.writeValue(con.getOutputStream(), body);
            }
            // Integer division keeps any 2xx: 204/100 is 2 and passes, while 404/100 is 4 and
            // throws.
            if (con.getResponseCode() / 100 != 2) {
                throw new IOException("Livy answered " + con.getResponseCode() + " to " + method + " " + url);
            }
            // The response body is bound straight into the requested type.
            return MAPPER.readValue(con.getInputStream(), answerType);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
