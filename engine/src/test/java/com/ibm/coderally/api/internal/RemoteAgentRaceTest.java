/*
 * Runs whole races on the CIRCUIT track with one car tied through AgentCentral to an in-process
 * agent, beside a locally built Coupe. It then checks the messages the agent saw, the init header
 * it got, the full-data reply and the race results. TestAgent gets each message written to the
 * agent and sends its replies and steering requests back through Agent.onMessageFromAgent inside
 * that same call. The second test connects no agent under the car's UUID and expects the race to
 * end by timeout with the car unplaced.
 */
package com.ibm.coderally.api.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.CarFactoryRemoteAI;
import com.ibm.coderally.entity.cars.RaceCarRemoteAI;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.geo.Point;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

/** A race with a car driven by a remote agent, the agent played by this test. */
class RemoteAgentRaceTest {

    /**
     * One shared parser for the JSON carried in message fields.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Answers every event and steers for the middle of the checkpoint ahead; answers on the race thread. */
    static class TestAgent implements MessageToAgentListener {
        /**
         * Holds every message written to the agent, in order. A copy-on-write list lets the test
         * read it safely from another thread after the race appends to it.
         */
        final List<String> received = new CopyOnWriteArrayList<String>();
        Agent agent;
        /**
         * The init payload, kept for the header assertions.
         */
        JsonNode header;
        /**
         * The json of the GET-RACE-FULL-DATA response, compared with the header after the race.
         */
        JsonNode fullData;

        @Override
        public void onWroteMessageToAgent(String msg) {
            received.add(msg);
            try {
                // The full-data response is not an AGENT-LISTENER-API message, so it must be
                // captured before the early return below would drop it.
                if (AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_GET_RACE_FULL_DATA_RESPONSE)) {
                    fullData = MAPPER.readTree(AgentUtils.extractField("json", msg));
                }
                if (!AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_AGENT_LISTENER_API)) {
                    return;
                }
                String event = AgentUtils.extractField("event", msg);
                JsonNode json = MAPPER.readTree(AgentUtils.extractField("json", msg));
                // init carries our car under ourCarData, while timestep and checkpoint events
                // carry it under ourCar.
                if (event.equals("init")) {
                    header = json;
                    steer(json.get("ourCarData"));
                } else if (event.equals("onRaceStart")) {
                    // Asking for full data inside onRaceStart makes the response arrive back
                    // through this method, where the check above stores it.
                    agent.onMessageFromAgent("GET-RACE-FULL-DATA");
                } else if (event.equals("onTimeStep") || event.equals("onCheckpointUpdated")) {
                    steer(json.get("ourCar"));
                }
                // Every AGENT-LISTENER-API event, handled or not, is answered with its own event
                // name and responseId. That reply is what the race's wait for the event matches
                // on.
                agent.onMessageFromAgent(MessageBuilder.newMessage().setName("AGENT-LISTENER-API-RESPONSE")
                        .addField("event", event).addField("responseId", AgentUtils.extractField("responseId", msg)).build());
            } catch (Exception e) {
                // Parse failures are rethrown unchecked, because the listener method declares no
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }

        /**
         * Aims at the midpoint of the current checkpoint line. For a start of (100, 40) and an end
         * of (140, 60), the target is (120.0, 50.0). Acceleration is set before the target on
         * every call.
         */
        private void steer(JsonNode ourCar) {
            JsonNode cp = ourCar.get("checkpoint");
            double x = (cp.get("start").get("x").asDouble() + cp.get("end").get("x").asDouble()) / 2;
            double y = (cp.get("start").get("y").asDouble() + cp.get("end").get("y").asDouble()) / 2;
            agent.onMessageFromAgent("AGENT-LISTENER-API event:(setAccelerationPercent)  json:({\"percent\":0.8})");
            agent.onMessageFromAgent("AGENT-LISTENER-API event:(setTarget)  json:({\"x\":" + x + ",\"y\":" + y + "})");
        }

