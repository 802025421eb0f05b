/*
 * Runs a full race of six sample cars through the skin alone, counting states until move returns
 * null, then checks the final points.
 */
package com.ibm.coderally;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jgfw.IPlayer;
import com.ibm.jgfw.IState;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Without the window: six sample cars race to the end and are ranked by points. */
class RaceTest {
	@Test
	void sixSamplesRaceAllFrames() {
		RallySkin skin = new RallySkin();
		String[] names = {"Corners01", "Reverse02", "CrazyDriver05", "Figure8Driver06", "CheckpointDriver09", "SpareTireDriver10"};
		IPlayer[] players = new IPlayer[names.length];
		for (int i = 0; i < names.length; i++) players[i] = skin.getPlayerByClass("com.ibm.coderally.sample." + names[i]);

		// getInitialState takes a supplier of the players; last keeps the final non-null state,
		// because the loop ends once move returns null.
		IState state = skin.getInitialState(() -> players), last = null;
		int frames = 0;
		for (; state != null; frames++) {
			last = state;
			state = state.move();
		}
		// frames counts every non-null state, the initial one included.
		assertEquals(RallyState.NUM_FRAMES, frames);
		int[] points = last.getPoints();
		assertEquals(6, points.length);
		// A positive sum only shows that some car scored; the array is printed if it fails.
		assertTrue(Arrays.stream(points).sum() > 0, Arrays.toString(points));
	}
}
