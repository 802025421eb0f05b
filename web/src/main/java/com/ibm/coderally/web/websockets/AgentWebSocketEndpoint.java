package com.ibm.coderally.web.websockets;

import com.ibm.coderally.api.internal.Agent;
import com.ibm.coderally.api.internal.AgentCentral;
import com.ibm.coderally.api.internal.AgentConnConstants;
import com.ibm.coderally.api.internal.AgentUtils;
import com.ibm.coderally.api.internal.MessageBuilder;
import com.ibm.coderally.api.internal.MessageToAgentListener;
import com.ibm.coderally.websockets.binary.AbstractWebSocketCompressedEndpoint;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The server's end of a remote agent's connection. The agent connects with the query parameter
 * compressedDataStream (false: plain text frames, else deflate-compressed), announces itself with
 * "SET-CONNECTION-AGENT uuid:(its UUID)" and is answered "SET-CONNECTION-AGENT-RESPONSE
 * uuid:(its UUID)". From then on the race's messages to the agent go out here and what the agent
 * sends goes to its Agent; "IDLE" only keeps the connection open, which is closed after a minute
 * without a message.
 */
public class AgentWebSocketEndpoint extends AbstractWebSocketCompressedEndpoint
		implements IWebSocketEndpoint, MessageToAgentListener {

	private volatile long lastActivityTimeInNanos = System.nanoTime();
	private volatile Agent agent;

	/**
	 * The container hands the messages of an annotated endpoint only to its @OnMessage methods,
	 * not to the handlers that init adds, so the endpoint is deployed at /agent as a programmatic
	 * one: a Deployment per connection, which opens an AgentWebSocketEndpoint.
	 */
	public static class Deployment extends Endpoint {
		private final AgentWebSocketEndpoint endpoint = new AgentWebSocketEndpoint();

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			endpoint.open(session);
		}

		@Override
		public void onClose(Session session, CloseReason closeReason) {
			endpoint.close(session);
		}
	}

	/** Found by the container at start; deploys Deployment and whatever annotated endpoints it found. */
	public static class Config implements ServerApplicationConfig {
		@Override
		public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> endpointClasses) {
			return Collections.singleton(ServerEndpointConfig.Builder.create(Deployment.class, "/agent").build());
		}

		@Override
		public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
			return scanned;
		}
	}

	public void open(Session session) {
		List<String> compressed = session.getRequestParameterMap().get("compressedDataStream");
		init(session, compressed == null || !compressed.get(0).equalsIgnoreCase("false"));
		WebSocketManager.getInstance().addWebSocketEndpoint(this);
	}

	public void close(Session session) {
		WebSocketManager.getInstance().removeWebSocketEndpoint(this);
	}

	@Override
	protected void receiveCompressedStrings(List<String> messages) {
		lastActivityTimeInNanos = System.nanoTime();
		for (String message : messages) {
			String msg = message.trim();
			if (AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_SET_CONNECTION_AGENT)) {
				String uuid = AgentUtils.extractField("uuid", msg);
				agent = AgentCentral.getInstance().connectAgent(uuid, this);
				write(MessageBuilder.newMessage().setName(AgentConnConstants.COMMAND_SET_CONNECTION_AGENT_RESPONSE)
						.addField("uuid", uuid).build());
			} else if (agent != null && !AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_IDLE)) {
				agent.onMessageFromAgent(msg);
			}
		}
	}

	@Override
	public void onWroteMessageToAgent(String msg) {
		write(msg);
	}

	private void write(String msg) {
		try {
			if (_session.isOpen()) {
				getDeflaterStream().writeString(msg);
			}
		} catch (IOException e) {
			System.err.println("* Message to agent " + getDebugId() + " not sent: " + e);
		}
	}

	@Override
	public String getDebugId() {
		return agent == null ? _session.getId() : agent.getUuid();
	}

	@Override
	public long getLastActivityTimeInNanos() {
		return lastActivityTimeInNanos;
	}

	@Override
	public void closeEndpoint() {
		try {
			_session.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Tells a connected agent that the server is still there. */
	@Override
	public void periodicPoll() {
		if (agent != null) {
			write(AgentConnConstants.COMMAND_IDLE);
		}
	}
}
