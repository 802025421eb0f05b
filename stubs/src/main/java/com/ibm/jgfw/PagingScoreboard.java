/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

import java.awt.Component;
import java.awt.Graphics2D;

/** A scoreboard of a tournament state, shown a page of players at a time. */
public abstract class PagingScoreboard {
	private ITournamentState state;

	public ITournamentState getTournamentState() {
		return state;
	}

	public void setTournamentState(ITournamentState state) {
		this.state = state;
	}

	/** The number of pages needed for the players of the tournament state. */
	public int getPageCount() {
		if (state == null || state.getPlayers() == null) return 1;
		return Math.max(1, (state.getPlayers().length + getPlayersPerPage() - 1) / getPlayersPerPage());
	}

	public abstract void init(Component c);

	public abstract void load(IProgress progress);

	public abstract void paint(Graphics2D g, int page);

	public abstract int getPlayersPerPage();
}
