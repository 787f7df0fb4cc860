/*
 * Base for job handles that poll their own state. The constructor starts a Timer that, one second
 * later and then every poll interval, calls the subclass's getJobState, passes the state to every
 * registered listener, and cancels itself once the state is SUCCEEDED, FAILED or CANCELLED. close
 * cancels the timer early. The first poll comes one second after this constructor returns, whether
 * or not the subclass constructor has finished.
 */
package io.milerix.dispatcher.job.handler;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.ConfigManager;
import io.milerix.dispatcher.Constants;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.JobStatus.JobState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJobHandle implements JobHandle {

    private static Logger LOGGER = LoggerFactory.getLogger(ListenerImp.class);
    protected List<Listener> listeners = new ArrayList<>();
    private JobState jobState;
    private Timer timer;
    private boolean isTimerAlive = false;
    protected JobStatus result;
    private long pollInterval;

    protected AbstractJobHandle() {
        // The raw config map is checked first, so a missing key falls back to the default.
        if (ConfigManager.configs.get(ConfigConstants.JOB_POLL_INTERVAL) != null) {
            pollInterval = ConfigManager.getLong(ConfigConstants.JOB_POLL_INTERVAL);
        } else {
            pollInterval = Constants.DEFAULT_JOB_POLL_INTERVAL;
        }
        timer = new Timer();
        TimerTask task = new PollTask();
        // The interval is in milliseconds, as Timer.schedule requires.
        timer.schedule(task, 1000L, pollInterval);
        isTimerAlive = true;
    }

    public void updateListeners(JobState jobState) {
        // Locks the list itself, so any code that adds listeners must hold the same lock, or this
        // loop can hit ConcurrentModificationException.
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onchangeStatus(jobState);
            }
        }
    }

    protected class PollTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread, so listeners are called on that thread too.
            jobState = getJobState();
            updateListeners(jobState);

            // stop polling once the job has reached a terminal state
            if (jobState == JobState.SUCCEEDED || jobState == JobState.FAILED || jobState == JobState.CANCELLED) {
                // A task may cancel its own Timer: the current run finishes and no further runs
                // happen.
                if (timer != null && isTimerAlive) {
                    shutDownTimer();
                }
            }
        }
    }

    protected void close() {
        shutDownTimer();
    }

    private void shutDownTimer() {
        if (timer != null && isTimerAlive) {
            LOGGER.info("Shutting down timer thread.");
            timer.cancel();
            isTimerAlive = false;
        }
    }
}
