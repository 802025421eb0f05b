/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

/** A player of a match, as the framework shows it. */
public interface IPlayer {
	public String getName();

	public String getOrganization();

	/** False if an infraction casts the player's eligibility into question. */
	public boolean isEligable();
}
