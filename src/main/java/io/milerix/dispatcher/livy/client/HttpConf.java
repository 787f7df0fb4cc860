package io.milerix.dispatcher.livy.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

// the Livy client's configuration; its spark. and livy. entries are the conf of the sessions it creates
public class HttpConf {

    private final Map<String, String> sessionConf = new HashMap<>();

    public HttpConf(Properties configs) {
        if (configs != null) {
            for (String key : configs.stringPropertyNames()) {
                if (key.startsWith("spark.") || key.startsWith("livy.")) {
                    sessionConf.put(key, configs.getProperty(key));
                }
            }
        }
    }

    public Map<String, String> getSessionConf() {
        return sessionConf;
    }
}
