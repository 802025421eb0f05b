/* Stand-in for the game framework, which is not available: only what the rally skin calls. */
package com.ibm.jgfw.util;

/**
 * Runs player code under a time limit.
 */
public class ThreadTimer {
	/**
	 * Runs the call on a thread of its own and returns the milliseconds it took. A call still running
	 * after timeout milliseconds is interrupted and left behind, and TimeoutException is thrown. An
	 * exception thrown by the call is thrown on, wrapped in a RuntimeException.
	 */
	public static long runThread(final Runnable runnable, int timeout) throws TimeoutException {
		final Throwable[] error = new Throwable[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					error[0] = t;
				}
			}
		});
		thread.setDaemon(true);
		long start = System.currentTimeMillis();
		thread.start();
		try {
			thread.join(timeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		long time = System.currentTimeMillis() - start;
		if (thread.isAlive()) {
			thread.interrupt();
			throw new TimeoutException("Call ran past " + timeout + " ms");
		}
		if (error[0] != null) throw new RuntimeException(error[0]);
		return time;
	}
}
