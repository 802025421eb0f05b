/*
 * Runs whole races through one server's HTTP services on a fresh Derby store. Cars are entered
 * through the servlet, its JAX-RS twin and the standalone request helpers, and each race is
 * awaited with finished. The tests then check stored results, recordings in each client format,
 * and log entries. Two tests change state the others share: one resets a static field of
 * GetActiveRaceData, and one sets the start delay through a system property.
 */
package com.ibm.coderally.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.coderally.autonomous.GetRequestStandalone;
import com.ibm.coderally.autonomous.PostRequestStandalone;
import com.ibm.coderally.web.db.shared.LogEntryDb;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.service.GetActiveRaceData;

/** Intermediate cars entered over HTTP, raced in the server JVM, stored and replayed. */
class RaceFlowTest {

    static WebAppServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new WebAppServer(WebAppServer.newDerbyDir("races"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static List<LogEntryDb> logEntries() {
        // Opens a connection for each call and closes it in finally after the list is read.
        UbiDBConnection conn = UbiDBFactory.getInstance().getConnection();
        try {
            return conn.getAllLogEntries();
        } finally {
            conn.close();
        }
    }

    static byte[] gunzip(byte[] data) throws Exception {
        // Inflates a whole gzip body into memory.
        return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
    }

    @Test
    void carsOnOneTrackRaceTogetherWithAiFillersAndAreStored() throws Exception {
        int ann = server.user("ann");
        int ben = server.user("ben");
        // The first car opens a PENDING race on track 1.
        JsonNode first = server.enter(ann, 1, "Coupe");
        assertTrue(first.get("success").asBoolean(), first.toString());
        int raceId = first.at("/race/raceId").asInt();
        assertEquals("PENDING", first.at("/race/status").asText());
        // the JAX-RS twin enters the second car in the same race
        JsonNode second = server.json("POST", "/jaxrs/v1/SubmitVehicle", "user_id", "" + ben, "track_id", "1", "vehicle_type",
                "Sedan", "accel", "7", "weight", "3", "armor", "5", "traction", "5", "turning", "5", "checkpoint", "2",
                "offtrack", "0", "opponent", "2", "racestart", "0");
        // A car entered on the same track before the start joins the same race.
        assertEquals(raceId, second.at("/race/raceId").asInt(), second.toString());

        JsonNode race = server.finished(raceId, 120000);
        JsonNode players = race.get("players");
        // The two entered cars plus AI fillers make four players. Players 0 and 1 are ann and
        // ben's Sedan in entry order, and a filler has vehicle id -1.
        assertEquals(4, players.size(), race.toString());
        assertEquals("ann", players.get(0).get("userName").asText());
        assertEquals("Sedan", players.get(1).at("/vehicle/name").asText());
        assertEquals(-1, players.get(2).at("/vehicle/vehicleId").asInt());
        Set<Integer> places = new HashSet<Integer>();
        for (JsonNode p : players) {
            places.add(p.get("place").asInt());
            assertTrue(p.get("raceTime").asInt() > 0, race.toString());
        }
        // Each place from 1 to 4 is given exactly once, and each car has a positive time.
        assertEquals(Set.of(1, 2, 3, 4), places);
        // Ben's race list starts with this race.
        assertEquals(raceId, server.json("GET", "/GetRace", "user_id", "" + ben).at("/races/0/raceId").asInt());
        // Once the race is finished, both active-race services answer only success.
        assertEquals("{\"success\":true}", server.text("GET", "/GetActiveRaceData"));
        assertEquals("{\"success\":true}", server.text("GET", "/GetActiveTrack"));

        // the recording, as plain JSON, then for the clients of each version
        JsonNode recording = WebAppServer.MAPPER.readTree(server.send("GET", "/GetVideoData", "race_id", "" + raceId).body());
        assertTrue(recording.get("frames").size() > 10);
        assertTrue(recording.has("engineFrameTimeInMsecs"));
        byte[] stored = server.send("GET", "/GetVideo", "race_id", "" + raceId, "video_version", "1.5").body();
        // The 1.5 download is the gzipped form of the plain recording.
        assertEquals(recording, WebAppServer.MAPPER.readTree(gunzip(stored)));
        JsonNode oldest = WebAppServer.MAPPER.readTree(gunzip(server.send("GET", "/GetVideo", "race_id", "" + raceId).body()));
        // Without a version the answer keeps only four fields, with the same frames.
        assertEquals(Set.of("objs", "frames", "scale", "checkpoints"), fieldNames(oldest));
        assertEquals(recording.get("frames"), oldest.get("frames"));
        String v12 = new String(gunzip(server.send("GET", "/GetVideo", "race_id", "" + raceId, "video_version", "1.2").body()));
        assertTrue(new String(gunzip(stored)).contains("\"damage\""));
        // Version 1.2 drops the damage fields but keeps the checkpoints.
        assertFalse(v12.contains("\"damage\""));
        assertEquals(recording.get("checkpoints"), WebAppServer.MAPPER.readTree(v12).get("checkpoints"));
        // An unknown race answers 204 with no body.
        assertEquals(204, server.send("GET", "/GetVideo", "race_id", "99999").statusCode());

        // entered, then completed: one log entry each for both cars
        long entered = logEntries().stream().filter(e -> e.getType() == 1 && e.getText().startsWith("Race Entered - raceId: " + raceId + " ")).count();
        long completed = logEntries().stream().filter(e -> e.getType() == 3 && e.getText().startsWith("Race Completed - raceId: " + raceId + " ")).count();
        assertEquals(2, entered);
        assertEquals(2, completed);
    }

    @Test
    void aCarOfAnUnstoredUserRacesAndActiveRaceDataAnswersBeforeAnyRace() throws Exception {
        // as on a fresh start
        GetActiveRaceData.runningCars = null;
        assertEquals("{\"success\":true}", server.text("GET", "/GetActiveRaceData"));
        // The user id 987654 was never created through GetUser, yet the car is accepted and raced.
        JsonNode answer = server.enter(987654, 1, "Roadster");
        assertTrue(answer.get("success").asBoolean(), answer.toString());
        assertTrue(server.finished(answer.at("/race/raceId").asInt(), 120000).at("/players/0/place").asInt() > 0);
    }

    static Set<String> fieldNames(JsonNode node) {
        Set<String> names = new HashSet<String>();
        node.fieldNames().forEachRemaining(names::add);
        return names;
    }

    @Test
    void aStoredVehicleIsUpdated() throws Exception {
        int cat = server.user("cat");
        int raceId = server.enter(cat, 2, "Coupe").at("/race/raceId").asInt();
        int vehicleId = server.finished(raceId, 120000).at("/players/0/vehicle/vehicleId").asInt();
        // Passing vehicle_id makes the entry reuse the stored vehicle, which keeps its id and
        // changes its type to Pickup.
        JsonNode again = server.json("POST", "/SubmitVehicle", "vehicle_id", "" + vehicleId, "user_id", "" + cat, "track_id", "2",
                "vehicle_type", "Pickup", "accel", "5", "weight", "5", "armor", "5", "traction", "5", "turning", "5",
                "checkpoint", "0", "offtrack", "1", "opponent", "1", "racestart", "1");
        assertTrue(again.get("success").asBoolean(), again.toString());
        JsonNode player = server.finished(again.at("/race/raceId").asInt(), 120000).get("players").get(0);
        assertEquals(vehicleId, player.at("/vehicle/vehicleId").asInt());
        assertEquals("Pickup", player.at("/vehicle/name").asText());
    }

    @Test
    void queueTakesCarsUntilTheRaceStartsOrIsFull() throws Exception {
        // A longer start delay leaves time to enter six cars before the race starts.
        System.setProperty("RACE_START_DELAY_IN_MSECS", "4000");
        try {
            int raceId = -1;
            for (int i = 0; i < 6; i++) {
                JsonNode answer = server.enter(server.user("full" + i), 2, "Roadster");
                assertTrue(answer.get("success").asBoolean());
                // Each answer must name the same race as the first.
                assertTrue(raceId == -1 || raceId == answer.at("/race/raceId").asInt());
                raceId = answer.at("/race/raceId").asInt();
            }
            // six starting places on the track
            assertFalse(server.enter(server.user("full6"), 2, "Roadster").get("success").asBoolean());
            JsonNode race = server.finished(raceId, 120000);
            assertEquals(6, race.get("players").size());
            // one runner: each car's completion is logged once
            int id = raceId;
            assertEquals(6, logEntries().stream().filter(e -> e.getText().startsWith("Race Completed - raceId: " + id + " ")).count());
            // the next car starts a new race
            assertNotEquals(raceId, server.enter(server.user("full6"), 2, "Roadster").at("/race/raceId").asInt());
        } finally {
            // Runs even when an assertion fails, so later tests do not wait 4000 ms for their
            // races.
            System.setProperty("RACE_START_DELAY_IN_MSECS", "500");
        }
    }

    /** the agent's HTTP helpers against the server. */
    @Test
    void standaloneRequestHelpersTalkToTheServer() throws Exception {
        // Gets eve's id through the GET helper, then enters her car through the POST helper with
        // the form pairs.
        GetRequestStandalone get = new GetRequestStandalone(server.base + "/GetUser");
        get.addArgument("user_name", "eve");
        int eve = WebAppServer.MAPPER.readTree(get.sendRequest()).get("user_id").asInt();

        PostRequestStandalone post = new PostRequestStandalone(server.base + "/SubmitVehicle");
        String[] form = { "user_id", "" + eve, "track_id", "1", "vehicle_type", "Coupe", "accel", "5", "weight", "5", "armor", "5",
                "traction", "5", "turning", "5", "checkpoint", "1", "offtrack", "2", "opponent", "3", "racestart", "2" };
        for (int i = 0; i < form.length; i += 2) {
            post.addArgument(form[i], form[i + 1]);
        }
        JsonNode answer = WebAppServer.MAPPER.readTree(post.sendRequest());
        // The POST helper keeps the HTTP status of the last request.
        assertEquals(200, post.getResponseCode());
        assertEquals("eve", answer.at("/race/players/0/userName").asText(), answer.toString());
        // Waits for the race to finish before the test ends.
        server.finished(answer.at("/race/raceId").asInt(), 120000);
    }
}
