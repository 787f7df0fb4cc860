/*
 * Batch variant of Session that adds no fields; its builder parses only the common session JSON.
 */
package io.milerix.dispatcher.livy.client.session;

import java.io.IOException;

public class BatchSession extends Session {


    public BatchSession(SessionBuilder builder) {
        super(builder);
    }

    /**
     * build must return a BatchSession so the fields set by fromJson reach the base constructor.
     */
    public static class BathSessionBuilder extends SessionBuilder {

        @Override
        public SessionBuilder fromJson(String json) throws IOException {
            return super.fromJson(json);
        }

        @Override
        public Session build() {
            return new BatchSession(this);
        }
    }
}
