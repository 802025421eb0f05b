/*
 * Checks two parts of the remote-agent message handling on one CarListenerRemoteAI.
 * CLRMessageListener must pair an agent's response line with a pending event by both event name
 * and responseId. The response listener must turn agent request lines into setter calls on the
 * car. The response test reuses one listener for three events in turn. Each event is registered
 * with preWaitForResponse before its answer can arrive, and waitForResponse then reports whether a
 * match came.
 */
package com.ibm.coderally.api.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.ibm.coderally.entity.cars.RaceCarRemoteAI;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.geo.Point;

/** The agent protocol rules: answers wake the waiting event, requests change the car. */
class CLRMessageListenerTest {

    /**
     * Records the last value passed to each percent setter instead of calling the real one, so the
     * test can read what a request produced. The value -1 means that setter was never called.
     */
    static class RecordingCar extends RaceCarRemoteAI {
        int accelerationPercent = -1;
        int brakePercent = -1;

        RecordingCar() {
            // Any attributes and image will do, because the tests only set and read values on this
            // car.
            super(new JsonCarAttributes("Sedan", 5, 5, 5, 5, 5), new BufferedImage(8, 16, BufferedImage.TYPE_INT_ARGB), "/cars/x.png");
        }

        @Override
        public void setAccelerationPercent(int percent) {
            accelerationPercent = percent;
        }

        @Override
        public void setBrakePercent(int percent) {
            brakePercent = percent;
        }
    }

    /**
     * Builds an event holding only the two fields the listener matches on.
     */
    private static CarListenerRemoteAI.BuiltEvent event(String name, long responseId) {
        CarListenerRemoteAI.BuiltEvent event = new CarListenerRemoteAI.BuiltEvent();
        event.event = name;
        event.responseId = responseId;
        return event;
    }

    @Test
    void onlyTheMatchingAnswerWakesTheWaitingEvent() throws Exception {
        CLRMessageListener listener = new CLRMessageListener(new CarListenerRemoteAI(1));

        // answered from another thread while the race waits
        CarListenerRemoteAI.BuiltEvent first = event("onTimeStep", 10);
        // Registering before the answer is sent means an answer that arrives before
        // waitForResponse still counts, as the second case shows.
        listener.preWaitForResponse(first);
        Thread agent = new Thread(() -> listener.onMessageReceived("AGENT-LISTENER-API-RESPONSE event:(onTimeStep)  responseId:(10)\n"));
        agent.start();
        long start = System.nanoTime();
        assertTrue(listener.waitForResponse(first));
        // The wait must return within four seconds of starting, so the answer from the other
        // thread has to wake it.
        assertTrue(System.nanoTime() - start < 4_000_000_000L);
        // Joining makes sure the agent thread has finished before the listener is reused for the
        // next event.
        agent.join();

        // answered before the wait starts (same thread)
        CarListenerRemoteAI.BuiltEvent second = event("onTimeStep", 20);
        listener.preWaitForResponse(second);
        listener.onMessageReceived("AGENT-LISTENER-API-RESPONSE event:(onTimeStep)  responseId:(20)");
        assertTrue(listener.waitForResponse(second));

        // wrong id, wrong event, no event, a bad id, a late answer to the first: the wait times out
        CarListenerRemoteAI.BuiltEvent third = event("onTimeStep", 30);
        listener.preWaitForResponse(third);
        listener.onMessageReceived("AGENT-LISTENER-API-RESPONSE event:(onTimeStep)  responseId:(31)");
        listener.onMessageReceived("AGENT-LISTENER-API-RESPONSE event:(onRaceStart)  responseId:(30)");
        listener.onMessageReceived("AGENT-LISTENER-API-RESPONSE responseId:(30)");
        listener.onMessageReceived("AGENT-LISTENER-API-RESPONSE event:(onTimeStep)  responseId:(thirty)");
        listener.onMessageReceived("AGENT-LISTENER-API-RESPONSE event:(onTimeStep)  responseId:(10)");
        // False means the wait ended without a matching answer.
        assertFalse(listener.waitForResponse(third));
    }

    @Test
    void agentRequestsChangeTheCar() {
        RecordingCar car = new RecordingCar();
        CarListenerRemoteAI clr = new CarListenerRemoteAI(1);
        // The car, the agent and the response listener are wired by hand, so the agent's incoming
        // messages reach the RecordingCar without a race running.
        clr.car = car;
        clr.agent = new Agent("rules-agent");
        clr.agent.addMessageFromAgentListener(clr.responseListener);

        clr.agent.onMessageFromAgent("AGENT-LISTENER-API event:(setAccelerationPercent)  json:({\"percent\":0.8})");
        // Fractions in the JSON become whole percents: 0.8 arrives as 80, and 0.25 below arrives
        // as 25.
        assertEquals(80, car.accelerationPercent);
        clr.agent.onMessageFromAgent("AGENT-LISTENER-API event:(setBrakePercent)  json:({\"percent\":0.25})");
        assertEquals(25, car.brakePercent);
        clr.agent.onMessageFromAgent("AGENT-LISTENER-API event:(setTarget)  json:({\"x\":120.5,\"y\":42})");
        // setTarget is not overridden, so the target is read back through the real car.
        assertEquals(new Point(120.5, 42), car.getTarget());

        // bad json and unknown events leave the car as it was
        clr.agent.onMessageFromAgent("AGENT-LISTENER-API event:(setTarget)  json:({\"x\":)");
        clr.agent.onMessageFromAgent("AGENT-LISTENER-API event:(fly)  json:({})");
        // Both values must still be the last good ones: (120.5, 42) and 80.
        assertEquals(new Point(120.5, 42), car.getTarget());
        assertEquals(80, car.accelerationPercent);
    }
}
