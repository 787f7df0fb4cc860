/*
 * Base job configuration that carries a Properties bag of extra settings for subclasses.
 */
package io.milerix.dispatcher.job.conf;

import java.util.Properties;

public class DispatcherJobConf {

    protected Properties additionalConfigs;


    public Properties getAdditionalConfigs() {
        return additionalConfigs;
    }

    public void setAdditionalConfigs(Properties additionalConfigs) {
        // Later calls merge into the existing bag, and new keys win; the first call keeps the
        // caller's own object.
        if(this.additionalConfigs != null){
            this.additionalConfigs.putAll(additionalConfigs);
        }else {
            this.additionalConfigs = additionalConfigs;
        }

    }
}
