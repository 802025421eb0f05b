/*
 * Plays a remote agent over the web app's websocket and checks that the server drives a car
 * through it. One WebAppServer over a fresh Derby folder serves all tests. connect opens a client
 * at /agent and registers a uuid, and the test then submits a vehicle carrying that uuid, so the
 * race's events reach this agent. TestAgent records every message and answers each listener event
 * with its responseId. On init, time step and checkpoint events it also sets acceleration and
 * steers for the checkpoint's midpoint. The tests cover compressed and plain streams, a user never
 * stored, and the closing of idle connections.
 */
package com.ibm.coderally.web.websockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.coderally.api.internal.AgentUtils;
import com.ibm.coderally.api.internal.MessageBuilder;
import com.ibm.coderally.web.WebAppServer;
import com.ibm.coderally.websockets.binary.AbstractWebSocketCompressedEndpoint;

/** a car driven by a remote agent, played by this test over the web app's websocket. */
class AgentRaceTest {

    /**
     * Started once before and stopped after all tests, so every test shares its store.
     */
    static WebAppServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new WebAppServer(WebAppServer.newDerbyDir("agent"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Answers every event and steers for the middle of the checkpoint ahead. */
    @ClientEndpoint
    public static class TestAgent extends AbstractWebSocketCompressedEndpoint {
        /**
         * Passed to init and to the URL's compressedDataStream, so both ends use the same stream
         * form.
         */
        final boolean compress;
        /**
         * Filled on the websocket thread and read by the test thread, hence a copy-on-write list.
         */
        final List<String> received = new CopyOnWriteArrayList<String>();
        Session session;

        TestAgent(boolean compress) {
            this.compress = compress;
        }

        @OnOpen
        public void open(Session session) {
            this.session = session;
            // init must run before any send, since send writes through the stream it prepares.
            init(session, compress);
        }

        void send(String msg) {
            try {
                getDeflaterStream().writeString(msg);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void receiveCompressedStrings(List<String> messages) {
            for (String message : messages) {
                // Messages are trimmed before recording, so the exact string comparisons in the
                // tests match.
                String msg = message.trim();
                received.add(msg);
                // Other messages, such as race start and end, are only recorded.
                if (!AgentUtils.isCommand(msg, "AGENT-LISTENER-API")) {
                    continue;
                }
                String event = AgentUtils.extractField("event", msg);
                try {
                    JsonNode json = WebAppServer.MAPPER.readTree(AgentUtils.extractField("json", msg));
                    // init carries the car under ourCarData, the other events under ourCar.
                    JsonNode car = event.equals("init") ? json.get("ourCarData") : json.get("ourCar");
                    if (event.equals("init") || event.equals("onTimeStep") || event.equals("onCheckpointUpdated")) {
                        JsonNode cp = car.get("checkpoint");
                        // Midpoint of the checkpoint line, e.g. start (100, 200) and end (140,
                        // 260) give (120, 230).
                        double x = (cp.at("/start/x").asDouble() + cp.at("/end/x").asDouble()) / 2;
                        double y = (cp.at("/start/y").asDouble() + cp.at("/end/y").asDouble()) / 2;
                        send("AGENT-LISTENER-API event:(setAccelerationPercent)  json:({\"percent\":0.8})");
                        send("AGENT-LISTENER-API event:(setTarget)  json:({\"x\":" + x + ",\"y\":" + y + "})");
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                // Each listener event gets this answer with its own event name and responseId,
                // steering or not.
                send(MessageBuilder.newMessage().setName("AGENT-LISTENER-API-RESPONSE").addField("event", event)
                        .addField("responseId", AgentUtils.extractField("responseId", msg)).build());
            }
        }
    }

    static TestAgent connect(boolean compress, String uuid) throws Exception {
        TestAgent agent = new TestAgent(compress);
        ClientManager.createClient().connectToServer(agent,
                URI.create(server.base.replace("http", "ws") + "/agent?compressedDataStream=" + compress));
        agent.send("SET-CONNECTION-AGENT uuid:(" + uuid + ")");
        // Waits up to 100 × 50 ms = 5 s for a first message; if none came, get(0) throws.
        for (int i = 0; i < 100 && agent.received.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("SET-CONNECTION-AGENT-RESPONSE uuid:(" + uuid + ")", agent.received.get(0));
        return agent;
    }

    void agentRace(boolean compress, int userId) throws Exception {
        String uuid = UUID.randomUUID().toString();
        TestAgent agent = connect(compress, uuid);
        // agent_uuid ties the submitted car to the connection registered just above.
        JsonNode answer = server.json("POST", "/SubmitVehicle", "user_id", "" + userId, "track_id", "1", "vehicle_type", "Roadster",
                "accel", "5", "weight", "5", "armor", "5", "traction", "5", "turning", "5", "agent_uuid", uuid,
                "file_name", "MyAgent", "compressedDataStream", "" + compress);
        assertTrue(answer.get("success").asBoolean(), answer.toString());

        // 180000 ms is three minutes, within the test's four-minute timeout.
        JsonNode race = server.finished(answer.at("/race/raceId").asInt(), 180000);
        // The agent's car is the race's only player.
        JsonNode player = race.get("players").get(0);
        assertEquals(userId, player.get("userId").asInt());
        assertTrue(player.get("place").asInt() > 0, race.toString());
        assertTrue(agent.received.contains("RACE-EVENT-START"));
        assertTrue(agent.received.stream().anyMatch(m -> m.startsWith("AGENT-LISTENER-API event:(onTimeStep)")));
        // The end event must be the last message the agent received.
        assertEquals("RACE-EVENT-END", agent.received.get(agent.received.size() - 1));
        agent.session.close();
    }

    @Test
    @Timeout(value = 4, unit = TimeUnit.MINUTES)
    void compressedAgentDrivesItsCar() throws Exception {
        agentRace(true, server.user("agent_true"));
    }

    @Test
    @Timeout(value = 4, unit = TimeUnit.MINUTES)
    void plainAgentOfAnUnstoredUserDrivesItsCar() throws Exception {
        // This id was never created through /GetUser.
        agentRace(false, 987655);
    }

    @Test
    @Timeout(value = 3, unit = TimeUnit.MINUTES)
    void idleConnectionIsClosedAndIdleKeepsItOpen() throws Exception {
        TestAgent idle = connect(true, UUID.randomUUID().toString());
        TestAgent keepAlive = connect(true, UUID.randomUUID().toString());
        // Up to 14 rounds of 6 s, 84 s in all, ending early once the idle session closes; only
        // keepAlive sends IDLE each round.
        for (int i = 0; i < 14 && idle.session.isOpen(); i++) {
            Thread.sleep(6000);
            keepAlive.send("IDLE");
        }
        assertFalse(idle.session.isOpen());
        assertTrue(keepAlive.session.isOpen());
        keepAlive.session.close();
    }
}
