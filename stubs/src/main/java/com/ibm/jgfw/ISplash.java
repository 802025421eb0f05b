/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

import java.awt.Graphics2D;
import java.awt.Image;

/** Shown while the host loads. */
public interface ISplash {
	public Image getIconImage();

	public void paintSplash(Graphics2D g, int progress);
}
