package com.ibm.coderally.graphics.internal;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Tries a series of ways to open the rendered debug video on the local desktop.
 */
public class Debug {

	public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Widgets 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Widgets.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	
	private static final Logger log = Logger.getLogger("coderally");

	public static Desktop desktop;
	public static File video;
	public static File script;
	public static File directory;
	public static String OUTPUT = "/rendered_videos/debug.mp4";
	
	private static boolean ready = false;
	private static int NUM_METHODS = 3;
	
	/**
	 * Must run before openVideo(int) is called directly, since its cases use desktop and the file
	 * targets. openVideo() calls it on first use.
	 */
	public static void init() {
		/*
		 * Prepare the desktop and the targets used to open a generated video
		 */
		desktop = Desktop.getDesktop();
		video = new File(OUTPUT);
		script = new File("resources/test/open_video.bat");
		directory = new File("resources/rendered_videos");
		ready = true;
	}
	
	public static boolean openVideo() {
		if(!ready) {
			init();
		}
		// Methods are tried in order, stopping at the first that succeeds. False means all three
		// failed.
		for(int method = 0; method < NUM_METHODS; method++) {
			if(openVideo(method)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true only if the chosen open call raised no IOException. Any method outside 0 to 2
	 * returns false.
	 */
	public static boolean openVideo(int method) {
		switch(method) {
		case 0:
			/*
			 * Method 1: open the video file directly
			 */
			System.out.print("Attempting to open directly...");
			try {
				desktop.open(video);
				// Leaves the switch so later cases are skipped and the success message is logged.
				break;
			} catch (IOException e) {
				log.info("failed.");
				return false;
			} 
		case 1: 
			/*
			 * Method 2: launch via a batch script
			 */
			System.out.print("Attempting to open through command line...");
			try {
				desktop.open(script);
				break;
			} catch (IOException e) {
				log.info("failed.");
				return false;
			} 
		case 2: 
			/*
			 * Method 3: open the output directory
			 */
			System.out.print("Attempting to open corresponding directory...");
			try {
				desktop.open(directory);
				break;
			} catch (IOException e) {
				log.info("failed.");
				return false;
			}
		default: 
			log.info("It just ain't working. Do it yourself.");
			return false;
		}

		log.info("success.");
		return true;
		
	}
	
}
