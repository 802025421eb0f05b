package com.ibm.coderally.api.internal;

import java.util.concurrent.TimeUnit;

/**
 * Reads the messages an agent sends for one CarListenerRemoteAI: answers to its events wake the
 * race waiting for them, and the agent's requests are handed to the listener.
 */
public class CLRMessageListener implements MessageFromAgentListener {

    /** How long the race waits for an agent's answer. */
    private static final long RESPONSE_TIMEOUT_IN_MSECS = 5000;

    private final CarListenerRemoteAI clr;
    private CarListenerRemoteAI.BuiltEvent awaited;
    private boolean answered;

    public CLRMessageListener(CarListenerRemoteAI clr) {
        this.clr = clr;
    }

    /** Called before the event is written, so that an answer arriving at once is not missed. */
    public synchronized void preWaitForResponse(CarListenerRemoteAI.BuiltEvent event) {
        awaited = event;
        answered = false;
    }

    /** Whether the agent answered the event before the timeout. */
    public synchronized boolean waitForResponse(CarListenerRemoteAI.BuiltEvent event) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.NANOSECONDS.convert(RESPONSE_TIMEOUT_IN_MSECS, TimeUnit.MILLISECONDS);
        while (!answered && event.equals(awaited)) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                break;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        boolean result = answered && event.equals(awaited);
        awaited = null;
        return result;
    }

    @Override
    public void onMessageReceived(String msg) {
        if (AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_AGENT_LISTENER_API_RESPONSE)) {
            CarListenerRemoteAI.BuiltEvent event = new CarListenerRemoteAI.BuiltEvent();
            event.event = AgentUtils.extractField("event", msg);
            String responseId = AgentUtils.extractField("responseId", msg);
            if (event.event == null || responseId == null) {
                return;
            }
            try {
                event.responseId = Long.parseLong(responseId.trim());
            } catch (NumberFormatException e) {
                return;
            }
            synchronized (this) {
                if (event.equals(awaited)) {
                    answered = true;
                    notifyAll();
                }
            }
        } else if (AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_GET_RACE_FULL_DATA)) {
            clr.handleGetRaceFullData(msg);
        } else if (AgentUtils.isCommand(msg, AgentConnConstants.COMMAND_AGENT_LISTENER_API)) {
            clr.handleMessageFromAgent(msg);
        }
    }
}
