/*
 * Stores the Livy settings in the inherited Properties bag. The bag is created empty here, so the
 * accessors never find it null.
 */
package io.milerix.dispatcher.job.conf;

import io.milerix.dispatcher.ConfigConstants;

import java.util.Properties;

public class LivyDispatcherJobConf extends DispatcherJobConf {

    private boolean useExistingSession;

    public LivyDispatcherJobConf(){
        this.additionalConfigs = new Properties();
    }
    public String getLivyUrl() {
        return this.additionalConfigs.getProperty("livy.url");
    }

    public void setLivyUrl(String livyUrl) {
        // Properties rejects null values, so a null URL throws NullPointerException.
        this.additionalConfigs.put("livy.url", livyUrl);
    }

   public boolean useExistingSession(){
       // When the key is absent this returns true; any value other than "true", ignoring case,
       // reads as false.
       if(additionalConfigs.getProperty(ConfigConstants.LIVY_USE_EXISTING_SESSION) != null)
           return Boolean.valueOf(additionalConfigs.getProperty(ConfigConstants.LIVY_USE_EXISTING_SESSION));
       return true;
   }

    public void setUseExistingSession(boolean useExistingSession) {
        this.additionalConfigs.setProperty(ConfigConstants.LIVY_USE_EXISTING_SESSION, String.valueOf(useExistingSession));
    }
}
