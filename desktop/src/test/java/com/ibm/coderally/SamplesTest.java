/*
 * Loads all eleven sample drivers by class name, checks the organization and number the skin
 * reports for each, then races them together for 60 steps. Each step it compares every car with
 * its counterpart in the state before to record which players moved.
 */
package com.ibm.coderally;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.objects.Car;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Every sample driver loads by class name, with its player info, and drives. */
class SamplesTest {
	/**
	 * The last two characters of each name are the expected player number, and the order matters,
	 * since index 6 is checked by its display name below.
	 */
	static final String[] SAMPLES = {"NullTeam00", "Corners01", "Reverse02", "Right03", "LeftReverse04", "CrazyDriver05",
		"Figure8Driver06", "HitWallDriver07", "FuelHogDriver08", "CheckpointDriver09", "SpareTireDriver10"};

	@Test
	void everySampleLoadsAndDrives() {
		RallySkin skin = new RallySkin();
		RallyPlayer[] players = new RallyPlayer[SAMPLES.length];
		for (int i = 0; i < SAMPLES.length; i++) {
			players[i] = (RallyPlayer) skin.getPlayerByClass("com.ibm.coderally.sample." + SAMPLES[i]);
			assertEquals("Sample", players[i].getOrganization());
			assertEquals(SAMPLES[i].substring(SAMPLES[i].length() - 2), players[i].getNumber());
		}
		assertEquals("Figure 8 Driver", players[6].getName());

		RallyState state = new RallyState(players);
		Set<RallyPlayer> moved = new HashSet<>();
		for (int frame = 0; frame < 60; frame++) {
			RallyState next = (RallyState) state.move();
			for (Object o : next.objects) {
				if (o instanceof Car) {
					// getSameCar finds this car's counterpart in the previous state, so position
					// is compared across a single step.
					Car car = (Car) o, before = state.getSameCar(car);
					if (car.getX() != before.getX() || car.getY() != before.getY()) moved.add(car.player);
				}
			}
			state = next;
		}
		// The loop starts at 1, so NullTeam00 at index 0 is not required to have moved.
		for (int i = 1; i < SAMPLES.length; i++) assertTrue(moved.contains(players[i]), SAMPLES[i]);
	}
}
