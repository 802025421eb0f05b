package com.ibm.coderally;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.objects.Car;
import com.ibm.coderally.objects.CheckPoint;
import com.ibm.coderally.objects.FuelDepot;
import com.ibm.coderally.objects.SpareTire;
import com.ibm.coderally.objects.SpareTireDepot;
import com.ibm.coderally.sample.NullTeam00;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The scoring rules, with cars that never drive themselves, put by hand where the rules apply. */
class ScoringTest {
	static RallyPlayer player() {
		return new RallyPlayer(new SampleLogic(NullTeam00.class), "Null", "Sample");
	}

	static RallyState step(RallyState state, int steps) {
		for (int i = 0; i < steps; i++) state = (RallyState) state.move();
		return state;
	}

	static <T> T find(RallyState state, Class<T> type, int n) {
		return type.cast(Arrays.stream(state.objects).filter(type::isInstance).skip(n).findFirst().orElse(null));
	}

	@Test
	void checkpointsAndDepots() {
		RallyState state = new RallyState(new RallyPlayer[] {player()});
		CheckPoint first = find(state, CheckPoint.class, 0), third = find(state, CheckPoint.class, 2);
		find(state, Car.class, 0).setPosition(first.getX(), first.getY());
		state = step(state, 2);
		assertEquals(6, find(state, Car.class, 0).getPoints()); // the next checkpoint in order, once
		find(state, Car.class, 0).setPosition(third.getX(), third.getY());
		state = step(state, 1);
		assertEquals(8, find(state, Car.class, 0).getPoints()); // out of order
		assertEquals(2, find(state, Car.class, 0).getLastCheckpoint());

		Car car = find(state, Car.class, 0);
		FuelDepot fuel = find(state, FuelDepot.class, 0);
		car.removeFuel(50);
		car.setPosition(fuel.getX(), fuel.getY());
		state = step(state, 5);
		assertEquals(55, find(state, Car.class, 0).getFuel());

		SpareTireDepot tires = find(state, SpareTireDepot.class, 0);
		find(state, Car.class, 0).setPosition(tires.getX(), tires.getY());
		state = step(state, 5);
		assertEquals(4, find(state, Car.class, 0).getNumberOfSpareTires());
	}

	@Test
	void spareTireHit() {
		RallyState state = step(new RallyState(new RallyPlayer[] {player(), player()}), 1);
		Car thrower = find(state, Car.class, 0), target = find(state, Car.class, 1);
		int y = 100; // a row where no checkpoint or depot adds points or fuel
		while (nearScoring(state, 140, y) || nearScoring(state, 220, y)) y += 20;
		thrower.setPosition(140, y);
		target.setPosition(220, y);
		int points = thrower.getPoints();
		state.throwTire(thrower, 140, y, 90, 2.0);
		state = step(state, 1);
		assertEquals(points + 10, find(state, Car.class, 0).getPoints());
		target = find(state, Car.class, 1);
		assertEquals(90, target.getFuel());
		assertTrue(target.hitByTireDelay > 0);
		assertEquals(null, find(state, SpareTire.class, 0));
	}

	/** Two still cars with the given heading, the first at 300,280 and the second at x,y, after one step. */
	static RallyState placed(int heading, int x, int y) {
		RallyState state = new RallyState(new RallyPlayer[] {player(), player()});
		find(state, Car.class, 0).setPosition(300, 280);
		find(state, Car.class, 1).setPosition(x, y);
		find(state, Car.class, 0).setHeading(heading);
		find(state, Car.class, 1).setHeading(heading);
		return step(state, 1);
	}

	@Test
	void carsHitCarsAndWallsWithTheirRectangles() {
		assertNotNull(find(placed(0, 300, 335), Car.class, 0).getHitCar()); // in line, 55 apart: 60 long, they overlap
		assertNull(find(placed(90, 300, 325), Car.class, 0).getHitCar()); // side by side facing east, 45 apart: 40 wide
		assertNotNull(find(placed(90, 345, 280), Car.class, 0).getHitCar()); // in line facing east, 45 apart
		assertTrue(find(placed(45, 32, 280), Car.class, 1).getHasHitWall()); // a corner reaches 35 to the west
	}

	static boolean nearScoring(RallyState state, int x, int y) {
		return Arrays.stream(state.objects).anyMatch(o -> (o instanceof CheckPoint || o instanceof FuelDepot)
				&& Math.hypot(((com.ibm.rally.IObject) o).getX() - x, ((com.ibm.rally.IObject) o).getY() - y) < 80);
	}
}
