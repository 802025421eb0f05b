/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

import java.io.Serializable;

/** A tournament, saved and read back with Java serialization. */
public interface ITournament extends Serializable {
}
