package io.milerix.dispatcher;

public class ConfigConstants {
    public static final String DISPATCHER_CONF_FILE = "dispatcher_configfile";
    public static final String JOB_POLL_INTERVAL= "job_poll_interval";
    public static final String LIVY_RSC_JARS= "livy.rsc.jars";
    public static final String LIVY_USE_EXISTING_SESSION = "livy_use_existing_session";
    public static final String SPARK_JARS = "spark.jars";
    public static final String SPARK_METRICS_NAMESPACE = "spark.metrics.namespace";
    public static final String JOB_HEART_BEAT_UPDATE_INTERVAL = "job_heart_beat_interval";
    public static final String METADATA_SERVICE_IMPLEMENTATION_CLASS = "metadata_service_implementation_class";
    public static final String USE_REST_METADATA_SERVICE="use_rest_metadata_service";
    public static final String USE_NATIVE_METADATA_SERVICE="use_native_metadata_service";
    

}
