/*
 * Follows one job in a Livy session until it reaches SUCCEEDED, FAILED or CANCELLED. The
 * constructor applies the submit status and, if the job is not finished, schedules poll on the
 * client's executor. Each poll fetches the status and passes it to update, which decodes a result
 * or records an error, sets the state and releases the latch once the job is done. get waits on
 * that latch and then returns the result or throws according to the final state.
 */
package io.milerix.dispatcher.livy.client;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.livy.client.common.AbstractJobHandle;
import org.apache.livy.client.common.HttpMessages.JobStatus;

// a job submitted to a Livy session, polled until it is done
public class LivyHttpJobHandleImpl<T> extends AbstractJobHandle<T> {

    /**
     * Used both as the first delay and as the pause between the end of one poll and the start of
     * the next.
     */
    private static final long POLL_INTERVAL_MS = 500L;

    private final HttpClient client;
    private final long jobId;
    /**
     * Opened once the job is final. A second countDown on a zero count does nothing, so a repeated
     * final status is harmless.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Both fields are volatile because the poller thread writes them and threads calling get read
     * them.
     */
    private volatile T result;
    private volatile Throwable error;
    /**
     * Stays null when the first status is already final, since no polling is then scheduled.
     */
    private ScheduledFuture<?> poller;

    LivyHttpJobHandleImpl(HttpClient client, ScheduledExecutorService executor, JobStatus status) {
        this.client = client;
        this.jobId = status.id;
        update(status);
        if (!isDone()) {
            poller = executor.scheduleWithFixedDelay(this::poll, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void poll() {
        try {
            update(client.getJobStatus(jobId));
        } catch (RuntimeException e) {
            error = e;
            changeState(State.FAILED);
            finished.countDown();
        }
        if (isDone()) {
            // Passing false does not interrupt; cancelling from inside the task just stops further
            // runs.
            poller.cancel(false);
        }
    }

    private void update(JobStatus status) {
        // A success with no result bytes leaves result null, which is what get then returns.
        if (status.state == State.SUCCEEDED && status.result != null) {
            result = client.deserialize(status.result);
        } else if (status.state == State.FAILED) {
            error = new RuntimeException(status.error);
        }
        // The result and error are set before the state and the latch, so a reader woken by the
        // latch finds them in place.
        changeState(status.state);
        if (isDone()) {
            finished.countDown();
        }
    }

    @Override
    public boolean isDone() {
        return state == State.SUCCEEDED || state == State.FAILED || state == State.CANCELLED;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // For a live job this only asks the server to cancel; the state becomes CANCELLED when a
        // later poll reports it.
        if (isDone()) {
            return false;
        }
        client.cancelJob(jobId);
        return true;
    }

    @Override
    public boolean isCancelled() {
        return state == State.CANCELLED;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        // Waits with no limit until the job is final.
        finished.await();
        return outcome();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // await returns false when the time runs out before the job is final.
        if (!finished.await(timeout, unit)) {
            throw new TimeoutException("Livy job " + jobId + " is not done");
        }
        return outcome();
    }

    /**
     * Cancellation is checked first, so a cancelled job throws CancellationException even if an
     * error was recorded.
     */
    private T outcome() throws ExecutionException {
        if (state == State.CANCELLED) {
            throw new CancellationException("Livy job " + jobId + " was cancelled");
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }

    @Override
    protected T result() {
        return result;
    }

    @Override
    protected Throwable error() {
        return error;
    }
}
