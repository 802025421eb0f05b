/*
 * Runs one local race as a quick check, with main driving runTrack on the circuit track with five
 * obstacles. runTrack builds a Race and a CarFactory, both backed by a LocalFileSystem, and fills
 * one slot per allowed car with a randomly chosen vehicle, each steered by its own DefaultCarAI.
 * It then sets up obstacles, switches debug mode and runs the race with that car array.
 */
package com.ibm.coderally;

import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.util.Random;

public class Test {
    public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Corp.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

    /*
     * Test method
     */
    public static void main(String[] args) {
        // run a quick and dirty test car
    	runTrack(Tracks.CIRCUIT, 5);
    }

    /**
     * obstacleCount goes unchanged to setupObstacles, and the factory is built with this track's
     * scale, so the cars it makes are tied to the track passed in.
     */
    private static void runTrack(Track track, int obstacleCount) {
        Race race = new Race(new LocalFileSystem(), track, 3);
        CarFactory factory = new CarFactory(new LocalFileSystem(), track.getScale());

        // The array is sized to the track's maximum number of cars and every slot is filled, so
        // the race always gets a full grid.
        RaceCar[] cars = new RaceCar[track.getMaxCars()];
        for (int i = 0; i < cars.length; i++) {
            // A fresh Random picks an index uniformly in [0, n) over the track's vehicle names, so
            // with 4 names any of indexes 0 to 3 can come out. An empty names array makes
            // nextInt(0) throw IllegalArgumentException.
            RaceCar car = factory.getCar(track.getVehicleNames()[new Random().nextInt(track.getVehicleNames().length)]);
            // Each car gets its own DefaultCarAI, which keeps per-car state such as its strategy
            // and previous position, so one instance must not be shared between cars.
            car.setListener(new DefaultCarAI());
            cars[i] = car;
        }

        // Obstacles and debug mode are set on the race before runRace is handed the full car
        // array.
        race.setupObstacles(obstacleCount);
        race.toggleDebugMode();
        race.runRace(cars);
    }
}
