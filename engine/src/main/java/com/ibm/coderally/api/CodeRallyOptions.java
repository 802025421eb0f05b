/*
 * Holds the settings for how a race runs as getter and setter pairs, with defaults set where the
 * fields are declared. No setter checks its value. The JsonIgnore on the derived seconds getter
 * keeps it out of the JSON form, so only the stored fields are written and read.
 */
package com.ibm.coderally.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * How a race runs. The defaults are a 33 ms engine frame, 50 ms of car movement and 33 ms of race
 * clock per frame, every 4th frame recorded, at most 10 minutes, as fast as possible.
 */
public class CodeRallyOptions {

    /**
     * Also the source of getEngineTimeStepInSecs: 33 ms gives 0.033 s.
     */
    private long engineFrameTimeInMsecs = 33;
    private long movementTimestep = 50;
    private long userFacingClockPerFrameInMsecs = 33;
    private int videoStreamEveryNthFrame = 4;
    /**
     * Ten minutes in nanoseconds: 10 × 60 × 1000 × 1000 × 1000 = 600,000,000,000. The leading 10L
     * makes the whole product long, since the value is far beyond the int range.
     */
    private long maxRaceTimeInNanos = 10L * 60 * 1000 * 1000 * 1000;
    private boolean runRaceInRealTime = false;
    private boolean bluemixHosted = false;
    private boolean allowRemoteAI = false;

    public long getEngineFrameTimeInMsecs() {
        return engineFrameTimeInMsecs;
    }

    public void setEngineFrameTimeInMsecs(long engineFrameTimeInMsecs) {
        this.engineFrameTimeInMsecs = engineFrameTimeInMsecs;
    }

    /** The physics step of one engine frame, in seconds. */
    @JsonIgnore
    public float getEngineTimeStepInSecs() {
        // Dividing by 1000f makes this floating-point division; integer division by 1000 would
        // give 0 for any frame shorter than a second.
        return engineFrameTimeInMsecs / 1000f;
    }

    public long getMovementTimestep() {
        return movementTimestep;
    }

    public void setMovementTimestep(long movementTimestep) {
        this.movementTimestep = movementTimestep;
    }

    public long getUserFacingClockPerFrameInMsecs() {
        return userFacingClockPerFrameInMsecs;
    }

    public void setUserFacingClockPerFrameInMsecs(long userFacingClockPerFrameInMsecs) {
        this.userFacingClockPerFrameInMsecs = userFacingClockPerFrameInMsecs;
    }

    public int getVideoStreamEveryNthFrame() {
        return videoStreamEveryNthFrame;
    }

    public void setVideoStreamEveryNthFrame(int videoStreamEveryNthFrame) {
        this.videoStreamEveryNthFrame = videoStreamEveryNthFrame;
    }

    public long getMaxRaceTimeInNanos() {
        return maxRaceTimeInNanos;
    }

    public void setMaxRaceTimeInNanos(long maxRaceTimeInNanos) {
        this.maxRaceTimeInNanos = maxRaceTimeInNanos;
    }

    public boolean isRunRaceInRealTime() {
        return runRaceInRealTime;
    }

    public void setRunRaceInRealTime(boolean runRaceInRealTime) {
        this.runRaceInRealTime = runRaceInRealTime;
    }

    public boolean getBluemixHosted() {
        return bluemixHosted;
    }

    public void setBluemixHosted(boolean bluemixHosted) {
        this.bluemixHosted = bluemixHosted;
    }

    public boolean isAllowRemoteAI() {
        return allowRemoteAI;
    }

    public void setAllowRemoteAI(boolean allowRemoteAI) {
        this.allowRemoteAI = allowRemoteAI;
    }
}
