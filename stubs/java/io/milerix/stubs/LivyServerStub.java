/*
 * In-memory Livy stub in which all sessions share one local SparkSession, unlike Livy, where each
 * session runs its own Spark application.
 */
package io.milerix.stubs;

import com.google.common.base.Throwables;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.livy.Job;
import org.apache.livy.JobContext;
import org.apache.livy.JobHandle.State;
import org.apache.livy.client.common.BufferUtils;
import org.apache.livy.client.common.HttpMessages;
import org.apache.livy.client.common.Serializer;
import org.apache.spark.sql.SparkSession;

// Stand-in for an Apache Livy server, which runs jobs in Spark sessions on a cluster and is not rebuilt here.
// It speaks Livy's job API on this machine: sessions are kept in memory, each submitted job is deserialized with
// Livy's own Serializer and run on its session's thread with a JobContext whose sparkSession() is a local
// SparkSession; the jobs that a session has run are its statements.
//   GET /sessions, POST /sessions, POST /sessions/<id>/connect, GET /sessions/<id>/statements,
//   POST /sessions/<id>/submit-job, GET /sessions/<id>/jobs/<jobId>, POST /sessions/<id>/jobs/<jobId>/cancel
// Start: java <Java 17 options> -cp <run classpath> io.milerix.stubs.LivyServerStub <port>
public class LivyServerStub {

    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger sessionIds = new AtomicInteger();
    private final AtomicLong jobIds = new AtomicLong();
    private final Serializer serializer = new Serializer();
    private SparkSession sparkSession;

    private static class Session {
        final int id;
        final ExecutorService runner = Executors.newSingleThreadExecutor();
        final Map<Long, SubmittedJob> jobs = new ConcurrentHashMap<>();
        final AtomicInteger running = new AtomicInteger();

        Session(int id) {
            this.id = id;
        }

        HttpMessages.SessionInfo info() {
            // Session info always has a null app id, owner and proxy user, and its state is only
            // busy or idle, never starting or the other states Livy reports.
            return new HttpMessages.SessionInfo(id, null, null, null, null, running.get() > 0 ? "busy" : "idle", "spark",
                    Collections.emptyMap(), Collections.emptyList());
        }
    }

    private static class SubmittedJob {
        final long id;
        volatile State state = State.QUEUED;
        volatile byte[] result;
        volatile String error;
        Future<?> future;

        SubmittedJob(long id) {
            this.id = id;
        }

        HttpMessages.JobStatus status() {
            return new HttpMessages.JobStatus(id, state, result, error);
        }
    }

    public static HttpServer start(int port) throws Exception {
        LivyServerStub livy = new LivyServerStub();
        return StubHttp.start("Livy server stand-in", port, (exchange, path) -> {
            if (!path[0].equals("sessions")) {
                throw new StubHttp.Status(404, "No such resource");
            }
            if (StubHttp.is(exchange, "GET", path, 1)) {
                return StubHttp.MAPPER.createObjectNode().put("from", 0).put("total", livy.sessions.size())
                        .set("sessions", StubHttp.MAPPER.valueToTree(livy.sessions.values().stream().map(Session::info).toArray()));
            }
            if (StubHttp.is(exchange, "POST", path, 1)) {
                // The body of a new-session request is ignored here, unlike Livy, which starts the
                // session with its kind and conf.
                Session session = new Session(livy.sessionIds.incrementAndGet());
                livy.sessions.put(session.id, session);
                return session.info();
            }
            Session session = livy.sessions.get(Integer.parseInt(path[1]));
            if (session == null || path.length < 3) {
                throw new StubHttp.Status(404, "No session " + path[1]);
            }
            switch (path[2]) {
                case "connect":
                    return session.info();
                case "statements":
                    // The statements list is always empty even though the total counts the
                    // session's jobs, whereas Livy lists each statement.
                    return StubHttp.MAPPER.createObjectNode().put("total_statements", session.jobs.size())
                            .set("statements", StubHttp.MAPPER.createArrayNode());
                case "submit-job":
                    return livy.submit(session, StubHttp.body(exchange).get("job").binaryValue()).status();
                case "jobs":
                    SubmittedJob job = session.jobs.get(Long.parseLong(path[3]));
                    if (job == null) {
                        throw new StubHttp.Status(404, "No job " + path[3] + " in session " + session.id);
                    }
                    if (StubHttp.is(exchange, "POST", path, 5) && job.future.cancel(true)) {
                        job.state = State.CANCELLED;
                    }
                    return job.status();
                default:
                    throw new StubHttp.Status(404, "No such resource");
            }
        });
    }

    private SubmittedJob submit(Session session, byte[] serializedJob) {
        SubmittedJob job = new SubmittedJob(jobIds.incrementAndGet());
        session.jobs.put(job.id, job);
        job.future = session.runner.submit(() -> {
            job.state = State.STARTED;
            session.running.incrementAndGet();
            try {
                Job<?> livyJob = (Job<?>) serializer.deserialize(ByteBuffer.wrap(serializedJob));
                job.result = BufferUtils.toByteArray(serializer.serialize(livyJob.call(jobContext())));
                job.state = State.SUCCEEDED;
            } catch (Throwable e) {
                job.error = Throwables.getStackTraceAsString(e);
                job.state = State.FAILED;
            } finally {
                session.running.decrementAndGet();
            }
        });
        return job;
    }

    // a proxy, since the stand-in serves only sparkSession() of the JobContext's members
    private JobContext jobContext() {
        // Only sparkSession() works here; every other JobContext method, such as sc(), throws,
        // while Livy's context serves them.
        return (JobContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JobContext.class}, (proxy, method, args) -> {
            if (method.getName().equals("sparkSession")) {
                return sparkSession();
            }
            throw new UnsupportedOperationException(method.getName() + " is not served by the Livy stand-in");
        });
    }

    private synchronized SparkSession sparkSession() {
        if (sparkSession == null) {
            sparkSession = SparkSession.builder().master("local[1]").appName("livy-stand-in")
                    .config("spark.ui.enabled", "false")
                    .config("spark.driver.bindAddress", "127.0.0.1").config("spark.driver.host", "localhost").getOrCreate();
        }
        return sparkSession;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
