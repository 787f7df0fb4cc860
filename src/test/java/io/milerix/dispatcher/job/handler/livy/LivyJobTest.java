/*
 * Runs the dispatcher against one stub Livy server that is shared by the whole class, with a fresh
 * home for each test. The tests check that the driver runs inside a session, and that the default
 * reuses a live session while livy_use_existing_session=false creates a new one. They count
 * sessions and statements through the stub's REST views. Further checks cover a driver failure
 * carried back to the caller and a missing Livy URL.
 */
package io.milerix.dispatcher.job.handler.livy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.sun.net.httpserver.HttpServer;

import io.milerix.dispatcher.TestHome;
import io.milerix.stubs.LivyServerStub;

import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LivyJobTest {

    /**
     * Static and started once, so sessions created by one test stay on the stub for the later
     * ones.
     */
    static HttpServer livy;
    static String livyUrl;

    @TempDir
    Path dir;
    TestHome home;

    @BeforeAll
    static void startLivy() throws Exception {
        // Port 0 lets the OS pick a free port.
        livy = LivyServerStub.start(0);
        livyUrl = "http://localhost:" + livy.getAddress().getPort();
    }

    @AfterAll
    static void stopLivy() {
        livy.stop(0);
    }

    @BeforeEach
    void setUp() {
        home = new TestHome(dir);
        home.dispatcherConf.setProperty("livy.url", livyUrl);
    }

    /**
     * readTree on a URL performs a plain GET and parses the JSON it returns.
     */
    static JsonNode get(String path) throws Exception {
        return new ObjectMapper().readTree(new URL(livyUrl + path));
    }

    @Test
    void livyJobRunsTheDriverInASessionAndReusesTheLiveSessionWithTheMostStatements() throws Exception {
        String id = home.addJob("pipeline", "livy");
        assertTrue(home.run(id).contains("Pipeline driver: job " + id + " counted 10 rows on Spark 3.5.3 (local[1])"));
        assertEquals("completed", home.job(id).getStatus());
        home.run(home.addJob("pipeline", "livy"));
        // the runs with the default share the first session that one of them created
        assertEquals(1, get("/sessions").get("total").asInt());

        // Turning reuse off makes this run create a second session.
        home.dispatcherConf.setProperty("livy_use_existing_session", "false");
        home.run(home.addJob("pipeline", "livy"));
        assertEquals(2, get("/sessions").get("total").asInt());
        // Session 1's statement count before the next run.
        int statements = get("/sessions/1/statements").get("total_statements").asInt();

        home.dispatcherConf.remove("livy_use_existing_session");
        home.run(home.addJob("pipeline", "livy"));
        assertEquals(2, get("/sessions").get("total").asInt());
        // With the default back, the run reuses session 1, the one with the most statements, so no
        // session is added and its count grows by one.
        assertEquals(statements + 1, get("/sessions/1/statements").get("total_statements").asInt());
    }

    @Test
    void failingDriverEndsFailedWithTheDriversExceptionCarriedBack() throws Exception {
        home.dispatcherConf.setProperty("driver_class_args", "-fail true");
        String id = home.addJob("pipeline", "livy");
        Exception e = assertThrows(RuntimeException.class, () -> home.run(id));
        // The driver's own IllegalStateException comes back as the root cause of what the
        // dispatcher throws.
        assertEquals(IllegalStateException.class, Throwables.getRootCause(e).getClass());
        assertTrue(Throwables.getRootCause(e).getMessage().contains("job " + id + " failed as its arguments asked"));
        assertEquals("failed", home.job(id).getStatus());
    }

    @Test
    void missingLivyUrlStops() throws Exception {
        home.dispatcherConf.remove("livy.url");
        // The dispatcher stops on a null check of livy.url, with this message.
        assertEquals("Livy url can not be null.",
                assertThrows(NullPointerException.class, () -> home.run(home.addJob("pipeline", "livy"))).getMessage());
    }
}
