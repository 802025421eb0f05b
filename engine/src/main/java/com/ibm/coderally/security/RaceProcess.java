/*
 * Runs one race from files in a working directory and writes the outcome back there. main parses
 * five arguments and installs a RestrictedSecurityManager scoped to the working and library
 * directories. readCars then builds cars numbered from 1 out of their attributes, settings and
 * optional AI source, and readOptions loads the race options. The race runs on the chosen track,
 * and writeResults stores race_data plus one result file per car. Exceptions from that chain are
 * printed, and a done file is then created whether or not the race succeeded.
 */
package com.ibm.coderally.security;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CarListener;
import com.ibm.coderally.api.CodeRallyOptions;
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
import java.util.Locale;

import javax.tools.Diagnostic;

import org.apache.commons.io.IOUtils;

/**
 * Main class of the sandboxed Code Rally process.
 */
public class RaceProcess {
	public static final String copyrightStatement = "[Restricted Materials of Sample Vendor] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Sample Vendor International License Agreement for non warranted Sample Vendor\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Sample Vendor 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Sample Vendor.\nFrom the ILA for non warranted Sample Vendor software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Sample Vendor provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	/**
	 * File names only; getClasspath joins each to libDir to form the classpath passed to the AI
	 * compiler.
	 */
	private static final String[] LIBS = {
		"engine-1.0.jar",
		"autonomous-1.0.jar",
		"jbox2d-library-2.1.2.2.jar",
		"jackson-annotations-2.17.2.jar",
		"jackson-core-2.17.2.jar",
		"jackson-databind-2.17.2.jar", 
		"commons-lang-2.6.jar",
		"commons-io-2.16.1.jar",
		"slf4j-api-1.6.1.jar"
	};  
	
	/**
	 * 
	 * @param args Expected arguments: dirPath, libDir, trackId, numLaps, numObstacles.
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// Fewer than five arguments, or a non-numeric number here, fails before the security
		// manager and the try block, so no done file is written.
		String dirPath = args[0];
		String libPath = args[1]; //We'll need to be able to refer to libPath whenever we compile
		int trackId = Integer.parseInt(args[2]);
		int laps = Integer.parseInt(args[3]);
		int obstacles = Integer.parseInt(args[4]);
		File dir = new File(dirPath);
		File libDir = new File(libPath);
		
		//Register the custom security manager before anything else happens.
		System.setSecurityManager(new RestrictedSecurityManager(dir, libDir));
				
		// Every catch only prints; an Error is not caught, so it leaves main without the done file
		// being created.
		try {
			RaceCar[] cars = readCars(dir, libDir, trackId);
			// May be null when the options file is malformed JSON; that null goes into the Race
			// constructor.
			CodeRallyOptions options = readOptions(dir);
			
			Race race = new Race(new LocalFileSystem(), 
					Tracks.getTrack(trackId), laps, options);
			race.setupObstacles(obstacles);
			race.runRace(cars);
			writeResults(dir, race, cars);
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
		
		//Finally signal that we're done
		File done = new File(dirPath, "done");
		// Returns false if done already exists; an IOException here propagates out of main.
		done.createNewFile();
	}

	/**
	 * Result files use the same 1-based numbering as the input files: cars[0] is written to
	 * car_1_result.txt as its place, a colon, then its race time.
	 */
	private static void writeResults(File dir, Race race, RaceCar[] cars) throws IOException {
		File raceData = new File(dir, "race_data");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(raceData);
			fos.write(race.getRaceData());
		} finally {
			// IOUtils.closeQuietly accepts null, so a failed open leaves nothing to close; the
			// same fos variable is reused for each car file.
			IOUtils.closeQuietly(fos);
		}
		for(int i = 1; i <= cars.length; i++) {
			RaceCar car = cars[i - 1];
			File carResult = new File(dir, "car_" + i + "_result.txt");
			try {
				fos = new FileOutputStream(carResult);
				IOUtils.write(car.getPlace() + ":" + 
						race.getRaceTime(car), fos);
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
	}

	/**
	 * A missing options file throws FileNotFoundException out to main, while JSON parse or mapping
	 * errors are printed and leave the result null.
	 */
	private static CodeRallyOptions readOptions(File dir) throws IOException {
		CodeRallyOptions result = null;
		ObjectMapper mapper = new ObjectMapper();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(dir, "code_rally_options.txt"));
			try {
				result = mapper.readValue(fis, CodeRallyOptions.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} 
		} finally {
			IOUtils.closeQuietly(fis);
		}
		return result;
	}

