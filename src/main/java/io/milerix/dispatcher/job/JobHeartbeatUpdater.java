/*
 * Keeps a job's last-updated time fresh in the metadata store from a background daemon thread.
 * Each pass writes a JobEntity holding only the id and the current time, then sleeps for the
 * configured interval. stop clears the flag and interrupts the sleep, and it must come after start
 * because it uses the thread that start creates.
 */
package io.milerix.dispatcher.job;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.ConfigManager;
import io.milerix.dispatcher.Constants;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Date;

import org.apache.log4j.Logger;

public class JobHeartbeatUpdater {
    private static final Logger LOGGER = Logger.getLogger(JobHeartbeatUpdater.class);
    /**
     * Volatile, so the loop thread sees stop's write without locking.
     */
    private volatile boolean isHeartbeatsActive;
    private String jobId;
    private long heartBeatUpdateInterval = Constants.DEFAULT_HEARTBEAT_INTERVAL; // milliseconds
    private Thread hbThread;

    public JobHeartbeatUpdater(String jobId){
        this.jobId = jobId;
        this.heartBeatUpdateInterval = ConfigManager.getLong(ConfigConstants.JOB_HEART_BEAT_UPDATE_INTERVAL,Constants.DEFAULT_HEARTBEAT_INTERVAL);
    }

    public void start(){
        LOGGER.info("Starting heartbeats thread for the job "+jobId);
        isHeartbeatsActive = true;
        hbThread = new Thread(() -> updateHeartbeats());
        // As a daemon, this thread cannot keep the JVM alive if stop is never called.
        hbThread.setDaemon(true);
        hbThread.start();
    }
    private void updateHeartbeats(){
        try {
            while (isHeartbeatsActive){
                JobEntity jobEntity = new JobEntity();
                jobEntity.setId(jobId);
                jobEntity.setLastUpdatedAt(new Date());
                MetadataAccessFactory.getJob().update(jobEntity);
                Thread.sleep(heartBeatUpdateInterval);
            }

        } catch (InterruptedException e) {
            // An interrupt after stop is the normal way out and is not logged; one that arrives
            // while heartbeats are still active is logged and ends the loop.
            if (isHeartbeatsActive) LOGGER.error("Exception running heartbeat thread",e);
        }
    }

    public void stop(){
        LOGGER.info("Stopping heartbeats thread");
        isHeartbeatsActive = false;
        // an interrupt ends the sleep; Thread.stop() could kill an update half-way and break the classes it was loading
        hbThread.interrupt();
    }
}
