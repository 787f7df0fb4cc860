package io.milerix.metadata.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.milerix.dispatcher.TestHome;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.stubs.MetadataServerStub;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestMetadataServiceTest {

    @TempDir
    Path dir;

    @Test
    void defaultServiceRunsAJobFromTheMetadataServer() throws Exception {
        HttpServer server = MetadataServerStub.start(0);
        try {
            TestHome home = new TestHome(dir);
            // Removing this flag and giving a URL lets the conf pick the default, REST-backed
            // service.
            home.conf.remove("use_native_metadata_service");
            home.conf.setProperty("metadata_service_url", "http://localhost:" + server.getAddress().getPort());
            HttpURLConnection add = (HttpURLConnection) new URL(home.conf.getProperty("metadata_service_url") + "/jobs").openConnection();
            add.setRequestMethod("POST");
            add.setDoOutput(true);
            add.getOutputStream().write(("{\"id\": \"rest-1\", \"name\": \"orders\", \"entityType\": \"pipeline\", "
                    + "\"entityId\": \"e1\", \"jobType\": \"native\", \"owner\": \"admin\"}").getBytes(StandardCharsets.UTF_8));
            assertEquals(200, add.getResponseCode());

            // The time is taken before the run, so a lastUpdatedAt at or after it shows the run
            // itself wrote the update.
            long start = System.currentTimeMillis();
            assertTrue(home.run("rest-1").contains("Pipeline driver: job rest-1 counted 10 rows"));
            // A fresh service reads the record back from the server, not from anything the run
            // kept in memory.
            JobEntity job = new RestMetadataService(home.conf).getOne("rest-1");
            assertEquals("completed orders admin", String.join(" ", job.getStatus(), job.getName(), job.getOwner()));
            assertTrue(job.getLastUpdatedAt().getTime() >= start);

            String message = assertThrows(IllegalStateException.class, () -> home.run("nope")).getMessage();
            assertTrue(message.startsWith("Metadata service answered 404 to GET " + home.conf.getProperty("metadata_service_url") + "/jobs/nope"), message);
        } finally {
            server.stop(0);
        }
    }
}
