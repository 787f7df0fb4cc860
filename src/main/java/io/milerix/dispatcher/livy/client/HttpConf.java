package io.milerix.dispatcher.livy.client;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

// the Livy client's configuration; its spark. and livy. entries are the conf of the sessions it creates
public class HttpConf {

    /**
     * Keys keep their full names, prefix included, as sent in the create or connect request.
     */
    private final Map<String, String> sessionConf = new HashMap<>();

    public HttpConf(Properties configs) {
        // A null Properties gives an empty session conf.
        if (configs != null) {
            for (String key : configs.stringPropertyNames()) {
                if (key.startsWith(Constants.SPARK_CONF_PREFIX) || key.startsWith(ConfigConstants.LIVY_CONF_PREFIX)) {
                    sessionConf.put(key, configs.getProperty(key));
                }
            }
        }
    }

    public Map<String, String> getSessionConf() {
        // Returns the live map, so changes made by the caller reach later requests.
        return sessionConf;
    }
}
