/*
 * Sends each metadata call as a single HTTP request through request, with a new connection each
 * time. The body, when there is one, is written as JSON, and the answer is parsed into the given
 * type. Any non-2xx answer becomes an IllegalStateException, and I/O or parse failures become an
 * UncheckedIOException.
 */
package io.milerix.metadata.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.metadata.impl.dto.job.JobEntity;
import io.milerix.metadata.impl.dto.job_summary.JobSummary;
import io.milerix.metadata.service.MetadataService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

// the product's metadata service over HTTP: GET and PUT /jobs/<id>, POST /job_summaries
public class RestMetadataService implements MetadataService {

    /**
     * A plain mapper fails on unknown properties by default, so an answer field that JobEntity or
     * JobSummary lacks throws.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String serviceUrl;

    public RestMetadataService(Properties configs) {
        // The base URL is required up front and has paths appended as they are, so it should not
        // end with a slash.
        this.serviceUrl = Preconditions.checkNotNull(configs.getProperty(ConfigConstants.METADATA_SERVICE_URL),
                "Metadata service url can not be null.");
    }

    @Override
    public JobEntity getOne(String id) {
        // The id is put into the path without URL encoding.
        return request("GET", "/jobs/" + id, null, JobEntity.class);
    }

    @Override
    public void update(JobEntity job) {
        // The answer is parsed and dropped, but it must still be a JSON body; an empty answer
        // fails parsing even with a 2xx code.
        request("PUT", "/jobs/" + job.getId(), job, JobEntity.class);
    }

    @Override
    public void save(JobSummary jobSummary) {
        request("POST", "/job_summaries", jobSummary, JobSummary.class);
    }

    private <T> T request(String method, String path, Object body, Class<T> answerType) {
        String url = serviceUrl + path;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                con.setDoOutput(true);
                MAPPER.writeValue(con.getOutputStream(), body);
            }
            int code = con.getResponseCode();
            // Integer division keeps 200 to 299; for example, 404 / 100 = 4 is treated as an
            // error.
            if (code / 100 != 2) {
                // getErrorStream can be null when the answer has no body, so an empty text is
                // shown then.
                InputStream error = con.getErrorStream();
                throw new IllegalStateException(String.format("Metadata service answered %d to %s %s : %s", code, method, url,
                        error == null ? "" : new String(error.readAllBytes())));
            }
            return MAPPER.readValue(con.getInputStream(), answerType);
        } catch (IOException e) {
            // Covers connection, write and parse failures alike.
            throw new UncheckedIOException("Failed to call metadata service : " + method + " " + url, e);
        }
    }
}
