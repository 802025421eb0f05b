/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

/** The players who meet in one match. */
public interface IMatch {
	public IPlayer[] getPlayers();
}
