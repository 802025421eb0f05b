/*
 * Builds real player directories on disk and loads them through RallySkin.getPlayerByDir. Each
 * directory holds a RallyCar source compiled against the game classes and a player.xml. One test
 * races a quick player against one whose move sleeps. It checks that the slow move is cut short
 * while the quick car still drives with the steering it set. The other test checks that a
 * directory with no compiled car gives no player.
 */
package com.ibm.coderally;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.coderally.objects.Car;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player's RallyCar compiled into a directory with its player info races, under the time limits. */
class PlayerDirectoryTest {
	@TempDir
	Path tmp;

	/** Compiles a RallyCar whose move runs the given code into a player directory. */
	String player(String dir, String name, String move) throws Exception {
		// Each call gets its own subdirectory of the JUnit temporary directory, so two players in
		// one test do not overwrite each other's files.
		Path d = Files.createDirectories(tmp.resolve(dir));
		Files.writeString(d.resolve("RallyCar.java"), "public class RallyCar extends com.ibm.rally.Car {"
			+ " public byte getColor() { return 2; }"
			+ " public void initialize() { setThrottle(100); }"
			+ " public void move(int t, boolean w, com.ibm.rally.ICar c, com.ibm.rally.ICar s) { " + move + " } }");
		Files.writeString(d.resolve("player.xml"), "<player><name>" + name + "</name><organization>Team</organization></player>");
		// The compile classpath is the location com.ibm.rally.Car was loaded from, so the
		// generated source can extend it and call its setters.
		String cp = new File(com.ibm.rally.Car.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// run returns 0 only when the compile succeeds, and the null streams send compiler
		// messages to the standard streams, so a compile error fails here with its message on the
		// console.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, d.resolve("RallyCar.java").toString()));
		return d.toString();
	}

	@Test
	void playerRacesAndSlowPlayerIsTakenOut() throws Exception {
		RallySkin skin = new RallySkin();
		// The directory name ends in 07, which the assertions below expect back as the player
		// number; initialize sets full throttle and move only steers.
		RallyPlayer fast = (RallyPlayer) skin.getPlayerByDir(player("player07", "Fast", "setSteeringSetting(5);"));
		RallyPlayer slow = (RallyPlayer) skin.getPlayerByDir(player("slow", "Slow",
			"try { Thread.sleep(3000); } catch (InterruptedException e) {}"));
		assertTrue(fast.isEligable()); // asked first
		assertEquals("Fast", fast.getName());
		assertEquals("Team", fast.getOrganization());
		assertEquals("07", fast.getNumber());
		assertEquals(2, fast.getColor());

		// start is fast's car as found in the first state, kept so the same car can be looked up
		// again after the later steps.
		RallyState state = new RallyState(new RallyPlayer[] {fast, slow});
		Car start = state.getSameCar(new Car(fast));
		long time = System.currentTimeMillis();
		state = (RallyState) state.move();
		assertTrue(System.currentTimeMillis() - time < 2000); // the slow move is cut at its time limit
		assertEquals(-1, slow.getCarLogic().getColor()); // and its car is out of the match
		// The twenty extra steps give the throttle time to move the car; the two "x,y" strings
		// differ if either coordinate changed.
		for (int i = 0; i < 20; i++) state = (RallyState) state.move();
		Car car = state.getSameCar(start);
		assertNotEquals(start.getX() + "," + start.getY(), car.getX() + "," + car.getY());
		assertEquals(5, car.getSteering());
	}

	@Test
	void directoryWithoutCarGivesNoPlayer() throws Exception {
		Path d = Files.createDirectories(tmp.resolve("nocar"));
		Files.writeString(d.resolve("player.xml"), "<player><name>None</name><organization>Team</organization></player>");
		// A directory with only player.xml and no RallyCar class gives null rather than an
		// exception.
		assertNull(new RallySkin().getPlayerByDir(d.toString()));
	}
}
