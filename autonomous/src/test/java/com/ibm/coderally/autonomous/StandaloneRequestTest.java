/*
 * Starts a JDK HttpServer on a free local port before each test and stops it after. The "/echo"
 * context answers with the request method, the raw query and the body. The "/broken" context
 * answers 500 with no body. GET and POST request objects are checked against both, including how
 * they encode arguments and what they return on failure.
 */
package com.ibm.coderally.autonomous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class StandaloneRequestTest {

    private HttpServer server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A request with no query prints "null" for it, and an empty body leaves a trailing
            // space.
            byte[] answer = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        server.createContext("/broken", ex -> {
            // A length of -1 sends the 500 status with no response body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        // The base URL uses the port the server actually bound, not the 0 it was given.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void getSendsArgumentsInTheQuery() {
        GetRequestStandalone get = new GetRequestStandalone(base + "/echo");
        get.addArgument("user_id", "7");
        get.addArgument("name", "a b&c");
        // Arguments go into the query, form-encoded: the space becomes "+" and "&" becomes "%26".
        // The GET has no body, so the echo ends with a space.
        assertEquals("GET user_id=7&name=a+b%26c ", get.sendRequest());

        // A 500 answer makes sendRequest return null.
        assertNull(new GetRequestStandalone(base + "/broken").sendRequest());
    }

    @Test
    void postSendsArgumentsFormEncoded() {
        PostRequestStandalone post = new PostRequestStandalone(base + "/echo");
        post.addArgument("track_id", "1");
        // An argument with a null value is dropped entirely, leaving no "skipped=" in the body.
        post.addArgument("skipped", null);
        post.addArgument("source", "x=1;");
        // The POST carries its arguments in the body, so the query prints as null; "=" and ";" are
        // percent-encoded.
        assertEquals("POST null track_id=1&source=x%3D1%3B", post.sendRequest());
        assertEquals(200, post.getResponseCode());

        PostRequestStandalone broken = new PostRequestStandalone(base + "/broken");
        broken.addArgument("a", "b");
        assertNull(broken.sendRequest());
        // The status code is kept even when sendRequest returns null.
        assertEquals(500, broken.getResponseCode());

        server.stop(0); // a later call that fails answers null, not the earlier response
        assertNull(post.sendRequest());
        // A connection that fails outright reports -1 as its status code.
        assertEquals(-1, post.getResponseCode());
    }
}
