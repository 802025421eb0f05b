/*
 * Tests the look-up services and HTML pages against one server whose store holds users alice and
 * bob and 23 finished races on track 1, written directly through the database connection before
 * any test. Most services are called at both the servlet path and its /jaxrs/v1 twin, and the
 * answers are compared. The class uses OrderAnnotation, so the validator test, marked @Order(1),
 * runs before the tests without an order. The expected best times and ranks depend on the race
 * time it rewrites.
 */
package com.ibm.coderally.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.track.Tracks;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.RaceEntryDb;
import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.db.sql.DBConnectionSql;
import com.ibm.coderally.web.db.sql.DBSqlConnectionFactory;
import com.ibm.coderally.web.db.sql.User;

/** The look-up services and pages, over users and races put in the store. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LookupServicesTest {

    static WebAppServer server;
    static int alice;
    static int bob;
    /**
     * Ids of the races made by race, oldest first; later tests read the newest as the last
     * element.
     */
    static List<Integer> races = new ArrayList<Integer>();

    /** A finished race on track 1 with alice and bob at the given places and times. */
    static int race(UbiDBConnection conn, int alicePlace, int aliceTime, int bobPlace, int bobTime) {
        // Each entry is created first and then gets its place and time through an update.
        RaceDb race = new RaceDb(SafeTrackList.getTrack(1));
        conn.createRace(race);
        int[][] results = { { alice, alicePlace, aliceTime }, { bob, bobPlace, bobTime } };
        for (int[] r : results) {
            RaceEntryDb entry = new RaceEntryDb(1, 1, race.getId(), r[0]);
            conn.createRaceEntry(entry);
            entry.setPlace(r[1]);
            entry.setRaceTime(r[2]);
            conn.updateRaceEntryInDB(entry);
        }
        // Recorded so the tests can predict ids, counts and the newest race.
        races.add(race.getId());
        return race.getId();
    }

    @BeforeAll
    static void start() throws Exception {
        server = new WebAppServer(WebAppServer.newDerbyDir("lookup"));
        alice = server.user("alice");
        bob = server.user("bob");
        UbiDBConnection conn = UbiDBFactory.getInstance().getConnection();
        try {
            // Bob comes second in 29999, faster than alice's winning 40000; the validator test
            // expects this time to be rewritten.
            race(conn, 1, 40000, 2, 29999);
            // Twenty-one races that alice wins in 40001 to 40021, with bob second in 45001 to
            // 45021.
            for (int i = 1; i < 22; i++) {
                race(conn, 1, 40000 + i, 2, 45000 + i);
            }
            // The newest race and bob's only win: alice is second in 39000, the fastest time that
            // remains on track 1. With the races above, that makes 23 races, with 22 wins for
            // alice and 1 for bob.
            race(conn, 2, 39000, 1, 41000);
        } finally {
            conn.close();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void userIsCreatedOnceThenFound() throws Exception {
        for (String path : new String[] { "/GetUser", "/jaxrs/v1/GetUser" }) {
            // Gives each path its own name, racer_8 for /GetUser and racer_17 for
            // /jaxrs/v1/GetUser, so each loop pass starts with a new user.
            String name = "racer_" + path.length();
            JsonNode created = server.json("GET", path, "user_name", name);
            assertTrue(created.get("success").asBoolean());
            assertTrue(created.get("new_user").asBoolean());
            JsonNode found = server.json("GET", path, "user_name", name);
            assertFalse(found.get("new_user").asBoolean());
            assertEquals(created.get("user_id"), found.get("user_id"));
            assertEquals(name, found.get("user_name").asText());

            // The space and the exclamation mark are refused, with the name echoed in brackets.
            JsonNode bad = server.json("GET", path, "user_name", "a b!");
            assertFalse(bad.get("success").asBoolean());
            assertEquals("Invalid username - letters, numbers and underscores only: [a b!]", bad.get("error_reason").asText());
            JsonNode empty = server.json("GET", path, "user_name", "");
            assertFalse(empty.get("success").asBoolean());
        }
    }

    @Test
    void tracksAreTheEnginesTracks() throws Exception {
        for (String path : new String[] { "/GetTracks", "/jaxrs/v1/GetTracks" }) {
            JsonNode tracks = server.json("GET", path).get("tracks");
            // Both paths list two tracks, each with four vehicle types, under the engine's names.
            assertEquals(2, tracks.size());
            for (JsonNode track : tracks) {
                assertEquals(Tracks.getTrack(track.get("id").asInt()).getName(), track.get("name").asText());
                assertEquals(4, track.get("vehicleTypes").size());
            }
        }
    }

    @Test
    void attributesListTheFourBehaviours() throws Exception {
        JsonNode servlet = server.json("GET", "/GetAttributes");
        // The servlet keys are capitalized and RaceStart is indexed by the enum's ordinal. The
        // JAX-RS answer uses camel-case keys with equal contents.
        assertEquals(CheckpointAI.values().length, servlet.get("Checkpoint").size());
        assertEquals(RaceStartAI.FAST_START.getId(), servlet.get("RaceStart").get(RaceStartAI.FAST_START.ordinal()).get("id").asInt());
        assertEquals(RaceStartAI.FAST_START.toString(), servlet.get("RaceStart").get(RaceStartAI.FAST_START.ordinal()).get("name").asText());
        JsonNode jaxrs = server.json("GET", "/jaxrs/v1/GetAttributes");
        assertEquals(servlet.get("OffTrack"), jaxrs.get("offTrack"));
        assertEquals(servlet.get("OpponentInProximity"), jaxrs.get("opponentInProximity"));
    }

    @Test
    void serverVersion() throws Exception {
        assertEquals("1.5.0.0", server.json("GET", "/GetServerVersion").get("version").asText());
        assertEquals("1.5.0.0", server.json("GET", "/jaxrs/v1/GetServerVersion").get("version").asText());
    }

    @Test
    void racesAreLookedUpByTheFirstParameterGiven() throws Exception {
        int last = races.get(races.size() - 1);
        for (String path : new String[] { "/GetRace", "/jaxrs/v1/GetRace" }) {
            // race_id takes precedence when user_id is also given; player 0 is alice, second in
            // 39000 in the newest race.
            JsonNode byId = server.json("GET", path, "race_id", "" + last, "user_id", "" + alice);
            assertEquals(last, byId.at("/race/raceId").asInt());
            assertEquals(2, byId.at("/race/players/0/place").asInt());
            assertEquals(39000, byId.at("/race/players/0/raceTime").asInt());
            assertFalse(server.json("GET", path, "race_id", "99999").get("success").asBoolean());

            // all_races returns every race of bob, all 23 of them, oldest first.
            JsonNode byUser = server.json("GET", path, "user_id", "" + bob, "all_races", "true");
            assertEquals(races.size(), byUser.get("races").size());
            // oldest first
            assertEquals((int) races.get(0), byUser.at("/races/0/raceId").asInt());
            JsonNode fetched = server.json("GET", path, "user_id", "" + bob, "fetch_number", "3");
            // Expects the three newest ids in ascending order, which relies on the 23 races having
            // consecutive ids.
            assertEquals(List.of(last - 2, last - 1, last), ids(fetched));
            // all_races with the value x still returns every race.
            assertEquals(races.size(), server.json("GET", path, "all_races", "x").get("races").size());
            assertEquals(List.of(last - 1, last), ids(server.json("GET", path, "limited_races", "2")));
        }
        // Answers are capped at 300 races, so with 23 stored all 23 come back.
        assertEquals(300 >= races.size() ? races.size() : 300,
                server.json("GET", "/GetRace", "limited_races", "1000").get("races").size());
        // With no parameter the servlet answers success while the JAX-RS twin answers failure.
        assertTrue(server.json("GET", "/GetRace").get("success").asBoolean());
        assertFalse(server.json("GET", "/jaxrs/v1/GetRace").get("success").asBoolean());
    }

    static List<Integer> ids(JsonNode answer) {
        List<Integer> ids = new ArrayList<Integer>();
        // Keeps the order of the answer, which the list comparisons rely on.
        answer.get("races").forEach(r -> ids.add(r.get("raceId").asInt()));
        return ids;
    }

    @Test
    void statsPagesShowTheStoredResults() throws Exception {
        String stats = server.text("GET", "/UserStats", "user", "bob");
        // Bob's row shows 23 races, 1 win and a best time of 0:41.000, because the validator
        // replaced his 29999.
        assertTrue(stats.contains("<td>23</td><td>1</td><td>0:41.000</td>"), stats);
        assertTrue(stats.contains("/CodeRallyWeb/UserTrackStats?user=bob&amp;track=1"), stats);

        String page1 = server.text("GET", "/UserTrackStats", "user", "alice", "track", "1", "page", "1");
        String page2 = server.text("GET", "/UserTrackStats", "user", "alice", "track", "1", "page", "2");
        // Alice's 23 races on track 1 split into 20 rows on page 1 and 3 on page 2, and page 1
        // links to page 2.
        assertEquals(20, page1.split("<tr><td>").length - 1);
        assertEquals(3, page2.split("<tr><td>").length - 1);
        // The newest race, with alice second in 39000, is among the three rows on page 2.
        assertTrue(page2.contains("<td>2</td><td>0:39.000</td>"), page2);
        assertTrue(page1.contains("page=2\">2</a>"), page1);

        assertTrue(server.text("GET", "/UserTrackStats", "track", "1").contains("No user name supplied"));
        assertTrue(server.text("GET", "/UserTrackStats", "user", "alice").contains("No track name supplied"));
        assertTrue(server.text("GET", "/UserTrackStats", "user", "alice", "track", "7").contains("Invalid track"));
    }

    @Test
    void leaderboardRanksTheRacers() throws Exception {
        String wins = server.text("GET", "/Leaderboard", "user", "bob");
        // Alice, with 22 wins, is listed above bob and links to her user stats page.
        assertTrue(wins.indexOf(">alice</a>") < wins.indexOf(">bob</a>"), wins);
        assertTrue(wins.contains("<td>22</td><td>1.0</td>"), wins);
        assertTrue(wins.contains("Rank of bob: 2"), wins);
        // the most wins rows span all tracks, whichever track is chosen
        assertTrue(server.text("GET", "/Leaderboard", "user", "bob", "track", "2").contains("Rank of bob: 2"));
        assertTrue(wins.contains("href=\"/CodeRallyWeb/UserStats?user=alice\""), wins);

        String fastest = server.text("GET", "/Leaderboard", "view", "fastestTime", "track", "1", "user", "alice");
        // Alice's 39000 is the fastest time on track 1 only after bob's 29999 was rewritten.
        assertTrue(fastest.contains("<td>0:39.000</td>"), fastest);
        assertTrue(fastest.contains("Rank of alice: 1"), fastest);
    }

    @Test
    void aStoredUserIsDeleted() throws Exception {
        // Uses the SQL layer directly with a name that no other test uses; insert and delete both
        // report true.
        DBConnectionSql conn = DBSqlConnectionFactory.getInstance().getOrCreateConnection();
        try {
            User user = new User("dora");
            assertTrue(user.insert(conn));
            assertTrue(user.delete(conn));
        } finally {
            conn.close();
        }
    }

    /** First, so that the other tests see the times it sets. */
    @Test
    @Order(1)
    void validatorSetsImplausibleTimes() throws Exception {
        // The validator is called first; the servlet's plain-text reply confirms that it ran.
        assertEquals("Race times validated.", server.text("GET", "/DatabaseValidator"));
        JsonNode players = server.json("GET", "/GetRace", "race_id", "" + races.get(0)).at("/race/players");
        assertEquals(40000, players.get(0).get("raceTime").asInt());
        // Bob's 29999, quicker than the winner's 40000, is now 500000, while alice's time is kept.
        assertEquals(500000, players.get(1).get("raceTime").asInt());
    }
}
