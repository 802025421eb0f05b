/*
 * Base implementation of CarListener that stores the car and track handed to init and exposes them
 * to subclasses only through final getters. Every callback has a default body: most log a single
 * info line through one shared logger, while onTimeStep and onOpponentInProximity do nothing.
 * Subclasses such as DefaultCarAI override only the hooks they need and read the car and track
 * through the getters. init has to run before any other callback, or those getters return null.
 */
package com.ibm.coderally.api;

import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Track;

import java.util.logging.Logger;

public abstract class AbstractCarListener implements CarListener {
    public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Corp.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
    /**
     * One logger named coderally is shared by every listener instance and receives the info
     * messages from the default hooks below.
     */
    private static final Logger log = Logger.getLogger("coderally");

    /**
     * Both fields stay null until init runs, and then they hold the car this listener steers and
     * the track it is on.
     */
    private Car car;
    private Track track;

    /**
     * The car that this listener is observing.
     */
    protected final Car getCar() {
        return car;
    }

    /**
     * The track that this listener is observing.
     */
    protected final Track getTrack() {
        return track;
    }

    /**
     * init must come before any other callback, because getCar and getTrack return null until then
     * and subclasses such as DefaultCarAI dereference getCar() in their handlers. A subclass that
     * overrides init has to call super.init, or the getters stay null.
     */
    @Override
    public void init(Car car, Track track) {
        this.car = car;
        this.track = track;
    }

    /**
     * Left empty, and unlike most hooks here it does not log, so a subclass that needs per-step
     * behaviour must override it.
     */
    @Override
    public void onTimeStep() {
        // Nothing to do by default.

    }

    @Override
    public void onRaceStart() {
        log.info("onRaceStart called");

    }

    @Override
    public void onCheckpointUpdated(CheckPoint previous) {
        log.info("onCheckpointUpdated called");

    }

    @Override
    public void onObstacleCollision(Obstacle obstacle) {
        log.info("onObstacleCollision called");

    }

    @Override
    public void onCarCollision(Car opponent) {
        log.info("onCarCollision called");
    }

    @Override
    public void onOffTrack() {
        log.info("offTrack called");

    }

    @Override
    public void onStalled() {
        log.info("onStalled called");

    }

    /**
     * Silent by default, like onTimeStep. Every other hook in this class logs one info line and
     * otherwise does nothing.
     */
    @Override
    public void onOpponentInProximity(Car opponent) {
        // Opponents nearby are ignored by default.
    }

    @Override
    public void onObstacleInProximity(Obstacle obstacle) {
        log.info("onObstacleInProximity called");

    }
}
