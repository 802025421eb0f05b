/*
 * Tests how Jackson maps the autonomous-agent JSON types. A nested request built through setters
 * is written, read back and written again. Both texts must match, nested values must survive, and
 * fields never set must not appear. Pings and responses are checked the same way.
 */
package com.ibm.coderally.autonomous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

class AutonomousJsonTest {

    /**
     * A default ObjectMapper writes null fields, so leaving unset fields out must come from the
     * JSON classes themselves.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void agentInfoRoundTrips() throws Exception {
        VehicleInfoJson vehicle = new VehicleInfoJson();
        vehicle.setVehicleType("Car2");
        vehicle.setAccel(5);
        vehicle.setTurning(3);
        AutonomousParamsJson.ClientToAgentJsonInner race = new AutonomousParamsJson.ClientToAgentJsonInner();
        race.setTrack("Circuit");
        race.setVehicle("Car2");
        AutonomousParamsJson params = new AutonomousParamsJson();
        params.setSupportedRaces(Arrays.asList(race));
        AutonomousInfoJson info = new AutonomousInfoJson();
        info.setAutonomousUUID("uuid-1");
        info.setVehicle(vehicle);
        info.setParams(params);
        ClientToAutoAgentRequestJson request = new ClientToAutoAgentRequestJson();
        request.setCommand(ClientToAutoAgentRequestJson.COMMAND_NEW_AUTO_AGENT_INFO);
        request.setAutonomousInfo(info);

        // lastRaceSeen and maxRaces are never set in the request built above, so neither name may
        // appear in the text.
        String json = mapper.writeValueAsString(request);
        assertFalse(json.contains("lastRaceSeen"));
        assertFalse(json.contains("maxRaces"));
        ClientToAutoAgentRequestJson back = mapper.readValue(json, ClientToAutoAgentRequestJson.class);
        // Writing the parsed object must give the same text as before, so reading keeps every
        // field that was written, in the same order.
        assertEquals(json, mapper.writeValueAsString(back));
        assertEquals("Circuit", back.getAutonomousInfo().getParams().getSupportedRaces().get(0).getTrack());
        assertEquals(3, back.getAutonomousInfo().getVehicle().getTurning());
    }

    @Test
    void messagesLeaveOutUnsetFields() throws Exception {
        ALMessageJson ping = new ALMessageJson(ALMessageJson.PING_RESPONSE);
        ping.setResult(true);
        // Only the type passed to the constructor and the result set here are written, in that
        // order.
        assertEquals("{\"type\":\"PING_RESPONSE\",\"result\":true}", mapper.writeValueAsString(ping));

        // A response with only newRaces must write back unchanged, so reading adds no default
        // fields.
        ClientToAutoAgentResponseJson response = mapper.readValue(
                "{\"newRaces\":[{\"raceId\":12,\"serverUrl\":\"http://localhost:8080\"}]}", ClientToAutoAgentResponseJson.class);
        assertEquals(12, response.getNewRaces().get(0).getRaceId());
        assertEquals("{\"newRaces\":[{\"raceId\":12,\"serverUrl\":\"http://localhost:8080\"}]}", mapper.writeValueAsString(response));
    }
}
