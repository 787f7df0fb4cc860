package io.milerix.dispatcher.livy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.milerix.dispatcher.job.JobStatus.JobState;
import io.milerix.dispatcher.job.handler.livy.LivyJobHandle;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.livy.JobHandle.State;
import org.apache.livy.client.common.HttpMessages.JobStatus;
import org.junit.jupiter.api.Test;

class LivyHttpJobHandleImplTest {

    @Test
    void livyJobStatesMapToJobStatesAndAFailedJobCarriesItsError() throws Exception {
        ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
        Map.of(State.SENT, JobState.SUBMITTED, State.QUEUED, JobState.READY, State.STARTED, JobState.RUNNING).forEach((state, jobState) ->
                assertEquals(jobState, new LivyJobHandle(new LivyHttpJobHandleImpl<>(null, poller, new JobStatus(1L, state, null, null))).getJobState()));
        poller.shutdownNow();

        LivyHttpJobHandleImpl<Object> failed = new LivyHttpJobHandleImpl<>(null, poller, new JobStatus(2L, State.FAILED, null, "driver lost"));
        assertEquals(State.FAILED, failed.getState());
        assertEquals("driver lost", assertThrows(ExecutionException.class, failed::get).getCause().getMessage());
    }
}
