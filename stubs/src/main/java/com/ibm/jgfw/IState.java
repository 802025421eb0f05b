/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

import java.io.Serializable;

/** One step of a match. */
public interface IState extends Serializable {
	/** Returns the next state, or null when the match is over. */
	public IState move();

	/** Returns the points of each player, in the order of the match's players. */
	public int[] getPoints();
}
