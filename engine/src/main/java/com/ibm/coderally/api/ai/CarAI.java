/*
 * Holds one choice from each of four enums: checkpoint, off-track, opponent and start. Each has a
 * default, so a fresh instance is usable without calling any setter. toString joins the four
 * display names into one line.
 */
package com.ibm.coderally.api.ai;

/**
 * The four behaviour choices that DefaultCarAI follows for a car.
 */
public class CarAI {

    /**
     * The setters accept any value, null included; string concatenation in toString then prints
     * "null" for that part.
     */
    private CheckpointAI checkpointAI = CheckpointAI.ACCELERATE;
    private OffTrackAI offtrackAI = OffTrackAI.ACCELERATE;
    private OpponentInProximityAI opponentAI = OpponentInProximityAI.MOVE_ALONGSIDE;
    private RaceStartAI startAI = RaceStartAI.AGGRESSIVE_START;

    public CheckpointAI getCheckpointAI() {
        return checkpointAI;
    }

    public void setCheckpointAI(CheckpointAI checkpointAI) {
        this.checkpointAI = checkpointAI;
    }

    public OffTrackAI getOfftrackAI() {
        return offtrackAI;
    }

    public void setOfftrackAI(OffTrackAI offtrackAI) {
        this.offtrackAI = offtrackAI;
    }

    public OpponentInProximityAI getOpponentAI() {
        return opponentAI;
    }

    public void setOpponentAI(OpponentInProximityAI opponentAI) {
        this.opponentAI = opponentAI;
    }

    public RaceStartAI getStartAI() {
        return startAI;
    }

    public void setStartAI(RaceStartAI startAI) {
        this.startAI = startAI;
    }

    @Override
    public String toString() {
        return "checkpoint: " + checkpointAI + ", off track: " + offtrackAI + ", opponent: " + opponentAI
                + ", start: " + startAI;
    }
}
