/*
 * Builds the two objects a dispatch needs: getIWJob creates, by reflection, the IWJob class that
 * config names for an entity type, and getJobHandler picks a handler from that job's own
 * dispatcher type. The factory keeps no state, and a handler can only be chosen once the job
 * exists.
 */
package io.milerix.dispatcher.job;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.dispatcher.ConfigManager;
import io.milerix.dispatcher.Constants;
import io.milerix.dispatcher.job.handler.JobHandler;
import io.milerix.dispatcher.job.handler.databricks.DatabricksJobHandler;
import io.milerix.dispatcher.job.handler.java.JavaJobHandler;
import io.milerix.dispatcher.job.handler.livy.LivyJobHandler;
import io.milerix.dispatcher.job.handler.spark.SparkJobHandler;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobFactory {
    private static Logger LOGGER = LoggerFactory.getLogger(JobFactory.class);


    public static IWJob getIWJob(String entityType,String entityJobType) {
        // Most specific key first: for entity "table" and job type "ingest" this reads
        // table.ingest.<suffix>, then falls back to table.<suffix>.
        String iwJobClassKey = String.format("%s.%s.%s", entityType, entityJobType, Constants.IW_JOB_CLASS_SUFFIX);
        String iwJobClassName = ConfigManager.getString(iwJobClassKey);
        if (iwJobClassName == null) {
            LOGGER.debug("No IWJob class mapping found in job dispatcher conf for the key : {}", iwJobClassKey);
            iwJobClassKey = String.format("%s.%s", entityType, Constants.IW_JOB_CLASS_SUFFIX);
            LOGGER.debug("Using key {} to get the IWJob class mapping from job dispatcher conf", iwJobClassKey);
            iwJobClassName = ConfigManager.getString(iwJobClassKey);
        }
        // If neither key is mapped, this throws NullPointerException naming the entity.
        Preconditions.checkNotNull(iwJobClassName, String.format("No implementation of IWJob found for entity : %s ", entityType));
        try {
            Class iwJobClass = Class.forName(iwJobClassName);
            // The class needs a public no-argument constructor, and init is not called here.
            Constructor constructor = iwJobClass.getConstructor();
            return (IWJob) constructor.newInstance();
        } catch (Exception e) {
            // Throwables.propagate always throws, rethrowing unchecked exceptions as they are and
            // wrapping checked ones in RuntimeException, so the null return is never reached.
            Throwables.propagate(e);
        }
        return null;
    }

    public static JobHandler getJobHandler(IWJob job){
        // A null job type throws NullPointerException from the switch, not the default's
        // IllegalArgumentException.
        switch (job.getJobType()){
            case NATIVE_JOB:
                return new JavaJobHandler(job);
            case LIVY_JOB:
                return new LivyJobHandler(job);
            case SPARK:
                return new SparkJobHandler(job);
            case DATABRICKS_JOB:
                return new DatabricksJobHandler(job);
            default :
                throw new IllegalArgumentException("Undefined job type " + job.getJobType());
        }
    }
}
