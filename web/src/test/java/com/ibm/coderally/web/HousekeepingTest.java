/*
 * Checks that a Derby store outlives a server and that old race recordings are pruned. The restart
 * test writes a user and two races through one server, closes it, and opens a second server on the
 * same directory. It expects the user to be found with the same id and both unfinished races to be
 * marked FINISHED. The pruning test caps stored recordings at two through a system property and
 * runs four races.
 */
package com.ibm.coderally.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.model.RaceStatus;

/** the store across restarts, and old recordings. */
class HousekeepingTest {

    @Test
    void restartKeepsUsersAndFinishesUnfinishedRaces() throws Exception {
        File dir = WebAppServer.newDerbyDir("restart");
        int userId;
        // Built outside the try blocks so their ids, set by createRace, can be checked against the
        // second server.
        RaceDb pending = new RaceDb(SafeTrackList.getTrack(1));
        RaceDb running = new RaceDb(SafeTrackList.getTrack(2));
        try (WebAppServer first = new WebAppServer(dir)) {
            userId = first.user("gus");
            UbiDBConnection conn = UbiDBFactory.getInstance().getConnection();
            conn.createRace(pending);
            conn.createRace(running);
            // The status is changed in memory and then written with updateRaceInDB, leaving one
            // race PENDING and one IN_PROGRESS.
            running.setStatus(RaceStatus.IN_PROGRESS);
            conn.updateRaceInDB(running);
            conn.close();
        }
        try (WebAppServer second = new WebAppServer(dir)) {
            // new_user false shows that the first server stored the user in the shared directory.
            assertFalse(second.json("GET", "/GetUser", "user_name", "gus").get("new_user").asBoolean());
            assertEquals(userId, second.user("gus"));
            for (RaceDb race : new RaceDb[] { pending, running }) {
                assertEquals("FINISHED", second.json("GET", "/GetRace", "race_id", "" + race.getId()).at("/race/status").asText());
            }
        }
    }

    @Test
    void recordingsBeyondTheNewestAreEmptied() throws Exception {
        // Set before the server starts and cleared in finally, so other tests keep the default
        // cap.
        System.setProperty("MAX_NUM_RACE_DATA_TO_STORE", "2");
        try (WebAppServer server = new WebAppServer(WebAppServer.newDerbyDir("prune"))) {
            int dan = server.user("dan");
            // a race prunes before its own recording is stored
            int[] races = new int[4];
            for (int i = 0; i < 4; i++) {
                races[i] = server.enter(dan, 1, "Pickup").at("/race/raceId").asInt();
                server.finished(races[i], 120000);
            }
            // With a cap of 2, races 0 to 2 are stored when race 3 prunes to the newest two, 1 and
            // 2, before storing its own. That empties race 0, which answers 204, while races 2 and
            // 3 answer 200; race 1 is not checked.
            assertEquals(204, server.send("GET", "/GetVideoData", "race_id", "" + races[0]).statusCode());
            assertEquals(200, server.send("GET", "/GetVideoData", "race_id", "" + races[2]).statusCode());
            assertEquals(200, server.send("GET", "/GetVideoData", "race_id", "" + races[3]).statusCode());
        } finally {
            System.clearProperty("MAX_NUM_RACE_DATA_TO_STORE");
        }
    }
}
