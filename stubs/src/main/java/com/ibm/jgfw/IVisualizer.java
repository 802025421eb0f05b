/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

import java.awt.Component;
import java.awt.Graphics2D;

/** Paints matches. The host calls init with a realised component, then load, then paints. */
public interface IVisualizer {
	public void init(Component c);

	public void load(IProgress progress);

	/** The time between two states, in milliseconds. */
	public int getDelay();

	public void paintMatchBackground(Graphics2D g, IMatch match);

	public void paintState(Graphics2D g, IState state);

	public void paintMessage(Graphics2D g, IMessage message);
}
