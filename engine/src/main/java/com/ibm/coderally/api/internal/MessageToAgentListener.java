package com.ibm.coderally.api.internal;

/**
 * Used to listen to messages as they go to the Agent. Implementors should not
 * spend time processing the message.
 * 
 * 
 */
public interface MessageToAgentListener {

	/**
	 * Triggered when a message was written to the Agent
	 * 
	 * @param msg
	 *            the message written to the agent (note: the agent may not read
	 *            it immediately)
	 */
	public void onWroteMessageToAgent(String msg);

	/**
	 * Identifies this listener in the log line printed when an agent gives no reply to a timestep.
	 */
	public String getDebugId();
}
