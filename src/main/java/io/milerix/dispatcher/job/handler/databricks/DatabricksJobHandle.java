/*
 * Wraps the Future of a Databricks run as a job handle, turning the future's completion and
 * cancellation into JobStatus states and pushing state changes to the inherited listeners. The
 * constructor announces SUBMITTED. getJobState polls without blocking. Either get variant blocks
 * for the final JobStatus, stores it, closes the handle and then announces the final state.
 */
package io.milerix.dispatcher.job.handler.databricks;

import com.google.common.util.concurrent.Futures;

import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.handler.AbstractJobHandle;
import io.milerix.dispatcher.job.handler.Listener;
import io.milerix.dispatcher.job.handler.ListenerImp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DatabricksJobHandle extends AbstractJobHandle {

    private Future<JobStatus> future;
    public DatabricksJobHandle(Future future){
        this.future=future;
        this.addListener(new ListenerImp());
        // The default listener is added before this call so that it also receives the SUBMITTED
        // notice.
        updateListeners(JobStatus.JobState.SUBMITTED);
    }

    @Override
    public JobStatus.JobState getJobState() {
        if (isDone()){
            // A cancelled future has no JobStatus to read, so CANCELLED is reported directly;
            // otherwise the finished run's own state is returned, such as SUCCEEDED or FAILED.
            return isCancelled() ? JobStatus.JobState.CANCELLED : Futures.getUnchecked(future).state;
        }
        return JobStatus.JobState.RUNNING;
    }

    @Override
    public void addListener(Listener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public JobStatus get() throws InterruptedException, ExecutionException {
        // The result is stored before close and notification, so listeners are only told the final
        // state once it is held on the handle.
        this.result=future.get();
        this.close();
        updateListeners(result.state);
        return this.result;
    }

    @Override
    public JobStatus get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        this.result=future.get(timeout,unit);
        this.close();
        updateListeners(result.state);
        return this.result;
    }
}
