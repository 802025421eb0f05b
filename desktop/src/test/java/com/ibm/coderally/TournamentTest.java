/*
 * Writes a RallyMain.Result holding two sample players and their points into memory with an
 * ObjectOutputStream. RallySkin.readTournamentState then rebuilds it from an ObjectInputStream,
 * and the test checks the players, points and standings.
 */
package com.ibm.coderally;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.jgfw.IPlayer;
import com.ibm.jgfw.ITournamentState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/** A tournament state saved with Java serialization is read back by the skin. */
class TournamentTest {
	@Test
	void savedStateIsReadBack() throws Exception {
		RallySkin skin = new RallySkin();
		IPlayer[] players = {skin.getPlayerByClass("com.ibm.coderally.sample.Corners01"),
			skin.getPlayerByClass("com.ibm.coderally.sample.Reverse02")};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// try-with-resources closes, and so flushes, the stream before the bytes are taken below.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new RallyMain.Result(players, new int[] {5, 9}));
		}

		ITournamentState read = skin.readTournamentState(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("Corners", read.getPlayers()[0].getName());
		assertEquals("Sample", read.getPlayers()[1].getOrganization());
		assertArrayEquals(new int[] {5, 9}, read.getPoints());
		// With 9 points against 5, Reverse02 comes ahead of Corners01, which the expected
		// standings {1, 0} reflect.
		assertArrayEquals(new int[] {1, 0}, read.getStandings());
	}
}
