package com.ibm.coderally.api.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One remote agent, known by its UUID. Messages written to it go to every connection attached as
 * a MessageToAgentListener; messages it sends go to every MessageFromAgentListener.
 */
public class Agent {

    public enum RaceStatus {
        NO_RACE, RACE_STARTED, RACE_FINISHED
    }

    private final String uuid;
    private final List<MessageToAgentListener> toAgentListeners = new CopyOnWriteArrayList<MessageToAgentListener>();
    private final List<MessageFromAgentListener> fromAgentListeners = new CopyOnWriteArrayList<MessageFromAgentListener>();
    private volatile RaceStatus raceStatus = RaceStatus.NO_RACE;
    private volatile long lastActivityInNanos = System.nanoTime();

    public Agent(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public RaceStatus getRaceStatus() {
        return raceStatus;
    }

    public void setRaceStatus(RaceStatus raceStatus) {
        this.raceStatus = raceStatus;
    }

    public void addMessageToAgentListener(MessageToAgentListener listener) {
        toAgentListeners.add(listener);
    }

    public void addMessageFromAgentListener(MessageFromAgentListener listener) {
        fromAgentListeners.add(listener);
    }

    public void removeMessageFromAgentListener(MessageFromAgentListener listener) {
        fromAgentListeners.remove(listener);
    }

    /** Hands the message to every attached connection, one message at a time. */
    public synchronized void writeMessageToAgent(String msg) {
        lastActivityInNanos = System.nanoTime();
        for (MessageToAgentListener l : toAgentListeners) {
            l.onWroteMessageToAgent(msg);
        }
    }

    /** Called by a connection with each message the agent sent. */
    public void onMessageFromAgent(String msg) {
        lastActivityInNanos = System.nanoTime();
        for (MessageFromAgentListener l : fromAgentListeners) {
            l.onMessageReceived(msg);
        }
    }

    public List<MessageToAgentListener> debugGetMessageToAgentListeners() {
        return new ArrayList<MessageToAgentListener>(toAgentListeners);
    }

    long getLastActivityInNanos() {
        return lastActivityInNanos;
    }
}
