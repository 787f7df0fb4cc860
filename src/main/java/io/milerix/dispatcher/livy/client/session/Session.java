/*
 * Plain data holder for a Livy session, filled in through a builder from JSON or through setters.
 * State converts the server's lowercase state strings into constants. Subclasses extend the
 * builder, call super.fromJson, and return their own type from build.
 */
package io.milerix.dispatcher.livy.client.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.dispatcher.Constants;

import java.io.IOException;

public class Session {

    public enum  State {

        STARTING("starting"), IDLE("idle"), ERROR("error"), DEAD("dead"), RUNNING("running"), SUCCESS("success"), BUSY("busy"), NOT_STARTED("not_started"),
        SHUTTING_DOWN("shutting_down"), KILLED("killed"), RECOVERING("recovering");


        private String status;

        State(String status) {
            this.status = status;
        }

        /**
         * Matching is exact and case-sensitive; an unknown or null status throws instead of
         * returning null, so every caller must expect the exception.
         */
        public static State getStatusEnum(String status) {
            for(State statusEnum: values()) {
                if(statusEnum.status.equals(status)) {
                    return statusEnum;
                }
            }
            throw new IllegalArgumentException("Unknown session status : " + status);
        }
    }

    private int sessionId;
    private String state;
    private String appId;
    private String appInfo;
    private String log;


    /**
     * Copies the builder's values once. Changing the builder later does not change a session that
     * was already built.
     */
    protected Session(SessionBuilder builder) {
        this.sessionId = builder.sessionId;
        this.appId = builder.appId;
        this.appInfo = builder.appInfo;
        this.log = builder.log;
        this.state = builder.state;
    }


    public int getId() {
        return sessionId;
    }


    public String getState() {
        return state;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public String getLog() {
        return log;
    }


    public static abstract class SessionBuilder {

        /**
         * sessionId defaults to 0 when neither the JSON nor setId supplies one.
         */
        protected int sessionId;
        protected String state;
        protected String appId;
        protected String appInfo;
        protected String log;

        /**
         * Overwrites only the fields whose keys appear in the JSON, so values set before the call
         * survive when a key is absent. asInt gives 0 for a non-numeric id, and asText turns a
         * nested object such as appInfo into its text value, which is empty for objects.
         */
        public SessionBuilder fromJson(String sessionJson) throws IOException {

            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonRoot = mapper.readTree(sessionJson);

            if(jsonRoot.get(Constants.SESSION_JSON_ELEMENT_ID) != null ) {
                this.sessionId = jsonRoot.get(Constants.SESSION_JSON_ELEMENT_ID).asInt();
            }
            if(jsonRoot.get(Constants.SESSION_JSON_ELEMENT_APP_ID) != null ) {
                this.appId = jsonRoot.get(Constants.SESSION_JSON_ELEMENT_APP_ID).asText();
            }
            if(jsonRoot.get(Constants.SESSION_JSON_ELEMENT_APP_INFO) != null ) {
                this.appInfo = jsonRoot.get(Constants.SESSION_JSON_ELEMENT_APP_INFO).asText();
            }
            if(jsonRoot.get(Constants.SESSION_JSON_ELEMENT_APP_LOG) != null ) {
                this.log = jsonRoot.get(Constants.SESSION_JSON_ELEMENT_APP_LOG).asText();
            }
            if(jsonRoot.get(Constants.SESSION_JSON_ELEMENT_STATE) != null ) {
                this.state = jsonRoot.get(Constants.SESSION_JSON_ELEMENT_STATE).asText();
            }
            return this;
        }

        public SessionBuilder setId(int sessionId) {
            this.sessionId = sessionId;
            return this;
        }


        public SessionBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }


        public SessionBuilder setAppInfo(String appInfo) {
            this.appInfo = appInfo;
            return this;
        }


        public SessionBuilder setLog(String log) {
            this.log = log;
            return this;
        }

        public SessionBuilder setState(String state) {
            this.state = state;
            return this;
        }

        /**
         * Each subclass returns its own Session type, so callers pick the concrete type by
         * choosing the builder.
         */
        public abstract Session build();
    }
}
