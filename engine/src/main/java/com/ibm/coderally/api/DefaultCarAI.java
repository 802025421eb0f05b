package com.ibm.coderally.api;

import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;

/**
 * Default implementation of the {@link CarListener}.
 */
public class DefaultCarAI extends AbstractCarListener {
    public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Corp.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
    /**
     * Drives onTimeStep. RACE is re-entered only from OFFTRACK in onCheckpointUpdated, or from
     * ATTACK when the attacked car is hit.
     */
    private RaceStrategy strategy = RaceStrategy.RACE;
    /**
     * Null until onRaceStart; onTimeStep does nothing while it is null.
     */
    private Point prevPosition;
    /**
     * At most one of attack and avoid is non-null; both setters below clear the other.
     */
    private Entity attack = null;
    private Entity avoid = null;

    @Override
    public void onRaceStart() {
        // Seeding this enables onTimeStep steering from the next step on.
        prevPosition = getCar().getPosition();
        RaceStartAI startAI = getCar().getAI().getStartAI();
        // The brake is released for every start variant.
        getCar().setBrakePercent(0);

        switch (startAI) {
            case AGGRESSIVE_START:
                // Go full ahead to the lane closest to the car.
                getCar().setTarget(
                        AIUtils.getClosestLane(getCar().getCheckpoint(), getCar().getPosition()));
                getCar().setAccelerationPercent(100);
                break;
            case FAST_START:
                getCar().setTarget(
                        AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
                getCar().setAccelerationPercent(100);
                break;
            case SLOW_START:
                getCar().setTarget(
                        AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
                getCar().setAccelerationPercent(50);
                break;
            default:
                throw new IllegalStateException("Unknown state: " + startAI);
        }
    }

    @Override
    public void onCheckpointUpdated(CheckPoint point) {
        // If we are in the offtrack state, then change strategy back to RACE.
        if (strategy == RaceStrategy.OFFTRACK) {
            strategy = RaceStrategy.RACE;
        } else if (strategy != RaceStrategy.RACE) {
            // If not in race then something else is happening and we shouldn't override.
            return;
        }

        // Only RACE reaches here, either from the start or just restored from OFFTRACK.
        CheckpointAI checkpointAI = getCar().getAI().getCheckpointAI();

        // Enforce the correct lane choice
        getCar().setTarget(
                AIUtils.getClosestLane(getCar().getCheckpoint(), getCar().getPosition()));

        // The lane is reset for every checkpointAI, but only ACCELERATE touches brake and
        // acceleration; the other cases keep the current throttle.
        switch (checkpointAI) {
            case ACCELERATE:
                // Go full ahead!
                getCar().setBrakePercent(0);
                getCar().setAccelerationPercent(100);
                break;
            case OVERCOMPENSATE:
                // Before hitting the curve, we turn 15% faster to compensate for the following
                // curve the car may enter into.
                AIUtils.recalculateHeading(getCar(), 0.85);
                break;
            case UNDERCOMPENSATE:
                // Before hitting the curve, we turn 33% slower to compensate.
                AIUtils.recalculateHeading(getCar(), 1.33);
                break;
            default:
                throw new IllegalStateException("Unknown state: " + checkpointAI);
        }

    }

    @Override
    public void onOffTrack() {
        OffTrackAI offtrackAI = getCar().getAI().getOfftrackAI();

        switch (offtrackAI) {
            case ACCELERATE:
                // Set first so onCheckpointUpdated and onTimeStep treat the car as recovering.
                // IGNORE leaves the strategy unchanged.
                strategy = RaceStrategy.OFFTRACK;
                // We assume that the car needs to reach the destination checkpoint on the next loop
                // This code sets our desired heading to be right on top of the checkpoint.
                getCar().setTarget(
                        getCar().getCheckpoint().getIntersectionPoint(getCar().getRotation(),
                                getCar().getPosition()));

                // We will be going toward the checkpoint directly so we don't need to correct.
                // However we don't want to make the biggest loop. So only turn 75% as much as
                // necessary.
                AIUtils.recalculateHeading(getCar(), 0.75);

                break;
            case STOP_AND_REALIGN:
                // Stop and realign ourselves, then accelerate back.
                strategy = RaceStrategy.OFFTRACK;
 
                // Full brake with zero acceleration. Later, onTimeStep recalculates the heading
                // once speed drops below 5, which releases the brake and sets the throttle again.
                getCar().setBrakePercent(100);
                getCar().setAccelerationPercent(0);

                // We assume that the car needs to reach the destination checkpoint on the next loop
                // This code sets our desired heading to be right on top of the checkpoint.
                getCar().setTarget(
                        getCar().getCheckpoint().getIntersectionPoint(getCar().getRotation(),
                                getCar().getPosition()));
                
                break;
            case IGNORE:
                // Do nothing.
                break;
            default:
                throw new IllegalStateException("Unknown state: " + offtrackAI);
        }
    }

    @Override
    public void onCarCollision(Car car) {
        // If we hit the car we are attacking, then return to RACE state. If we aren't in the
        // RACE state, we are doing something else and don't want to interrupt.
        if (strategy == RaceStrategy.ATTACK && attack == car) {
            // Identity comparison: only the exact car object being attacked ends the attack.
            strategy = RaceStrategy.RACE;
        } else if (strategy != RaceStrategy.RACE) {
            return;
        }

        // If we are trying to get to the same target, pick another lane.
        if (getCar().getTarget().equals(car.getTarget())) {
            // Targets are compared with equals, so two cars aimed at equal points count as sharing
            // a lane.
            getCar().setTarget(
                    AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
        }
        // We hit a car so we fix ourselves and continue on.
        AIUtils.recalculateHeading(getCar());
        // Any collision handled in RACE leaves the car at full acceleration with the brake
        // released.
        getCar().setAccelerationPercent(100);
        getCar().setBrakePercent(0);
    }

    @Override
    public void onOpponentInProximity(Car car) {
        OpponentInProximityAI opponentAI = getCar().getAI().getOpponentAI();

        // Unlike onCheckpointUpdated and onCarCollision, AVOID and ATTACK here change the strategy
        // whatever it currently is, including OFFTRACK.
        switch (opponentAI) {
            case AVOID:
                // Try to just avoid the car.
                strategy = RaceStrategy.AVOID;
                setAvoidEntity(car);
                getCar().setTarget(avoidTarget(car));
                // Factor 0.25, against 0.5 for obstacles in onObstacleInProximity and onTimeStep.
                AIUtils.recalculateHeading(getCar(), 0.25);
                break;
            case IGNORE:
                // Do nothing.
                break;
            case ATTACK:
                // Target the car.
                if (AIUtils.isCarAhead(getTrack(), getCar(), car)) {
                    // This aims at the opponent's target at first; onTimeStep then follows the
                    // opponent's position each step.
                    getCar().setTarget(car.getTarget());
                    // Go charging in to destruction
                    getCar().setAccelerationPercent(100);
                    getCar().setBrakePercent(0);
                    strategy = RaceStrategy.ATTACK;
                    setAttackEntity(car);
                }
                break;
            case MOVE_ALONGSIDE:
                if (AIUtils.isCarAhead(getTrack(), car, getCar())
                        && getCar().getTarget().equals(car.getTarget())) {
                    // If we are both at the same lane and are pursuing the lane, then search for
                    // another lane.
                    getCar().setTarget(
                            AIUtils.getAlternativeLane(getCar().getCheckpoint(),
                                    getCar().getPosition()));
                }
                break;

            default:
                throw new IllegalStateException("Unknown state: " + opponentAI);
        }
    }

    /**
     * Calculates the best target to approach the entity from based on current position.
     * 
     * @param avoid The entity.
     * 
     * @return {@link Point} representing the target.
     */
    private Point avoidTarget(Entity avoid) {
        // avoid must be non-null. The 2x factor favours the point nearer the obstacle. Example:
        // with the obstacle nearer the end, headings of 10 to the end and 30 to the start give 20
        // < 30, so the end is chosen; 20 and 30 give 40 >= 30, so the start is chosen.
        Point newTarget;
        CheckPoint checkpoint = getCar().getCheckpoint();
        if (checkpoint.getEnd().getDistanceSquared(avoid.getPosition()) < checkpoint.getStart()
                .getDistanceSquared(avoid.getPosition())) {
            // The obstacle is closer to the end of the checkpoint.
            if (getCar().calculateHeading(checkpoint.getEnd()) * 2 < getCar().calculateHeading(
                    checkpoint.getStart())) {
                // Detour faster if can reach the end point.
                newTarget = checkpoint.getEnd();
            } else {
                newTarget = checkpoint.getStart();
            }
        } else {
            // Equal distances to start and end also land in this branch.
            if (getCar().calculateHeading(checkpoint.getStart()) * 2 < getCar().calculateHeading(
                    checkpoint.getEnd())) {
                // The obstacle is closer to the start of the checkpoint, but the start is much
                // easier to turn toward, so we head there.
                newTarget = checkpoint.getStart();
            } else {
                newTarget = checkpoint.getEnd();
            }
        }
        return newTarget;
    }

    @Override
    public void onObstacleInProximity(Obstacle obstacle) {
        // Obstacles are always avoided, regardless of AI settings or current strategy, including
        // OFFTRACK and ATTACK.
        strategy = RaceStrategy.AVOID;
        setAvoidEntity(obstacle);

        getCar().setTarget(avoidTarget(this.avoid));

        // Turn harder because we might hit the obstacle.
        AIUtils.recalculateHeading(getCar(), 0.5);
    }

    @Override
    public void onTimeStep() {
        if (this.prevPosition == null) {
            return;
        }

        switch (strategy) {
            case RACE:
                // If we moved away from the target, then correct the heading.
                if (prevPosition.getDistanceSquared(getCar().getTarget()) < getCar().getPosition()
                        .getDistanceSquared(getCar().getTarget())) {
                    // Moving away from the target triggers a correction. The else branch treats a
                    // squared step below 0.1 (about 0.32 units) as stuck.
                    AIUtils.recalculateHeading(getCar());
                } else if (prevPosition.getDistanceSquared(getCar().getPosition()) < 0.1f) {
                    // The car is stuck, so lets correct it.
                    AIUtils.recalculateHeading(getCar());
                }
                break;

            case OFFTRACK:
                // Only STOP_AND_REALIGN gets per-step correction, and only when normalize() of the
                // velocity is below 5. ACCELERATE recovery runs uncorrected.
                if (getCar().getAI().getOfftrackAI() == OffTrackAI.STOP_AND_REALIGN) {
                    // If we are moving slowly, then recalculate the offtrack correction. Otherwise
                    // let the car do what it is doing.
                    if (getCar().getVelocity().normalize() < 5f) {
                        AIUtils.recalculateHeading(getCar());
                    }
                }
                break;
            case AVOID:
                getCar().setTarget(avoidTarget(this.avoid));

                // Turn harder because we might hit the obstacle.
                AIUtils.recalculateHeading(getCar(), 0.5);
                break;
            case ATTACK:
                // Follow the car being attacked.
                getCar().setTarget(this.attack.getPosition());
                AIUtils.recalculateHeading(getCar());
                break;
            default:
                // Do nothing.
                break;
        }

        // Updated last in every strategy, so the next step compares against the position after
        // this step's steering.
        prevPosition = getCar().getPosition();
    }

    /**
     * Clearing attack keeps at most one entity tracked.
     */
    private void setAvoidEntity(Entity avoid) {
        this.attack = null;
        this.avoid = avoid;
    }

    private void setAttackEntity(Entity attack) {
        this.attack = attack;
        this.avoid = null;
    }

    private enum RaceStrategy {
        /**
         * Default state.
         */
        RACE,
        /**
         * Momentarily Offtrack, but have a plan to get back on.
         */
        OFFTRACK,
        /**
         * Avoiding an obstacle or another car.
         */
        AVOID,
        /**
         * Attacking another car.
         */
        ATTACK
    }
}
