package io.milerix.dispatcher.job.conf;

import java.util.Properties;

public class LivyDispatcherJobConf extends DispatcherJobConf {

    private boolean useExistingSession;

    public LivyDispatcherJobConf(){
        this.additionalConfigs = new Properties();
    }
    public String getLivyUrl() {
        return (String) this.additionalConfigs.getProperty("livy.url");
    }

    public void setLivyUrl(String livyUrl) {
        this.additionalConfigs.put("livy.url", livyUrl);
    }

   public boolean useExistingSession(){
       if(additionalConfigs.getProperty("livy_use_existing_session") != null)
           return Boolean.valueOf(additionalConfigs.getProperty("livy_use_existing_session"));
       return true;
   }

    public void setUseExistingSession(boolean useExistingSession) {
        this.additionalConfigs.setProperty("livy_use_existing_session", String.valueOf(useExistingSession));
    }
}
