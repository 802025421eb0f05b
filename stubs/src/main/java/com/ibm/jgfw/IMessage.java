/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

/** A message shown between matches, with the players and their points (both may be null). */
public interface IMessage {
	public String getMessage();

	public IPlayer[] getPlayers();

	/** Points by player position. */
	public int[] getPoints();
}
