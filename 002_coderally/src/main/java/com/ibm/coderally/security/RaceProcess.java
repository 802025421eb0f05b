package com.ibm.coderally.security;

import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.DefaultCarAI;
import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.api.internal.CarAIBuilder;
import com.ibm.coderally.entity.cars.CarAttributes;
import com.ibm.coderally.entity.cars.CarFactory;
import com.ibm.coderally.entity.cars.RaceCar;
import com.ibm.coderally.entity.cars.attributes.JsonCarAttributes;
import com.ibm.coderally.graphics.LocalFileSystem;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.track.Track;
import com.ibm.coderally.track.Tracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class RaceProcess {
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright IBM Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
    private static final String[] LIBS = {
            "coderally.jar",
            "jbox2d-library-2.1.2.2-modified.jar",
            "jackson-annotations-2.0.6.jar",
            "jackson-core-2.0.6.jar",
            "jackson-databind-2.0.6.jar",
            "commons-lang-2.6.jar",
            "commons-io-2.4.jar",
            "commons-math3-3.0.jar",
            "slf4j-api-1.7.1.jar",
            "slf4j_dummy.jar"
    };

    /**
     * Runs a race in a separate process under a restricted security manager.
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {

        // get command line parameters
        String dataPath = args[0];
        String libPath = args[1];
        int trackId = Integer.parseInt(args[2]);
        int laps = Integer.parseInt(args[3]);
        int obstacleCount = Integer.parseInt(args[4]);

        File dataDir = new File(dataPath);
        File libDir = new File(libPath);

        System.setSecurityManager(new RestrictedSecurityManager(dataDir, libDir));

        // do the race
        try {
            RaceCar[] raceCars = readCars(dataDir, libDir, trackId);
            Track raceTrack = Tracks.getTrack(trackId);
            Race race = new Race(new LocalFileSystem(), raceTrack, laps);
            race.setupObstacles(obstacleCount);
            race.runRace(raceCars);

            // write the data to a file for the parent process to read
            writeResults(dataDir, race, raceCars);

        } catch (IOException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(e.getMessage());
        }
        new File(dataPath, "done").createNewFile();
    }

    /**
     * saves race results to files in the given directory
     * @param dataDir
     * @param race
     * @param raceCars
     * @throws IOException
     */
    private static void writeResults(File dataDir, Race race, RaceCar[] raceCars) throws IOException {
        File raceDataFile = new File(dataDir, "race_data");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(raceDataFile);
            fos.write(race.getRaceData());
        } finally {
            IOUtils.closeQuietly(fos);
        }
        for (int i = 1; i <= raceCars.length; i++) {
            RaceCar car = raceCars[i - 1];
            File carResultFile = new File(dataDir, "car_" + i + "_result.txt");
            try {
                fos = new FileOutputStream(carResultFile);
                IOUtils.write(car.getPlace() + ":" + race.getRaceTime(car), fos);
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
    }

    /**
     * Assists in reading the files needed to read the cars back in.
     * @param dataDir
     * @param libDir
     * @param trackId
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws IllegalArgumentException
     */
    private static RaceCar[] readCars(File dataDir, File libDir, int trackId) throws IOException, ClassNotFoundException,
            IllegalArgumentException {
        // start at car_1
        int i = 1;
        Track track = Tracks.getTrack(trackId);
        List<RaceCar> cars = new ArrayList<RaceCar>();

        LocalFileSystem localFileSystem = new LocalFileSystem();
        CarFactory carFactory = new CarFactory(localFileSystem, track.getScale());
        while (true) {
            String carPrefix = "car_" + i;

            File attributesFile = new File(dataDir, carPrefix + "_attributes.json");
            // if the file does not exist assume we're finished
            if (!attributesFile.exists()) {
                break;
            }
            CarAttributes attributes = readCarAttributes(attributesFile);
            attributes.setScale(track.getScale());
            // build the car's AI listener from its source file, if any
            CarListener listener = buildCarListener(dataDir, carPrefix, libDir);

            final File settingsFile = new File(dataDir, carPrefix + "_settings.txt");
            final String[] carSettings = readCarSettings(settingsFile);
            final String typeId = carSettings[0];
            RaceCar car = carFactory.getCar(typeId, attributes);
            car.setListener(listener);

            int checkpointAIID = Integer.parseInt(carSettings[1]);
            if (checkpointAIID >= 0)
                car.getAI().setCheckpointAI(CheckpointAI.getById(checkpointAIID));

            int offtrackAIID = Integer.parseInt(carSettings[2]);
            if (offtrackAIID >= 0)
                car.getAI().setOfftrackAI(OffTrackAI.getById(offtrackAIID));

            int opponentAIID = Integer.parseInt(carSettings[3]);
            if (opponentAIID >= 0)
                car.getAI().setOpponentAI(OpponentInProximityAI.getById(opponentAIID));

            int raceStartAIID = Integer.parseInt(carSettings[4]);
            if (raceStartAIID >= 0)
                car.getAI().setStartAI(RaceStartAI.getById(raceStartAIID));

            car.setUser(carSettings[5]);

            cars.add(car);
            i++;
        }

        return cars.toArray(new RaceCar[0]);

    }

    private static String[] readCarSettings(File settingsFile) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(settingsFile);
            return IOUtils.toString(fis).split(":");
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    private static CarAttributes readCarAttributes(File attributesFile) throws FileNotFoundException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(attributesFile);
            return JsonCarAttributes.fromJson(fis);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    private static CarListener buildCarListener(File dataDir, String carPrefix, File libDir) throws IOException,
            ClassNotFoundException, IllegalArgumentException {
        // find the source file and compile it
        String carSourcePrefix = carPrefix + "_source";
        File sourceFile = getAIFile(dataDir, carSourcePrefix);
        FileInputStream fis = null;

        if (sourceFile != null) {
            String source;
            try {
                fis = new FileInputStream(sourceFile);
                source = IOUtils.toString(fis);
            } finally {
                IOUtils.closeQuietly(fis);
            }
            CarAIBuilder builder = new CarAIBuilder(RaceProcess.class.getClassLoader());
            builder.setSource(source);
            // the class name is dependent on the name of the file (the portion
            // left after removing the prefix)
            builder.setClassName(sourceFile.getName().substring(carSourcePrefix.length()));
            builder.setClasspath(getClasspath(libDir));
            return builder.compile().getListener();
        }

        return new DefaultCarAI();
    }

    private static List<File> getClasspath(File libDir) {
        List<File> classpath = new ArrayList<File>(LIBS.length);
        for (String lib : LIBS) {
            File file = new File(libDir, lib);
            classpath.add(file);
        }
        return classpath;
    }

    private static File getAIFile(File dataDir, String carSourcePrefix) {
        for (File file : dataDir.listFiles()) {
            if (file.getName().startsWith(carSourcePrefix))
                return file;
        }
        return null;
    }

}
