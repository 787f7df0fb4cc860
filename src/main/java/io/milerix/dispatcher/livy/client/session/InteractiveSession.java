/*
 * Interactive variant of Session that adds kind, owner and proxy user. Its builder first lets the
 * base builder read the common fields, then parses the same JSON again for the three extra keys.
 * build copies them onto the instance after the base constructor runs, because Session copies only
 * the common fields.
 */
package io.milerix.dispatcher.livy.client.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.dispatcher.Constants;

import java.io.IOException;

public class InteractiveSession extends Session {

    private String sessionType;
    private String owner;
    private String proxyUser;


    public InteractiveSession(SessionBuilder sessionBuilder) {
        super(sessionBuilder);
    }

    public String getSessionType() {
        return sessionType;
    }

    public String getOwner() {
        return owner;
    }

    public String getProxyUser() {
        return proxyUser;
    }


    public static class InteractiveSessionBuilder extends SessionBuilder {

        private String sessionType;
        private String owner;
        private String proxyUser;



        public InteractiveSessionBuilder setSessionType(String sessionType) {
            this.sessionType = sessionType;
            return this;
        }


        public InteractiveSessionBuilder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        @Override
        public SessionBuilder fromJson(String sessionJson) throws IOException {
            super.fromJson(sessionJson);

            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonRoot = mapper.readTree(sessionJson);

            if(jsonRoot.get(Constants.INTERACTIVE_SESSION_JSON_ELEMENT_OWNER) != null ) {
                this.owner = jsonRoot.get(Constants.INTERACTIVE_SESSION_JSON_ELEMENT_OWNER).asText();
            }

            if(jsonRoot.get(Constants.INTERACTIVE_SESSION_JSON_ELEMENT_PROXY_USER) != null ) {
                this.proxyUser = jsonRoot.get(Constants.INTERACTIVE_SESSION_JSON_ELEMENT_PROXY_USER).asText();
            }

            // The JSON kind element is stored as sessionType.
            if(jsonRoot.get(Constants.INTERACTIVE_SESSION_JSON_ELEMENT_KIND) != null ) {
                this.sessionType = jsonRoot.get(Constants.INTERACTIVE_SESSION_JSON_ELEMENT_KIND).asText();
            }
            return this;
        }

        public InteractiveSessionBuilder setProxyUser(String proxyUser) {
            this.proxyUser = proxyUser;
            return this;
        }

        @Override
        public Session build() {
            // The three extra fields are private to InteractiveSession and are not known to
            // Session's constructor, so they must be assigned here after construction.
            InteractiveSession session = new InteractiveSession(this);
            session.sessionType = sessionType;
            session.owner = owner;
            session.proxyUser = proxyUser;
            return  session;
        }
    }
}
