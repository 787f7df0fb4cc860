/*
 * Shared constant values: the application home variable name, configuration file and directory
 * names, the job id option name, default intervals, and names of JSON fields and REST paths. It
 * also holds the metadata service class names that ConfigManager chooses between.
 */
package io.milerix.dispatcher;

public class Constants {

    /**
     * Looked up first as an environment variable and then as a system property.
     */
    public static final String IW_HOME = "IW_HOME";
    /**
     * Has no trailing slash; getIWConfHome appends one after joining it to the home path.
     */
    public static final String CONF_DIR_NAME = "conf";
    public static final String IW_CONF_PROPERTIES_FILE_NAME = "conf.properties";

    /**
     * Serves as the command-line option name whose value JobDispatcher uses as the job id.
     */
    public static final String JOB_ID = "jobId";

    public static final String DISPATCHER_DEFAULT_CONF_FILE = "dispatcher.properties";
    public static final long DEFAULT_JOB_POLL_INTERVAL = 60000L;

    public static final String SPARK_CONF_PREFIX = "spark.";

	/**
	 * Names of JSON fields and REST path segments for sessions, statements and batches.
	 */
	public static final String SESSIONS_JSON_ELEMENT_SESSIONS = "sessions";
	public static final String SESSIONS_JSON_ELEMENT_TOTAL_COUNT = "total";
	public static final String SESSION_JSON_ELEMENT_ID = "id";
	public static final String SESSION_JSON_ELEMENT_APP_ID = "appId";
	public static final String SESSION_JSON_ELEMENT_APP_INFO = "appInfo";
	public static final String SESSION_JSON_ELEMENT_APP_LOG = "log";
	public static final String SESSION_JSON_ELEMENT_STATE = "state";
	public static final String INTERACTIVE_SESSION_JSON_ELEMENT_OWNER = "owner";
	public static final String INTERACTIVE_SESSION_JSON_ELEMENT_PROXY_USER = "proxyUser";
	public static final String INTERACTIVE_SESSION_JSON_ELEMENT_KIND = "kind";
	public static final String STATEMENTS_JSON_ELEMENT_STATEMENTS = "statements";
	public static final String STATEMENTS_JSON_ELEMENT_TOTAL_COUNT = "total_statements";
	public static final String LIST_INTERACTIVE_SESSIONS_QUERY_PATH = "/sessions";
	public static final String LIST_INTERACTIVE_SESSION_STATEMENTS_QUERY_PATH = "/statements";
    public static final String LIST_BATCHES_QUERY_PATH = "/batches";

	/**
	 * Joined after an entity type and a dot: "pipeline." plus this suffix gives
	 * pipeline.iw.job.impl.class.name, one of the keys loadDefaults fills.
	 */
	public static final String IW_JOB_CLASS_SUFFIX = "iw.job.impl.class.name";

	public static final String LOG4J_CONFIGURATION = "log4j.configuration";

	public static final String LOG_FILE_PATH = "LOG_FILE_PATH";

	public static final String SPARK_JOB_DESCRIPTION_PROPERTY = "spark.job.description";
	public static final String SPARK_JOB_DESCRIPTION_DEFAULT_VALUE = "Spark Job";

	public static final long DEFAULT_HEARTBEAT_INTERVAL = 30000;

	public static final String STATUS_COMPLETED = "completed";

	public static final String STATUS_FAILED = "failed";
	public static final String NATIVE_METADATA_SERVICE_IMPLEMENTATION_CLASS = "io.milerix.metadata.service.impl.NativeMetadataService";
	public static final String REST_METADATA_SERVICE_IMPLEMENTATION_CLASS = "io.milerix.metadata.service.impl.RestMetadataService";
	/**
	 * Used as the fallback value for the native-service flag, so leaving that flag unset selects
	 * the REST implementation class.
	 */
	public static final String DEFAULT_USE_REST_METADATA_SERVICE = "false";
	/**
	 * Equals the REST class, the same one setMetadataServiceImpl picks when the native flag is
	 * absent.
	 */
	public static final String DEFAULT_METADATA_SERVICE_IMPLEMENTATION_CLASS = Constants.REST_METADATA_SERVICE_IMPLEMENTATION_CLASS;

}
