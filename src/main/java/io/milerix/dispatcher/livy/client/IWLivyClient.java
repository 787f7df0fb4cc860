/*
 * Connects to a Livy server, settles on one interactive session when constructed, and then submits
 * jobs into that session. The constructor checks the configuration and gets a session id: either a
 * new one from createSession, or a reused one from getSession. getSession lists the server's
 * sessions, keeps the live ones and picks the one with the most statements. The chosen id is built
 * into the URI of the long-lived httpClient field, which submitJob and close both use. Checked
 * failures leave as unchecked exceptions through Throwables.propagate.
 */
package io.milerix.dispatcher.livy.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.milerix.dispatcher.Constants;
import io.milerix.dispatcher.job.conf.LivyDispatcherJobConf;
import io.milerix.dispatcher.job.handler.JobHandle;
import io.milerix.dispatcher.job.handler.livy.IWLivyJob;
import io.milerix.dispatcher.job.handler.livy.LivyJobHandle;
import io.milerix.dispatcher.livy.client.session.InteractiveSession;
import io.milerix.dispatcher.livy.client.session.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWLivyClient {

    private static Logger LOGGER = LoggerFactory.getLogger(IWLivyClient.class);

    private LivyDispatcherJobConf livyJobConf;
    private HttpClient httpClient;


    public IWLivyClient(LivyDispatcherJobConf livyJobConf)  {

        this.livyJobConf = livyJobConf;
        // The field is assigned first, but validation still runs before any URL is built, so a
        // null conf or null Livy URL fails here with a NullPointerException.
        validateJobConf(livyJobConf);

        try {
            // Pick the session to submit the job in: a new one or an existing one
            int sessionId;
            if(livyJobConf.useExistingSession() == false) {
                LOGGER.info("Creating new session to submit the livy job ");
                sessionId = createSession();
            } else {
                LOGGER.info("Using existing session to submit the livy job ");
                sessionId = getSession();
            }

            LOGGER.info("Submitting job in session id {}", sessionId);
            // The client is bound to the session's own path, for example base URL plus the
            // sessions path plus "/7" for session 7, so later submits go to that session.
            String uri = livyJobConf.getLivyUrl() + Constants.LIST_INTERACTIVE_SESSIONS_QUERY_PATH + '/' + sessionId;
            httpClient = new HttpClient(new URI(uri), new HttpConf(livyJobConf.getAdditionalConfigs()));
        } catch (Exception e) {
            // propagate rethrows unchecked exceptions unchanged and wraps checked ones in
            // RuntimeException, so a failed lookup or a bad URI aborts construction.
            Throwables.propagate(e);
        }
    }


    /**
     * Relies on the session-bound httpClient created in the constructor. propagate always throws,
     * so the trailing null return is only there to satisfy the compiler.
     */
    public JobHandle submitJob(IWLivyJob livyJob) {

        try {
            return new LivyJobHandle(httpClient.submit(livyJob));
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        return null;
    }


    /**
     * Reuses the live session with the highest reported statement total, for example sessions 3
     * (5), 7 (12) and 9 (12) give 7, because only a strictly greater count replaces the candidate.
     * If no session reports a total, the first live session is kept. If no live session exists, a
     * new one is created.
     */
    private int getSession() throws IOException {

        List<Session> activeSessions = getActiveSessions();
        if(activeSessions != null && !activeSessions.isEmpty()) {

            Session candidateSession = activeSessions.get(0);
            int maxStatements = -1;

            for(Session session: activeSessions) {
                int sessionId = session.getId();
                String statementsUrl = livyJobConf.getLivyUrl() + Constants.LIST_INTERACTIVE_SESSIONS_QUERY_PATH + "/" + sessionId + Constants.LIST_INTERACTIVE_SESSION_STATEMENTS_QUERY_PATH;
                // One extra GET per live session, so the cost of this lookup grows with the number
                // of sessions on the server.
                String statementsJson = getResponse(statementsUrl);
                ObjectMapper mapper = new ObjectMapper();
                JsonNode jsonRoot = mapper.readTree(statementsJson);
                if(jsonRoot.get(Constants.STATEMENTS_JSON_ELEMENT_TOTAL_COUNT) != null ) {
                    int totalStatements = jsonRoot.get(Constants.STATEMENTS_JSON_ELEMENT_TOTAL_COUNT).asInt();
                    if(totalStatements > maxStatements) {
                        maxStatements = totalStatements;
                        candidateSession = session;
                    }
                }
            }
            return candidateSession.getId();
        } else {
            return createSession();
        }
    }

    /**
     * Drops sessions whose state is dead, error, killed or shutting down. A state string that
     * State does not know, or a missing state, makes getStatusEnum throw IllegalArgumentException,
     * which aborts the whole lookup.
     */
    private List<Session> getActiveSessions() throws IOException {

        List<Session> sessionList = getSessions();
        List<Session> activeSessions = new ArrayList<>();
        for(Session session: sessionList) {
            Session.State sessionState = Session.State.getStatusEnum(session.getState());
            if(sessionState != Session.State.DEAD && sessionState != Session.State.ERROR
                    && sessionState != Session.State.KILLED && sessionState != Session.State.SHUTTING_DOWN) {
                activeSessions.add(session);
            }
        }
        return activeSessions;
    }

    /**
     * Returns an empty list when the total count is missing or zero, even if a sessions array is
     * present. Each array element is turned back into JSON text and parsed by an
     * InteractiveSession builder.
     */
    private List<Session> getSessions() throws IOException {

        String sessionsJson = getResponse(livyJobConf.getLivyUrl() + Constants.LIST_INTERACTIVE_SESSIONS_QUERY_PATH);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode jsonRoot = mapper.readTree(sessionsJson);
        int totalSessions = 0;
        if(jsonRoot.get(Constants.SESSIONS_JSON_ELEMENT_TOTAL_COUNT) != null ) {
            totalSessions = jsonRoot.get(Constants.SESSIONS_JSON_ELEMENT_TOTAL_COUNT).asInt();
        }

        List<Session> sessionList = new ArrayList<>();
        if(totalSessions != 0 && jsonRoot.get(Constants.SESSIONS_JSON_ELEMENT_SESSIONS) != null) {

            Iterator<JsonNode> iterator = jsonRoot.withArray(Constants.SESSIONS_JSON_ELEMENT_SESSIONS).elements();
            while (iterator.hasNext()) {
                String sessionJson = iterator.next().toString();
                InteractiveSession.InteractiveSessionBuilder sessionBuilder = new InteractiveSession.InteractiveSessionBuilder();
                Session session = sessionBuilder.fromJson(sessionJson).build();
                sessionList.add(session);
            }
        }
        return sessionList;
    }


    private String getResponse(String url) throws IOException {
        return getResponse(url, "GET");
    }

    /**
     * Reads the whole body and appends CRLF after every line, so the result always ends with a
     * line break unless the body is empty. HttpURLConnection throws IOException from
     * getInputStream on an error status, so callers never see an error body.
     */
    private String getResponse(String url, String method) throws IOException {

        BufferedReader br = null;
        StringBuilder buf = new StringBuilder();

        URL urlAddr = new URL(url);
        HttpURLConnection con = (HttpURLConnection) urlAddr.openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Content-Type", "application/json");

        try {
            br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                buf.append(line);
                buf.append("\r\n");
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return buf.toString();
    }

    /**
     * Uses a short-lived client on the base Livy URL only to obtain a new session id, and stops it
     * before returning. The caller then builds its own client for that id.
     */
    public int createSession() {
        try {
            URI livyUri = new URI(livyJobConf.getLivyUrl());
            HttpConf httpConf = new HttpConf(livyJobConf.getAdditionalConfigs());
            HttpClient httpClient = new HttpClient(livyUri, httpConf);
            int sessionId = httpClient.getSessionId();
            httpClient.stop(true);
            return sessionId;
        } catch (URISyntaxException e) {
            // Only URI syntax errors are wrapped here; anything else thrown by the temporary
            // client propagates unchanged.
            throw new RuntimeException(e);
        }
    }


    private void validateJobConf(LivyDispatcherJobConf livyJobConf) {
        Preconditions.checkNotNull(livyJobConf, "Livy conf can not be null.");
        String baseLivyUrl = livyJobConf.getLivyUrl();
        Preconditions.checkNotNull(baseLivyUrl, "Livy url can not be null.");
    }


    /**
     * Stops only the session-bound client; the temporary client from createSession is already
     * stopped.
     */
    public void close() {
        if(httpClient !=  null) {
            httpClient.stop(true);
        }
    }
}
