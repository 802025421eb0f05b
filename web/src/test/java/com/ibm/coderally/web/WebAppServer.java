/*
 * Runs the web app in an embedded Jetty server for tests and talks to it over HTTP. The
 * constructor sets JVM-wide system properties that point the app's Derby store at the given folder
 * and set a 500 ms race start delay. It then starts the server on an OS-chosen port and records
 * the base URL. Every request goes through send, which builds a form-encoded query or POST body.
 * The text, json, user, enter and finished helpers are layered on send, and close stops the
 * server.
 */
package com.ibm.coderally.web;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The web app as jetty:run serves it (annotations, JSP, websockets), on a free port, over a store
 * in a folder of its own under target/. Races start after half a second.
 */
public class WebAppServer implements AutoCloseable {

    /**
     * Public so that other tests, such as the websocket agent, parse their JSON with the same
     * mapper.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * One client shared by every instance; each send blocks on it until the whole body has
     * arrived.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final Server server;
    public final String base;

    public WebAppServer(File derbyDir) throws Exception {
        // System properties are global to the JVM, so a second server built in the same JVM
        // overwrites this folder for any code that reads the property afterwards.
        System.setProperty("DERBY_DIRECTORY", derbyDir.getAbsolutePath());
        System.setProperty("RACE_START_DELAY_IN_MSECS", "500");
        // Port 0 makes the OS pick a free port; the real port is only known after start and is
        // read when building base.
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/CodeRallyWeb");
        webapp.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(),
                new WebXmlConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration() });
        // Jetty only scans container class path entries matching this pattern for annotations,
        // here the entry ending in target/classes with or without a trailing slash.
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/?");
        // Classes on the test class path win over the web app's own copies, so the server and the
        // tests use the same loaded classes.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/CodeRallyWeb";
    }

    /**
     * The nanoTime suffix makes each call a new folder, so every server starts on an empty store.
     */
    public static File newDerbyDir(String name) {
        return new File("target/test-db/" + name + "-" + System.nanoTime());
    }

    /**
     * params are name, value pairs, e.g. "user_name", "a b" becomes user_name=a+b; names go in
     * unencoded, and an odd count throws on params[i + 1]; any method other than GET is sent as
     * POST.
     */
    public HttpResponse<byte[]> send(String method, String path, String... params) throws IOException, InterruptedException {
        StringJoiner form = new StringJoiner("&");
        for (int i = 0; i < params.length; i += 2) {
            form.add(params[i] + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder();
        if (method.equals("GET")) {
            // With no params no "?" is added, so the path is requested as is.
            request.uri(URI.create(base + path + (params.length > 0 ? "?" + form : "")));
        } else {
            request.uri(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        }
        // The status code is not checked, so an error page comes back as an ordinary body.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public String text(String method, String path, String... params) throws IOException, InterruptedException {
        return new String(send(method, path, params).body(), StandardCharsets.UTF_8);
    }

    public JsonNode json(String method, String path, String... params) throws IOException, InterruptedException {
        return MAPPER.readTree(text(method, path, params));
    }

    /** The user's id, the user made if there is none of that name. */
    public int user(String name) throws Exception {
        // If the reply has no user_id field, get returns null and asInt throws.
        return json("GET", "/GetUser", "user_name", name).get("user_id").asInt();
    }

    /** Enters an intermediate car; answers SubmitVehicle's JSON. */
    public JsonNode enter(int userId, int trackId, String vehicleType) throws Exception {
        // All five attributes are 5; the last four fields are fixed at 0 or 1.
        return json("POST", "/SubmitVehicle", "user_id", "" + userId, "track_id", "" + trackId, "vehicle_type", vehicleType,
                "accel", "5", "weight", "5", "armor", "5", "traction", "5", "turning", "5", "checkpoint", "0", "offtrack", "1",
                "opponent", "1", "racestart", "1");
    }

    /** Waits for the race to be FINISHED, and answers it as /GetRace does. */
    public JsonNode finished(int raceId, long timeoutMsecs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMsecs;
        JsonNode race;
        // Polls every 200 ms; the deadline is only checked after a poll that was not FINISHED, so
        // a race that finishes late is still returned, and a timeout reports the last state seen.
        while (!(race = json("GET", "/GetRace", "race_id", "" + raceId).get("race")).get("status").asText().equals("FINISHED")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("race " + raceId + " not finished: " + race);
            }
            Thread.sleep(200);
        }
        return race;
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
