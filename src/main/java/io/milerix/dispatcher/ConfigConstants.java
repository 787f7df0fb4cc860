/*
 * Names the property keys under which configuration values are stored in the shared properties.
 * ConfigManager uses the dispatcher file, native-service flag and implementation-class keys while
 * loading.
 */
package io.milerix.dispatcher;

public class ConfigConstants {
    /**
     * If conf.properties sets this key, its value is taken as the path of the dispatcher
     * properties file; otherwise dispatcher.properties in the conf directory is read.
     */
    public static final String DISPATCHER_CONF_FILE = "dispatcher_configfile";
    public static final String JOB_POLL_INTERVAL= "job_poll_interval";
    public static final String LIVY_RSC_JARS= "livy.rsc.jars";
    public static final String LIVY_USE_EXISTING_SESSION = "livy_use_existing_session";
    public static final String SPARK_JARS = "spark.jars";
    public static final String SPARK_METRICS_NAMESPACE = "spark.metrics.namespace";
    public static final String JOB_HEART_BEAT_UPDATE_INTERVAL = "job_heart_beat_interval";
    /**
     * Any value for this key read from a file is replaced during loading, because
     * setMetadataServiceImpl always writes the native or REST class name here.
     */
    public static final String METADATA_SERVICE_IMPLEMENTATION_CLASS = "metadata_service_implementation_class";
    public static final String USE_REST_METADATA_SERVICE="use_rest_metadata_service";
    /**
     * Read with Boolean.valueOf, so only a case-insensitive "true" selects the native metadata
     * service; an absent key falls back to "false".
     */
    public static final String USE_NATIVE_METADATA_SERVICE="use_native_metadata_service";
    public static final String METADATA_DB_URL = "metadata_db_url";
    public static final String METADATA_DB_USER = "metadata_db_user";
    public static final String METADATA_DB_PASSWORD = "metadata_db_password";
    public static final String METADATA_SERVICE_URL = "metadata_service_url";
    public static final String JOB_DISPATCHER_TYPE = "job_dispatcher_type";
    public static final String DRIVER_MAIN_CLASS = "driver_main_class";
    public static final String DRIVER_JAR_PATH = "driver_jar_path";
    public static final String DRIVER_CLASS_PATH_JARS = "driver_class_path_jars";
    public static final String DRIVER_CLASS_ARGS = "driver_class_args";
    public static final String SPARK_FILES = "spark.files";
    /**
     * A prefix for Livy settings rather than a complete key.
     */
    public static final String LIVY_CONF_PREFIX = "livy.";
    public static final String DATABRICKS_HOST = "databricks_host";
    public static final String DATABRICKS_TOKEN = "databricks_token";
    public static final String DATABRICKS_USE_EXISTING_CLUSTER = "databricks_use_existing_cluster";
    public static final String DATABRICKS_EXISTING_CLUSTER_ID = "databricks_existing_cluster_id";
    public static final String DATABRICKS_CLUSTER_TEMPLATE_JSON = "databricks_cluster_template_json";
    public static final String DATABRICKS_JOB_TEMPLATE_PATH = "databricks_job_template_path";
    

}
