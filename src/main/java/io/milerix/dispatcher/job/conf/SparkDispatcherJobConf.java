/*
 * Spark job settings: the main class jar path as a field, and the Spark file list stored in a
 * Properties bag that is created empty here.
 */
package io.milerix.dispatcher.job.conf;

import io.milerix.dispatcher.ConfigConstants;

import java.util.List;
import java.util.Properties;

public class SparkDispatcherJobConf extends DispatcherJobConf {

    private String mainClassJarPath;

    public SparkDispatcherJobConf(){
        this.additionalConfigs = new Properties();
    }

    public String getMainClassJarPath() {
        return mainClassJarPath;
    }

    public void setMainClassJarPath(String mainClassJarPath) {
        this.mainClassJarPath = mainClassJarPath;
    }

    public List<String> getSparkFiles(){
        // The bag holds a List, which getProperty would not return; this unchecked cast returns
        // null when the list is unset.
        return (List<String>) additionalConfigs.get(ConfigConstants.SPARK_FILES);
    }

    public void setSparkFiles(List<String> sparkFiles){
        additionalConfigs.put(ConfigConstants.SPARK_FILES, sparkFiles);
    }
}
