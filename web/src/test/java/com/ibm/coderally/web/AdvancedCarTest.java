/*
 * Starts one server on a fresh Derby directory for the class and posts car AIs given as Java
 * source through SubmitVehicle. An accepted source is raced to completion, and its result and
 * recording are checked. A source that does not compile and one that calls Runtime check the exact
 * error texts returned.
 */
package com.ibm.coderally.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** a car with uploaded Java source, checked, compiled and raced in the sandboxed child JVM. */
class AdvancedCarTest {

    static WebAppServer server;

    @BeforeAll
    static void start() throws Exception {
        // Shared by both tests and closed once after them.
        server = new WebAppServer(WebAppServer.newDerbyDir("advanced"));
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Enters a Sedan on track 2 with all five attributes at 5. It sends file_name and source
     * instead of behaviour ids, so the car's behaviour comes from the uploaded class.
     */
    JsonNode upload(int userId, String fileName, String source) throws Exception {
        return server.json("POST", "/SubmitVehicle", "user_id", "" + userId, "track_id", "2", "vehicle_type", "Sedan",
                "accel", "5", "weight", "5", "armor", "5", "traction", "5", "turning", "5", "file_name", fileName, "source", source);
    }

    @Test
    void uploadedCarRacesInTheSandbox() throws Exception {
        int hal = server.user("hal");
        JsonNode answer = upload(hal, "Careful.java", "package my.cars;\n"
                + "public class Careful extends com.ibm.coderally.api.DefaultCarAI {\n"
                + "    public void onRaceStart() { super.onRaceStart(); getCar().setAccelerationPercent(60); }\n}\n");
        assertTrue(answer.get("success").asBoolean(), answer.toString());
        // Waits for the race named in the answer, allowing up to 240000.
        JsonNode race = server.finished(answer.at("/race/raceId").asInt(), 240000);
        JsonNode player = race.get("players").get(0);
        assertEquals("hal", player.get("userName").asText());
        // A place above zero shows that the uploaded car was ranked, not just entered.
        assertTrue(player.get("place").asInt() > 0, race.toString());
        assertTrue(player.get("raceTime").asInt() > 0);
        // A recording was stored for the sandboxed race.
        assertEquals(200, server.send("GET", "/GetVideoData", "race_id", race.get("raceId").asText()).statusCode());
    }

    @Test
    void compileErrorsAndForbiddenCodeAreAnswered() throws Exception {
        int ida = server.user("ida");
        JsonNode broken = upload(ida, "Broken.java", "public class Broken extends com.ibm.coderally.api.DefaultCarAI {\n\n"
                + "    int speed = \"fast\";\n}\n");
        assertFalse(broken.get("success").asBoolean());
        // The source starts with the class line and a blank line, so the string-to-int assignment
        // sits on line #3.
        assertTrue(broken.get("error_reason").asText().startsWith("Error compiling car ai:\nSyntax error at line #3: "), broken.toString());

        JsonNode evil = upload(ida, "Evil.java", "public class Evil extends com.ibm.coderally.api.DefaultCarAI {\n"
                + "    public Evil() { Runtime.getRuntime().halt(1); }\n}\n");
        assertFalse(evil.get("success").asBoolean());
        // The Runtime call is in the constructor on line #2, and the whole text of the refusal is
        // checked.
        assertEquals("Car AI not accepted: 'Runtime' at line #2 is not allowed in a car AI.", evil.get("error_reason").asText());
    }
}
