/*
 * All drawing goes through one Graphics2D onto an off-screen 1024x768 image, and panel.repaint
 * copies that image to the window. After setup, the rally state is stepped until move returns
 * null, with each state painted and held for the visualizer's delay. The last state supplies the
 * final points for a "Race over" message. A Result built from those points then feeds the
 * scoreboard, and each of its pages is shown for PAUSE milliseconds. Arguments the skin cannot
 * turn into a player are skipped.
 */
package com.ibm.coderally;

import com.ibm.coderally.ui.RallyScoreboard;
import com.ibm.coderally.ui.RallySplash;
import com.ibm.coderally.ui.RallyVisualizer;
import com.ibm.jgfw.IMatch;
import com.ibm.jgfw.IMessage;
import com.ibm.jgfw.IPlayer;
import com.ibm.jgfw.IState;
import com.ibm.jgfw.ITournamentState;
import com.ibm.jgfw.util.Settings;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Runs one rally in a window, doing the part of the framework's host: settings, splash, visualizer
 * and scoreboard, the players named on the command line (sample class names or player
 * directories; six sample drivers if none), the match, the ranking and the scoreboard.
 */
public class RallyMain {
	/**
	 * Class names without their package; "com.ibm.coderally.sample." is put in front when no
	 * arguments are given.
	 */
	private static final String[] SAMPLES = {"Corners01", "Reverse02", "CrazyDriver05",
		"Figure8Driver06", "CheckpointDriver09", "SpareTireDriver10"};
	/** How long the ranking and each scoreboard page are shown, in milliseconds. */
	private static final int PAUSE = 5000;

	public static void main(String[] args) throws Exception {
		// Settings come from a classpath resource and are loaded before any UI part is created.
		Settings.load(RallyMain.class.getResourceAsStream("/settings.properties"));

		// the window, realised before the visualizer loads
		final BufferedImage screen = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
		// The panel only copies the screen image; nothing draws into the panel directly.
		JPanel panel = new JPanel() {
			protected void paintComponent(Graphics g) {
				g.drawImage(screen, 0, 0, null);
			}
		};
		panel.setPreferredSize(new Dimension(1024, 768));
		RallySplash splash = new RallySplash();
		JFrame frame = new JFrame("Rally");
		frame.setIconImage(splash.getIconImage());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(panel);
		// pack sizes the frame to the panel's preferred 1024x768 before the window is shown.
		frame.pack();
		frame.setVisible(true);
		Graphics2D g = screen.createGraphics();
		splash.paintSplash(g, 0);
		panel.repaint();

		RallyVisualizer vis = new RallyVisualizer();
		vis.init(panel);
		vis.load(null);
		RallyScoreboard scoreboard = new RallyScoreboard();
		scoreboard.init(panel);
		scoreboard.load(null);

		RallySkin skin = new RallySkin();
		if (args.length == 0) {
			args = new String[SAMPLES.length];
			for (int i = 0; i < SAMPLES.length; i++) args[i] = "com.ibm.coderally.sample." + SAMPLES[i];
		}
		List<IPlayer> list = new ArrayList<>();
		for (String arg : args) {
			// An argument naming an existing directory loads a player from that directory; any
			// other argument is treated as a class name.
			IPlayer player = new File(arg).isDirectory() ? skin.getPlayerByDir(arg) : skin.getPlayerByClass(arg);
			if (player != null) list.add(player);
		}
		final IPlayer[] players = list.toArray(new IPlayer[0]);
		// The match is just the fixed player array, shared by the painting, the final message and
		// the scoreboard.
		IMatch match = () -> players;

		// last keeps the most recent non-null state, because the loop ends only once move returns
		// null.
		IState state = skin.getInitialState(match), last = null;
		while (state != null) {
			vis.paintMatchBackground(g, match);
			vis.paintState(g, state);
			panel.repaint();
			// The visualizer sets how long each state stays on screen.
			Thread.sleep(vis.getDelay());
			last = state;
			state = state.move();
		}

		// The last state's points are indexed like the players array, and the message and Result
		// below both share them.
		final int[] points = last.getPoints();
		vis.paintMessage(g, new IMessage() {
			public String getMessage() {
				return "Race over";
			}

			public IPlayer[] getPlayers() {
				return players;
			}

			public int[] getPoints() {
				return points;
			}
		});
		panel.repaint();
		Thread.sleep(PAUSE);

		scoreboard.setTournamentState(new Result(players, points));
		// Each scoreboard page is painted into the same image and held for PAUSE milliseconds.
		for (int page = 0; page < scoreboard.getPageCount(); page++) {
			scoreboard.paint(g, page);
			panel.repaint();
			Thread.sleep(PAUSE);
		}
	}

	/** The scoreboard's view of a single match: its players ranked by points. */
	static class Result implements ITournamentState {
		private static final long serialVersionUID = 1L;

		private final IPlayer[] players;
		private final int[] points;

		Result(IPlayer[] players, int[] points) {
			this.players = players;
			this.points = points;
		}

		public IPlayer[] getPlayers() {
			return players;
		}

		public int[] getPoints() {
			return points;
		}

		public int[] getStandings() {
			// Player indices are sorted by points, highest first. Points {3, 9, 5} give standings
			// {1, 2, 0}.
			return IntStream.range(0, points.length).boxed()
				.sorted((a, b) -> points[b] - points[a]).mapToInt(i -> i).toArray();
		}

		public String getTournamentTitle() {
			return "Rally";
		}

		/**
		 * A single rally counts as round 1 of 1 and match 1 of 1.
		 */
		public int getRound() {
			return 1;
		}

		public int getTotalRounds() {
			return 1;
		}

		public int getMatch() {
			return 1;
		}

		public int getTotalMatches() {
			return 1;
		}

		public int[] getCurrentPlayers() {
			// Every player is in the current match, so the indices run from 0 to players.length -
			// 1.
			return IntStream.range(0, players.length).toArray();
		}

		public int[] getNextPlayers() {
			// null means no match follows this one.
			return null;
		}
	}
}
