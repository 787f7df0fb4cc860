package io.milerix.dispatcher.livy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.milerix.dispatcher.job.JobStatus.JobState;
import io.milerix.dispatcher.job.handler.livy.LivyJobHandle;
import io.milerix.dispatcher.livy.client.session.Session;
import io.milerix.stubs.LivyServerStub;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.livy.JobHandle.State;
import org.apache.livy.client.common.HttpMessages.JobStatus;
import org.junit.jupiter.api.Test;

class LivyHttpJobHandleImplTest {

    @Test
    void livyJobStatesMapToJobStatesAndAFailedJobCarriesItsError() throws Exception {
        ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
        // The handles get a null client, so the poller is shut down with shutdownNow right after
        // these checks, before anything they may have scheduled can run.
        Map.of(State.SENT, JobState.SUBMITTED, State.QUEUED, JobState.READY, State.STARTED, JobState.RUNNING,
                State.SUCCEEDED, JobState.SUCCEEDED, State.FAILED, JobState.FAILED, State.CANCELLED, JobState.CANCELLED).forEach((state, jobState) ->
                assertEquals(jobState, new LivyJobHandle(new LivyHttpJobHandleImpl<>(null, poller, new JobStatus(1L, state, null, null))).getJobState()));
        poller.shutdownNow();

        LivyHttpJobHandleImpl<Object> failed = new LivyHttpJobHandleImpl<>(null, poller, new JobStatus(2L, State.FAILED, null, "driver lost"));
        assertEquals(State.FAILED, failed.getState());
        // get wraps the failure in an ExecutionException, and the error string from the Livy
        // status, "driver lost", becomes the message of its cause.
        assertEquals("driver lost", assertThrows(ExecutionException.class, failed::get).getCause().getMessage());
    }

    @Test
    void aStatusPollThatFailsEndsTheJobFailed() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        HttpServer livy = LivyServerStub.start(0);
        try {
            HttpClient client = new HttpClient(new URI("http://localhost:" + livy.getAddress().getPort()), new HttpConf(null));
            // the session knows no job 7, so Livy answers the poll with 404
            LivyHttpJobHandleImpl<Object> unknown = new LivyHttpJobHandleImpl<>(client, Executors.newSingleThreadScheduledExecutor(),
                    new JobStatus(7L, State.STARTED, null, null));
            // A timed get makes the test fail after 10 seconds if the poll never ends, instead of
            // hanging.
            assertTrue(assertThrows(ExecutionException.class, () -> unknown.get(10, TimeUnit.SECONDS)).getMessage().contains("Livy answered 404"));
        } finally {
            // The server is stopped in finally, so its port and threads are released even when an
            // assertion fails.
            livy.stop(0);
        }
    }

    @Test
    void everyLivySessionStateIsKnown() {
        for (String state : new String[] {"not_started", "starting", "recovering", "idle", "running", "busy", "shutting_down", "error", "dead", "killed", "success"}) {
            // name().toLowerCase() must give back the input exactly, so "shutting_down", for
            // example, needs the constant SHUTTING_DOWN.
            assertEquals(state, Session.State.getStatusEnum(state).name().toLowerCase());
        }
    }
}
