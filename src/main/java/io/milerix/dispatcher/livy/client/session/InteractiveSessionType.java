/*
 * Maps each interactive session kind to its lowercase Livy name, in both directions.
 */
package io.milerix.dispatcher.livy.client.session;

public enum  InteractiveSessionType {

    SPARK("spark"), PYSPARK("pyspark"), SPARKR("sparkr");

    private String sessionType;

    InteractiveSessionType(String sessionType) {
        this.sessionType = sessionType;
    }


    @Override
    public String toString() {
        return this.sessionType;
    }

    /**
     * Matches the lowercase names exactly and returns null when nothing matches, including for
     * null input, for example "PySpark".
     */
    public static InteractiveSessionType getSessionFrom(String sessionType) {
        for(InteractiveSessionType sessionTypeEnum: values()) {
            if(sessionTypeEnum.sessionType.equals(sessionType)) {
                return sessionTypeEnum;
            }
        }
        return null;
    }
}
