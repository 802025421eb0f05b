/*
 * Runs a Tyrus server on a free local port with an echo endpoint and connects a client endpoint to
 * it. Both are built on AbstractWebSocketCompressedEndpoint. The test runs once with compression
 * and once without. The client passes its setting to the server as the "compress" query parameter,
 * so both ends use the same mode. The client sends 50 strings with non-ASCII text, and the echoes
 * must come back complete and in sending order.
 */
package com.ibm.coderally.websockets.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.server.Server;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CompressedEndpointTest {

    /** Answers every string with "echo " + the string. */
    @ServerEndpoint("/agent")
    public static class EchoServer extends AbstractWebSocketCompressedEndpoint {
        @OnOpen
        public void open(Session s) {
            // Compression is read from the connection URI's "compress" parameter, so the server
            // uses whatever mode the client asked for.
            init(s, Boolean.parseBoolean(s.getRequestParameterMap().get("compress").get(0)));
        }

        @Override
        protected void receiveCompressedStrings(List<String> messages) {
            try {
                for (String m : messages) {
                    // trim removes surrounding whitespace, so the echo is the same whether or not
                    // the received string still ends with the newline that the compressed path
                    // adds.
                    getDeflaterStream().writeString("echo " + m.trim());
                }
            } catch (IOException e) {
                // The overridden method cannot throw IOException, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @ClientEndpoint
    public static class Client extends AbstractWebSocketCompressedEndpoint {
        final boolean compress;
        /**
         * The queue passes strings from the container thread to the test thread, which blocks on
         * poll.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Client(boolean compress) {
            this.compress = compress;
        }

        @OnOpen
        public void open(Session s) {
            init(s, compress);
        }

        @Override
        protected void receiveCompressedStrings(List<String> messages) {
            for (String m : messages) {
                received.add(m.trim());
            }
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void stringsTravelBothWaysInOrder(boolean compress) throws Exception {
        int port;
        // A free port is found by binding port 0 and closing the socket, then passing the number
        // to Tyrus.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The "/ws" context joined with the "/agent" endpoint path gives the URI the client
        // connects to below.
        Server server = new Server("127.0.0.1", port, "/ws", null, EchoServer.class);
        server.start();
        try {
            Client client = new Client(compress);
            ClientManager.createClient().connectToServer(client,
                    URI.create("ws://127.0.0.1:" + port + "/ws/agent?compress=" + compress));
            List<String> sent = new ArrayList<>();
            for (int i = 0; i < 50; i++) {
                // "Zürich ✓" makes multi-byte UTF-8 cross both the deflate stream and the plain
                // text frames.
                String msg = "AGENT-LISTENER-API event:(onTimeStep)  responseId:(" + i + ")  json:({\"name\":\"Zürich ✓\"})";
                sent.add("echo " + msg);
                client.getDeflaterStream().writeString(msg);
            }
            List<String> got = new ArrayList<>();
            for (int i = 0; i < sent.size(); i++) {
                // Each poll waits up to 10 seconds. A missing echo adds null, which fails the
                // comparison instead of hanging.
                got.add(client.received.poll(10, TimeUnit.SECONDS));
            }
            assertEquals(sent, got);
            client._session.close();
        } finally {
            server.stop();
        }
    }
}