	/**
	 * Reads cars until the first missing attributes file, so a gap ends the list: with car_1,
	 * car_2 and car_4 only two cars race, and with no car_1 the array is empty.
	 */
	private static RaceCar[] readCars(File dir, File libDir, int trackId) 
			throws IOException, ClassNotFoundException, IllegalArgumentException {
		int carNumber = 1;
		Track track = Tracks.getTrack(trackId);
		ArrayList<RaceCar> cars = new ArrayList<RaceCar>();
		CarFactory factory = new CarFactory(new LocalFileSystem(), track.getScale());
		
		while(true) {
			String carPrefix = "car_" + carNumber;
			File attributesFile = new File(dir, carPrefix + "_attributes.json");
			if(!attributesFile.exists()) {
				break;
			}
			CarAttributes attributes = readCarAttributes(attributesFile);
			// The track's scale replaces whatever scale the JSON held, matching the scale given to
			// the factory.
			attributes.setScale(track.getScale());
			
			CarListener listener = buildCarListener(dir, carPrefix, libDir);
			
			File settingsFile = new File(dir, carPrefix + "_settings.txt");
			// Expected as six colon-separated fields: vehicle type, then checkpoint, off-track,
			// opponent and start AI ids, then the user. For X:2:-1:0:-1:u the car gets checkpoint
			// AI 2 and opponent AI 0, keeps its defaults for the other two, and has user u. Fewer
			// fields throw ArrayIndexOutOfBoundsException and a bad id throws
			// NumberFormatException, both caught in main.
			String[] settings = readCarSettings(settingsFile);
			String vehicleType = settings[0];
			
			RaceCar raceCar = factory.getCar(vehicleType, attributes);
			raceCar.setListener(listener);
			
			int id = Integer.parseInt(settings[1]);
			if(id >= 0)
				raceCar.getAI().setCheckpointAI(CheckpointAI.getById(id));
			
			id = Integer.parseInt(settings[2]);
			if(id >= 0)
				raceCar.getAI().setOfftrackAI(OffTrackAI.getById(id));
			
			id = Integer.parseInt(settings[3]);
			if(id >= 0)
				raceCar.getAI().setOpponentAI(OpponentInProximityAI.getById(id));
			
			id = Integer.parseInt(settings[4]);
			if(id >= 0)
				raceCar.getAI().setStartAI(RaceStartAI.getById(id));
			
			// Taken as read, without trimming, so a trailing newline in the file ends up in the
			// user string.
			raceCar.setUser(settings[5]);
			
			cars.add(raceCar);
			carNumber++;
		}
		return cars.toArray(new RaceCar[0]);
	}
	
	private static String[] readCarSettings(File settingsFile) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(settingsFile);
			// String.split drops trailing empty strings, so a file ending in a colon, such as
			// X:1:2:3:4:, yields five fields and readCars fails at settings[5].
			return IOUtils.toString(fis).split(":");
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}

	private static CarAttributes readCarAttributes(File attributesFile) 
			throws FileNotFoundException {
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(attributesFile);
			return JsonCarAttributes.fromJson(fis);
		} finally {
			IOUtils.closeQuietly(fis);
		}
	}
	
	private static CarListener buildCarListener(File dir, String carPrefix, File libDir) 
			throws IOException, ClassNotFoundException, IllegalArgumentException {
		// The AI file is any file in dir whose name starts with car_N_source. car_1_source cannot
		// match car_10's files, since they differ at the character after car_1.
		String aiPrefix = carPrefix + "_source";
		File sourceCode = getAIFile(dir, aiPrefix);
		FileInputStream fis = null;
		
		if(sourceCode != null) {
			String source;
			try {
				fis = new FileInputStream(sourceCode);
				source = IOUtils.toString(fis);
			} finally {
				IOUtils.closeQuietly(fis);
			}
			
			CarAIBuilder builder = new CarAIBuilder(RaceProcess.class.getClassLoader());
			builder.setSource(source);
			// The class name is the file name with the prefix cut off, so car_1_sourceMyCar gives
			// MyCar; any extension would stay in the name.
			builder.setClassName(sourceCode.getName().substring(aiPrefix.length()));
			builder.setClasspath(getClasspath(libDir));
			CarAIBuilder.CompilationResult result = builder.compile();
			// A car whose AI does not compile races without one; its errors go to the log.
			for (Diagnostic<?> error : result.getErrors()) {
				System.err.println(carPrefix + " AI error at line " + error.getLineNumber() + ": "
						+ error.getMessage(Locale.ENGLISH));
			}
			return result.getListener();
		}
		return new DefaultCarAI();
	}

	private static List<File> getClasspath(File libDir) {
		List<File> files = new ArrayList<File>(LIBS.length);
		for(String lib : LIBS) {
			files.add(new File(libDir, lib));
		}
		return files;
	}
	
	private static File getAIFile(File dir, String prefix) {
		// listFiles gives no guaranteed order, so if several files share the prefix, the one
		// returned is whichever the file system lists first.
		for(File f : dir.listFiles()) {
			if(f.getName().startsWith(prefix))
				return f;
		}
		return null;
	}
}
