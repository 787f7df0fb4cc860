/*
 * Runs one job, given by id, from the command line. It parses a required job id option, loads the
 * dispatcher configuration and initializes metadata access with it. It then reads the job entity
 * and builds the job and its handler from the entity's type and job type. It submits the job and
 * blocks until a final status comes back. A heartbeat updater runs for the whole submission and is
 * stopped in the finally block along with handler and job cleanup, and any final state other than
 * SUCCEEDED surfaces to the caller as an exception.
 */
package io.milerix.awb.job.dispatcher;

import static io.milerix.dispatcher.Constants.JOB_ID;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.dispatcher.ConfigManager;
import io.milerix.dispatcher.job.IWJob;
import io.milerix.dispatcher.job.JobFactory;
import io.milerix.dispatcher.job.JobHeartbeatUpdater;
import io.milerix.dispatcher.job.JobStatus;
import io.milerix.dispatcher.job.JobStatus.JobState;
import io.milerix.dispatcher.job.handler.JobHandle;
import io.milerix.dispatcher.job.handler.JobHandler;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.repo.impl.MetadataAccessFactory;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobDispatcher {

    private static Logger LOGGER = LoggerFactory.getLogger(JobDispatcher.class);
    private String jobId;
    private JobHeartbeatUpdater jobHeartbeatUpdater;
    private JobHandler jobHandler;
    private IWJob job;
    private JobStatus jobStatus;

    /**
     * Returns normally only when the job ends SUCCEEDED; every other outcome throws, after the
     * finally block has cleaned up.
     */
    public void run(String[] args) throws Exception {
        Options options = createOptions();
        CommandLine cmd = getCommandLine(options, args);
        checkArgs(cmd);
        this.jobId = cmd.getOptionValue(JOB_ID);
        LOGGER.info("Preparing to dispatch job  : {} ", this.jobId);
        // Configuration is loaded first because getInstance receives ConfigManager.configs, which
        // stays empty until this call fills it.
        ConfigManager.loadDispatcherConfigs();
        MetadataAccessFactory.getInstance(ConfigManager.configs);
        JobEntity jobEntity = MetadataAccessFactory.getJob().getOne(jobId);
        String entityType = jobEntity.getEntityType();
        Preconditions.checkNotNull(entityType, "Entity type can not be null");
        String entityJobType = jobEntity.getJobType();
        // Starts as FAILED so that, if anything in the try throws before jobHandle.get returns,
        // the finally block logs FAILED and job.cleanup receives a failure status.
        this.jobStatus = getDefaultJobStatus();

        try {
            // The heartbeat starts before the job is built, so init and submission time are
            // tracked too.
            startJobTrack();
            job = JobFactory.getIWJob(entityType, entityJobType);
            job.init(jobId);
            jobHandler = JobFactory.getJobHandler(job);
            LOGGER.info("Submitting job with following configuration : \n"
                            + " Entity Type : {} \n "
                            + " Job type : {} \n"
                            + " Driver class : {} \n" +
                            " Driver class args : {} \n" +
                            " Job configurations: {} \n" +
                            " Job class path jars : {}",
                    entityType, job.getJobType().value,
                    job.getMainClass(), Arrays.asList(job.getMainClassArgs())
                    , job.getJobConf().getAdditionalConfigs(),job.getClassPathJars());
            JobHandle jobHandle = jobHandler.submitJob();
            // Blocks on the handle until the job reports its final status, which replaces the
            // FAILED default.
            jobStatus = jobHandle.get();
            if(jobStatus.state != JobState.SUCCEEDED){
                if(jobStatus.exception!=null){
                    // Rethrows the job's own exception; Throwables.propagate wraps a checked
                    // exception in a RuntimeException, so run never returns on this path.
                    Throwables.propagate(jobStatus.exception);
                }else{
                    throw new RuntimeException("Runtime execution error.");
                }
            }
        } finally{
            LOGGER.info("Job finished. Job status is : " + jobStatus.state);
            // Errors from handler cleanup and heartbeat shutdown are printed and logged but not
            // rethrown, so they do not replace the job's own outcome.
            try{
                if(jobHandler!=null) {jobHandler.cleanup();}
                finishJobTrack();
            }catch(Exception e){
                e.printStackTrace();
                LOGGER.error("Failed while cleaning up job dispatcher state.");
            }
            // job stays null if JobFactory threw; otherwise it receives the last status held,
            // FAILED if none arrived, and an exception from it does propagate.
            if (job != null) job.cleanup(jobStatus);
        }
    }

    /**
     * Declares one required option named by JOB_ID that takes a single string argument;
     * OptionBuilder keeps static builder state, which the setter calls fill and create consumes.
     */
    private Options createOptions() {
        Options options = new Options();
        OptionBuilder.withType(String.class);
        OptionBuilder.withArgName(JOB_ID);
        OptionBuilder.hasArg();
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("job id ");
        options.addOption(OptionBuilder.create(JOB_ID));

        return options;
    }

    private void checkArgs(CommandLine cmd) {
        // The parser already rejects a command line without the required option, so this only adds
        // an IllegalArgumentException if it somehow got through.
        Preconditions.checkArgument(cmd.hasOption(JOB_ID), JOB_ID + " is mandatory");
    }

    /**
     * On any parse error, including a missing job id, prints usage and exits the JVM with status 0
     * rather than returning, so the null initial value never reaches run.
     */
    private CommandLine getCommandLine(Options options, String[] args) {
        CommandLineParser parser = new GnuParser();
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
        } catch (ParseException e) {
            LOGGER.error("Error while parsing ");
            help(options);
            System.exit(0);
        }

        return line;
    }


    private void help(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("Milerix.io", options);
    }

    /**
     * Protected so a subclass can replace how job progress is tracked; run calls this before
     * building the job and finishJobTrack in its finally block.
     */
    protected void startJobTrack() {
        this.jobHeartbeatUpdater = new JobHeartbeatUpdater(jobId);
        jobHeartbeatUpdater.start();
    }

    protected void finishJobTrack() {
        if (jobHeartbeatUpdater != null) jobHeartbeatUpdater.stop();
    }

    private JobStatus getDefaultJobStatus() {
        return new JobStatus(jobId, JobState.FAILED, null, null);
    }

    /**
     * Any Exception or Error is logged, printed and rethrown, so the process ends abnormally when
     * the job fails.
     */
    public static void main(String[] args) throws Exception {
        try {
            JobDispatcher jobDispatcher = new JobDispatcher();
            jobDispatcher.run(args);
        } catch (Exception | Error e) {
            LOGGER.error("Job failed with error : {}", e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
}
