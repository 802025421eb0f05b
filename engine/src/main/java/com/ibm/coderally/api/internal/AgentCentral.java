package com.ibm.coderally.api.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The agents known to this server, by UUID. A connection from an agent attaches itself with
 * {@link #connectAgent}; a race looks its agent up with {@link #findOrCreateAgent}. Agents not in a
 * race that have sent and received nothing for longer than the purge time are forgotten, with
 * their connections.
 */
public class AgentCentral {

    private static final AgentCentral INSTANCE = new AgentCentral();

    /** How long findOrCreateAgent waits for a connection before it returns null. */
    private static final long WAIT_IN_MSECS = 250;

    private final Map<String, Agent> agents = new HashMap<String, Agent>();
    private long purgeTimeInNanos = TimeUnit.NANOSECONDS.convert(10, TimeUnit.MINUTES);

    public static AgentCentral getInstance() {
        return INSTANCE;
    }

    public synchronized void setSettingPurgeOldAgentsTimeInMinutes(int minutes) {
        purgeTimeInNanos = TimeUnit.NANOSECONDS.convert(minutes, TimeUnit.MINUTES);
    }

    /**
     * The agent with this UUID once a connection is attached to it. Waits up to a quarter of a
     * second for one, then gives null.
     */
    public synchronized Agent findOrCreateAgent(String uuid) {
        long end = System.nanoTime() + TimeUnit.NANOSECONDS.convert(WAIT_IN_MSECS, TimeUnit.MILLISECONDS);
        Agent agent;
        while ((agent = agents.get(uuid)) == null || agent.debugGetMessageToAgentListeners().isEmpty()) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return null;
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return agent;
    }

    /**
     * Attaches an agent's connection, creating the agent on its first connection. The connection
     * then hands what the agent sends to {@link Agent#onMessageFromAgent}.
     */
    public synchronized Agent connectAgent(String uuid, MessageToAgentListener connection) {
        purgeOldAgents();
        Agent agent = agents.get(uuid);
        if (agent == null) {
            agent = new Agent(uuid);
            agents.put(uuid, agent);
        }
        agent.addMessageToAgentListener(connection);
        notifyAll();
        return agent;
    }

    private void purgeOldAgents() {
        long now = System.nanoTime();
        for (Iterator<Agent> it = agents.values().iterator(); it.hasNext();) {
            Agent agent = it.next();
            if (agent.getRaceStatus() != Agent.RaceStatus.RACE_STARTED
                    && now - agent.getLastActivityInNanos() > purgeTimeInNanos) {
                it.remove();
            }
        }
    }
}
