/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw;

/** Handed to loading code so that the host can follow it; the skin only passes it on. */
public interface IProgress {
}
