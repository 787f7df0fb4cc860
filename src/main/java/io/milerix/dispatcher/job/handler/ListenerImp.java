/*
 * Default listener that sends each state change to the matching hook, and each hook only logs it.
 * A failure is logged at error level and every other state at info.
 */
package io.milerix.dispatcher.job.handler;

import io.milerix.dispatcher.job.JobStatus.JobState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerImp<T> implements Listener<T>{

    private static Logger LOGGER = LoggerFactory.getLogger(ListenerImp.class);

    @Override
    public void onchangeStatus(JobState newState){
        // A null state throws NullPointerException here, as any switch on a null enum does.
        switch(newState){
            case SUBMITTED:
                onJobSubmit();
                break;
            case RUNNING:
                onJobRunning();
                break;
            case CANCELLED:
                onJobCancelled();
                break;
            case FAILED:
                onJobFailed();
                break;
            case SUCCEEDED:
                onJobSucceeded();
                break;
            // READY has no hook, so it is ignored.
            default:
                break;
        }
    }

    @Override
    public void onJobSubmit(){
        LOGGER.info("Job status : Submitted");
    }

    @Override
    public void onJobRunning(){
        LOGGER.info("Job status : Running");
    }

    @Override
    public void onJobCancelled(){
        LOGGER.info("Job status : Cancelled");
    }

    @Override
    public void onJobFailed(){
        LOGGER.error("Job status : Failed. ");
    }

    @Override
    public void onJobSucceeded(){
        LOGGER.info("Job status : Succeeded");
    }
}
