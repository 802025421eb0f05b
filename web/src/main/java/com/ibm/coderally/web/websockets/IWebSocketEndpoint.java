package com.ibm.coderally.web.websockets;

/**
 * A websocket endpoint that WebSocketManager watches: closed when idle, polled about once a minute.
 */
public interface IWebSocketEndpoint {

	/** When the other end was last heard from (System.nanoTime()), or 0 if never. */
	long getLastActivityTimeInNanos();

	void closeEndpoint();

	void periodicPoll();
}
