package io.milerix.dispatcher.job.conf;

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
        return (List<String>) additionalConfigs.get("spark.files");
    }

    public void setSparkFiles(List<String> sparkFiles){
        additionalConfigs.put("spark.files", sparkFiles);
    }
}
