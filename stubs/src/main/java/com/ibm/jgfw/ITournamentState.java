/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

import java.io.Serializable;

/** Where a tournament stands. Player lists are indices into getPlayers(). */
public interface ITournamentState extends Serializable {
	public IPlayer[] getPlayers();

	/** Points by player index. */
	public int[] getPoints();

	/** Player indices, best first. */
	public int[] getStandings();

	public String getTournamentTitle();

	public int getRound();

	public int getTotalRounds();

	public int getMatch();

	public int getTotalMatches();

	/** May be null. */
	public int[] getCurrentPlayers();

	/** May be null. */
	public int[] getNextPlayers();
}
