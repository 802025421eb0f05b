/*
 * Opens a rendered debug video on the local desktop, falling back through three targets in a fixed
 * order: the video file itself, a script under resources/test, and the resources/rendered_videos
 * directory. openVideo() runs init() once to fill the shared static Desktop and File fields. It
 * then calls openVideo(i) for i from 0 up to NUM_METHODS - 1 and stops at the first attempt that
 * returns true. Each attempt prints what it is trying to standard output and reports the outcome
 * through the coderally logger.
 */
package com.ibm.coderally.graphics.internal;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class Debug {
	public static final String copyrightStatement = "[Restricted Materials of Sample Vendor] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Sample Vendor International License Agreement for non warranted Sample Vendor\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright Sample Vendor 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Sample Vendor.\nFrom the ILA for non warranted Sample Vendor software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Sample Vendor provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	private static final Logger log = Logger.getLogger("coderally");
	
	public static Desktop desktop;
	public static File video;
	public static File script;
	public static File directory;
	/**
	 * Read only inside init(), so assigning a new path after the first openVideo() call does not
	 * change the file that case 0 opens.
	 */
	public static String OUTPUT = "/rendered_videos/debug.mp4";
	/**
	 * Set as the last step of init(). If Desktop.getDesktop() throws (for example
	 * HeadlessException in a headless environment), the flag stays false and the next openVideo()
	 * runs init() again.
	 */
	private static boolean ready = false;
	/**
	 * With 3 the loop tries cases 0, 1 and 2; any index from 3 up reaches the default branch and
	 * returns false.
	 */
	private static int NUM_METHODS = 3;
	
	public static void init() {
		desktop = Desktop.getDesktop(); 
		video = new File(OUTPUT);
		
		// Batch script that opens the video
		script = new File("resources/test/open_video.bat");
		directory = new File("resources/rendered_videos");
		ready = true;
	}
	
	public static boolean openVideo() {
		if (!ready) {
			init();
		}
		
		// The script and the directory are tried only after opening the video directly has failed.
		for (int i = 0; i < NUM_METHODS; i++) {
			if (openVideo(i)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Precondition: init() has run, or desktop is null and this throws NullPointerException. A
	 * missing file (IllegalArgumentException from Desktop.open) fails like an IOException, so the
	 * next method is tried.
	 */
	public static boolean openVideo(int method) {
		switch(method) {
		case 0:
			// The prompt has no newline and goes to standard output, while the outcome goes
			// through the logger, so the two may not appear on the same line.
			System.out.print("Attempting to open directly...");
			try {
				desktop.open(video);
			} catch (IOException | IllegalArgumentException e) {
				log.info("failed.");
				return false;
			}
			break;
		case 1:
			System.out.print("Attempting to open through command line...");
			try {
				desktop.open(script);
			} catch (IOException | IllegalArgumentException e) {
				log.info("failed.");
				return false;
			}
			break;
		case 2:
			System.out.print("Attempting to open corresponding directory...");
			try {
				desktop.open(directory);
			} catch (IOException | IllegalArgumentException e) {
				log.info("failed.");
				return false;
			}
			break;
		default:
			log.info("It just ain't working. Do it yourself.");
			return false;
		}
		log.info("success.");
		return true;
	}
}
