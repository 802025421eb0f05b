package com.ibm.coderally.api.internal;

/**
 * A MessageFromAgentListener listens for the message that
 * the agent (remote API) has sent to us.
 *
 */
public interface MessageFromAgentListener {
	/**
	 * This is called whenever a new message has been received
	 * from the agent. It is up to the implementation to 
	 * parse the message and act accordingly.
	 * 
	 * @param msg the message to parse
	 */
	public void onMessageReceived(String msg);
}