        @Override
        public String getDebugId() {
            return "test-agent";
        }
    }

    /**
     * Builds vehicle 0 of the track with fixed attributes and links it to the given UUID. Whether
     * an agent is connected under that UUID decides who answers its events.
     */
    private static RaceCarRemoteAI remoteCar(Track track, String uuid) {
        RaceCarRemoteAI car = new CarFactoryRemoteAI(new LocalFileSystem(), track.getScale())
                .getCarByID(track.getVehicleNames(), 0, new JsonCarAttributes("Sedan", 5, 5, 5, 5, 5));
        car.setAgentUUID(uuid);
        car.setListener(new CarListenerRemoteAI(1));
        return car;
    }

    @Test
    @Timeout(value = 5, unit = TimeUnit.MINUTES)
    void agentDrivesItsCarThroughTheRace() {
        Track track = Tracks.CIRCUIT;
        String uuid = UUID.randomUUID().toString();
        TestAgent testAgent = new TestAgent();
        // The agent is connected under the UUID before the car is built and raced, so it can
        // receive the very first message.
        testAgent.agent = AgentCentral.getInstance().connectAgent(uuid, testAgent);
        CodeRallyOptions options = new CodeRallyOptions();
        // Three minutes of race time fits inside the five-minute test timeout.
        options.setMaxRaceTimeInNanos(TimeUnit.NANOSECONDS.convert(3, TimeUnit.MINUTES));
        Race race = new Race(new LocalFileSystem(), track, 1, options);
        RaceCarRemoteAI car = remoteCar(track, uuid);
        race.setupObstacles(0);
        // The remote car is passed first; the header checks below expect it at pole position 0.
        race.runRace(car, new CarFactory(new LocalFileSystem(), track.getScale()).getCar("Coupe"));

        assertEquals(Race.RaceEndType.NORMAL, race.getStatusRaceEndType());
        assertTrue(car.getPlace() > 0);
        assertTrue(race.getRaceTime(car) > 0);

        List<String> received = testAgent.received;
        assertEquals("RACE-EVENT-START", received.get(0));
        // init is the first listener event and carries responseId 0.
        assertTrue(received.get(1).startsWith("AGENT-LISTENER-API event:(init)  responseId:(0)  json:({"));
        assertEquals("RACE-EVENT-END", received.get(received.size() - 1));
        // RACE-EVENT-END must appear exactly once, and the check above puts it last.
        assertEquals(1, received.stream().filter(m -> m.startsWith("RACE-EVENT-END")).count());
        assertTrue(received.stream().anyMatch(m -> m.contains("event:(onTimeStep)")));
        assertTrue(received.stream().anyMatch(m -> m.contains("event:(onCheckpointUpdated)")));

        JsonNode header = testAgent.header;
        assertEquals(track.getName(), header.at("/track/name").asText());
        assertEquals(track.getCheckpoints().size(), header.at("/track/trackData/checkpoints").size());
        // initialCarData lists both cars, the remote one and the Coupe.
        assertEquals(2, header.get("initialCarData").size());
        assertEquals(track.getPolePositions().get(0).getPosition().getX(), header.at("/ourCarData/position/x").asDouble(), 1e-6);
        assertEquals(track.getPolePositions().get(0).getPosition().getY(), header.at("/ourCarData/position/y").asDouble(), 1e-6);

        // GET-RACE-FULL-DATA, asked on onRaceStart, is answered with the full header
        assertNotNull(testAgent.fullData);
        assertEquals(header.get("track"), testAgent.fullData.get("track"));
        assertEquals(header.get("initialCarData"), testAgent.fullData.get("initialCarData"));

        // after the race the agent's requests no longer reach the old car
        assertEquals(Agent.RaceStatus.RACE_FINISHED, testAgent.agent.getRaceStatus());
        Point target = car.getTarget();
        testAgent.agent.onMessageFromAgent("AGENT-LISTENER-API event:(setTarget)  json:({\"x\":1,\"y\":2})");
        assertEquals(target, car.getTarget());
        // This second check rules out the case where the old target happened to equal the
        // requested point.
        assertNotEquals(new Point(1, 2), car.getTarget());
    }

    @Test
    @Timeout(value = 2, unit = TimeUnit.MINUTES)
    void raceWithAnAgentThatNeverConnectsTimesOut() {
        Track track = Tracks.CIRCUIT;
        CodeRallyOptions options = new CodeRallyOptions();
        // The fresh UUID has no connected agent, so the two-second cap is what ends the race.
        options.setMaxRaceTimeInNanos(TimeUnit.NANOSECONDS.convert(2, TimeUnit.SECONDS));
        Race race = new Race(new LocalFileSystem(), track, 1, options);
        RaceCarRemoteAI car = remoteCar(track, UUID.randomUUID().toString());
        race.setupObstacles(0);
        race.runRace(car, new CarFactory(new LocalFileSystem(), track.getScale()).getCar("Coupe"));

        assertEquals(Race.RaceEndType.TIMEOUT, race.getStatusRaceEndType());
        // The unconnected car is expected to get no place (-1) and never to have been given a
        // target.
        assertEquals(-1, car.getPlace());
        assertNull(car.getTarget());
    }
}
