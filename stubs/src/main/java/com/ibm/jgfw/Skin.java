/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

import java.io.ObjectInputStream;

/** A game plugged into the framework: it makes the players and the first state of a match. */
public abstract class Skin {
	/** Returns the player whose code is in the given directory, or null. */
	public abstract IPlayer getPlayerByDir(String directory);

	/** Returns the player of the given class, or null. */
	public abstract IPlayer getPlayerByClass(String className);

	public abstract IState getInitialState(IMatch match);

	public abstract ITournament readTournament(ObjectInputStream in) throws Exception;

	public abstract ITournamentState readTournamentState(ObjectInputStream in) throws Exception;
}
