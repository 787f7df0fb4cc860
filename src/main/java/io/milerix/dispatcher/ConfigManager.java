/*
 * Loads the process-wide configuration into one static Properties object, and serves it back
 * through typed getters. loadDispatcherConfigs reads conf.properties from the IW_HOME conf
 * directory, then the dispatcher properties file, then sets the metadata service class and fills
 * default job class names. Every step writes into the same map, so a later file or computed value
 * overwrites an earlier key. The getters return only what was loaded or set before they are
 * called.
 */
package io.milerix.dispatcher;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigManager.class);
	/**
	 * Static and mutable: every loader and getter reads or writes this single instance, and
	 * nothing clears it between loads.
	 */
	public static Properties configs = new Properties();

    /**
     * The environment variable takes precedence over the system property of the same name; with
     * neither set, an AssertionError is thrown instead of returning null.
     */
    public static String getIWHome() {
        String iwHome = System.getenv(Constants.IW_HOME);
        if (iwHome == null) {
            iwHome = System.getProperty(Constants.IW_HOME);
            if (iwHome == null)
                throw new AssertionError("IW_HOME env variable should point to application home dir. " +
                        "Please set it in /etc/profile and login again.");
        }
        return addSeparatorIfNotExists(iwHome);
    }

    public static String getIWConfHome() {
        // Example: IW_HOME=/opt/app gives /opt/app/ and then /opt/app/conf/.
        return addSeparatorIfNotExists(getIWHome() + Constants.CONF_DIR_NAME);
    }

    public static String getIWConfPath() {
        return getIWConfHome() + Constants.IW_CONF_PROPERTIES_FILE_NAME;
    }
	public static void loadDispatcherConfigs() throws IOException {
		Properties iwConf = getPropertiesFromFile(getIWConfPath());
		configs.putAll(iwConf);
		try{
			// The dispatcher file path may itself come from conf.properties; failures in this
			// block are rethrown as IOException, while a failure reading conf.properties above
			// escapes unwrapped.
			String dispatcherConfFile = configs.getProperty(ConfigConstants.DISPATCHER_CONF_FILE, ConfigManager.getIWConfHome() + Constants.DISPATCHER_DEFAULT_CONF_FILE);
			configs.putAll(getPropertiesFromFile(dispatcherConfFile));
			// Runs after both files are merged so the native flag may come from either file.
			setMetadataServiceImpl();
			loadDefaults();
		}catch (Exception e) {
			LOGGER.error("Error reading dispatcher conf file", e);
			throw new IOException("Error reading dispatcher conf file", e);
		}
		
	}

	public static void loadDefaults() {
		// Fills the job class name for the source and pipeline types only when no file set one;
		// both default to PipelineJob, under keys such as source.iw.job.impl.class.name.
		if (configs.getProperty("source." + Constants.IW_JOB_CLASS_SUFFIX) == null) {
			configs.setProperty("source." + Constants.IW_JOB_CLASS_SUFFIX, "io.milerix.awb.dispatcher.job.impl.PipelineJob");
		}
		if (configs.getProperty("pipeline." + Constants.IW_JOB_CLASS_SUFFIX) == null) {
			configs.setProperty("pipeline." + Constants.IW_JOB_CLASS_SUFFIX, "io.milerix.awb.dispatcher.job.impl.PipelineJob");
		}
	}

	public static void setMetadataServiceImpl() {
        // The fallback is the string "false", so the REST implementation is chosen unless the
        // native flag is set to true.
        if (Boolean.valueOf(configs.getProperty(ConfigConstants.USE_NATIVE_METADATA_SERVICE, Constants.DEFAULT_USE_REST_METADATA_SERVICE))) {
            configs.put(ConfigConstants.METADATA_SERVICE_IMPLEMENTATION_CLASS, Constants.NATIVE_METADATA_SERVICE_IMPLEMENTATION_CLASS);
        } else {
        	configs.put(ConfigConstants.METADATA_SERVICE_IMPLEMENTATION_CLASS, Constants.REST_METADATA_SERVICE_IMPLEMENTATION_CLASS);
        }
    }
	
	public static String getString(String key) {
		return configs.getProperty(key);
	}

	// values loaded from property files are strings, so they are parsed rather than cast
	public static int getInt(String key) {
		// A missing key becomes the string "null", which makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(String.valueOf(configs.get(key)));
	}

	public static int getInt(String key, int defaultValue) {
		// The default is converted through String.valueOf before parsing: a default of 30 becomes
		// "30" and then 30, while a stored non-numeric string throws NumberFormatException.
		return Integer.parseInt(String.valueOf(configs.getOrDefault(key, defaultValue)));
	}

	public static long getLong(String key) {
		return Long.parseLong(String.valueOf(configs.get(key)));
	}

	public static long getLong(String key, long defaultValue) {
		return Long.parseLong(String.valueOf(configs.getOrDefault(key, defaultValue)));
	}

	public static boolean getBoolean(String key) {
		// A missing key yields "null", which parses to false; only a case-insensitive "true" gives
		// true.
		return Boolean.parseBoolean(String.valueOf(configs.get(key)));
	}

	public static Properties getPropertiesFromFile(String path) {
		// A missing or unreadable file ends in a RuntimeException wrapping the IOException,
		// because Throwables.propagate always throws; callers never receive the trailing null.
		try {
			Properties properties = new Properties();
			File file = new File(path);
			FileInputStream inputStream = new FileInputStream(file);
			properties.load(inputStream);
			return properties;
		} catch (IOException e) {
			LOGGER.error("Error reading file {}", path, e);
			Throwables.propagate(e);
		}
		return null;
	}

    public static String addSeparatorIfNotExists(String path) {
        // A null path throws NullPointerException; only a trailing '/' is checked, so "conf"
        // becomes "conf/" while "conf/" is returned unchanged.
        Preconditions.checkNotNull(path,"Path can not be null");
        if (!path.endsWith("/"))
            path += "/";
        return path;
    }
	
}
