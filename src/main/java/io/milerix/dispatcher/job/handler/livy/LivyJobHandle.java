/*
 * Wraps a Livy HTTP job handle so callers see JobStatus states and listeners hear about
 * transitions. Construction registers a default listener and announces SUBMITTED. State queries
 * are translated from Livy's states until get has cached a result; after that, the job's own
 * reported state is used. The get methods block on Livy, cache the JobStatus, notify listeners and
 * then close the handle.
 */
package io.milerix.dispatcher.job.handler.livy;

import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.handler.AbstractJobHandle;
import io.milerix.dispatcher.job.handler.Listener;
import io.milerix.dispatcher.job.handler.ListenerImp;
import io.milerix.dispatcher.livy.client.LivyHttpJobHandleImpl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.livy.JobHandle;

public class LivyJobHandle extends AbstractJobHandle {

    private LivyHttpJobHandleImpl jobHandle;

    public LivyJobHandle(LivyHttpJobHandleImpl jobHandle) {
        this.jobHandle = jobHandle;
        addListener(new ListenerImp<JobStatus>());
        updateListeners(JobStatus.JobState.SUBMITTED);
    }

    @Override
    public JobStatus.JobState getJobState() {
        // IWLivyJob catches its own errors, so Livy can report SUCCEEDED for a job whose JobStatus
        // says FAILED. Once get has stored the result, that result's state is returned instead.
        if (isDone() && result != null) {
            return result.state;
        }
        JobHandle.State state = jobHandle.getState();
        switch (state) {
            case SENT:
                return JobStatus.JobState.SUBMITTED;
            case QUEUED:
                return JobStatus.JobState.READY;
            case STARTED:
                return JobStatus.JobState.RUNNING;
            case CANCELLED:
                return JobStatus.JobState.CANCELLED;
            case FAILED:
                return JobStatus.JobState.FAILED;
            case SUCCEEDED:
                return JobStatus.JobState.SUCCEEDED;
            default:
                // Any Livy state not listed above throws rather than being guessed.
                throw new IllegalArgumentException("No mapping found for livy job state " + state.name());
        }
    }

    @Override
    public void addListener(Listener listener) {
        // listeners is shared state inherited from the base class; locking on it keeps concurrent
        // additions from racing.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return jobHandle.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return jobHandle.isCancelled();
    }

    @Override
    public boolean isDone() {
        return jobHandle.isDone();
    }

    @Override
    public JobStatus get() throws InterruptedException, ExecutionException {
        // Blocks until Livy hands back the JobStatus that IWLivyJob returned. Listeners learn the
        // final state before close runs.
        result = (JobStatus) jobHandle.get();
        updateListeners(result.state);
        close();
        return result;
    }

    @Override
    public JobStatus get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        result = (JobStatus) jobHandle.get(timeout, unit);
        updateListeners(result.state);
        close();
        return result;
    }

}
