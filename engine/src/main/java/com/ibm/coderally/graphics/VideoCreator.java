package com.ibm.coderally.graphics;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.TestVideoCreator;
import com.ibm.coderally.geo.Rotation;
import com.ibm.coderally.track.Race;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Replays recorded race data through a GraphicsEngine. It renders once per recorded frame and
 * returns what the engine's buildVideo() yields.
 */
public class VideoCreator {

	public static final String copyrightStatement = "[Restricted Materials of Acme] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the Acme International License Agreement for non warranted Acme\nsoftware (ILA).\n\nCode Rally\n\n\u00a9 Copyright Acme Widgets 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with Acme Widgets.\nFrom the ILA for non warranted Acme software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. Acme provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	
	private int playerID;
	/**
	 * Stays null unless some renderable's ID equals playerID. While it is null, frames are
	 * rendered whole instead of clipped.
	 */
	private RenderableImpl player = null;
	GraphicsEngine engine;
	
	/**
	 * Create an instance of the VideoCreator
	 * @param playerID ID of the renderable the rendered frames are clipped around; if none matches, full frames are rendered
	 */
	public VideoCreator(int playerID) {
		this.playerID = playerID;
	}
	
	/**
	 * Renders a video from a gzip-compressed frame-data resource with the supplied path. 
	 * @param resourcePath classpath resource path of the compressed frame data
	 * @return the result of the engine's buildVideo(), or null if the data could not be opened
	 */
	public String createVideoFromFile(String resourcePath) {
		InputStream resource = TestVideoCreator.class.getResourceAsStream(resourcePath);
		try{
			if(resource == null) {
				throw new FileNotFoundException(resourcePath);
			}
			// Only failures while opening the gzip stream return null here. Read and parse errors
			// inside createVideoFromStream surface as RuntimeException instead.
			return createVideoFromStream(new BufferedInputStream(new GZIPInputStream(resource)));
		} catch (IOException e) {
			e.printStackTrace();
			IOUtils.closeQuietly(resource);
			return null;
		}
	}
	
	/**
	 * Same as createVideoFromFile, but for a caller-supplied gzip stream. The stream is closed
	 * once rendering ends or fails.
	 */
	public String createVideoFromCompressedStream(InputStream stream) {
		try{
			return createVideoFromStream(new BufferedInputStream(new GZIPInputStream(stream)));
		} catch (IOException e) {
			e.printStackTrace();
			IOUtils.closeQuietly(stream);
			return null;
		}
	}
	
	
	/**
	 * Renders a video from an Inputstream containing all of the raw frame data.
	 * @param stream An InputStream containing all of the frame data
	 * @return the result of the engine's buildVideo()
	 */
	public String createVideoFromStream(InputStream stream) {
		ObjectMapper m = new ObjectMapper();
		Race.RaceFile f;
		try {
			f = m.readValue(stream, Race.RaceFile.class);
			// Renderable IDs double as indexes into frame 0's renderables, so each ID must be a
			// valid index there.
			for(Race.RenderObj obj: f.getRenderables()) {
				RenderableImpl o = f.getFrames()[0].getRenderables()[obj.getID()];
				o.setScale(f.getScale());
				o.setImageURL(obj.getImageURL());
				o.setOpacity(obj.getOpacity());
				// The ID 0 renderable's image sets the video size, so it must come first in the
				// list. The engine does not exist until it is reached.
				if(obj.getID() == 0) {
					engine = new GraphicsEngine(o.getImage().getWidth(), o.getImage().getHeight()+1);	
				}
				if(obj.getID() == playerID) {
					player = o;
				}
				engine.addElement(o);
			}
			
			// One recorded frame lasts the engine's frame time times the recording interval.
			engine.setFrameTimeInMsecs(f.getEngineFrameTimeInMsecs() * f.getVideoStreamEveryNthFrame());
			for(Race.Frame frame: f.getFrames()) {
				for(RenderableImpl r: frame.getRenderables()) {
					// Elements are fetched by ID as a list index. This holds only if they were
					// added above in ID order.
					RenderableImpl o = (RenderableImpl) engine.getElements().get(r.getId());
					// Changed rotations and positions, and the opacity, are pushed to the element.
					if(o.getRadians() != r.getRadians()) {
						o.setRotation(new Rotation(r.getRadians()));
					}
					if(o.getPosition().getDistance(r.getPosition()) != 0.0) {
						o.setPosition(r.getPosition());
					}
					o.setOpacity(r.getOpacity());
				}
				// Runs after every renderable of this frame is updated, so the clip follows the
				// player's position in this frame.
				renderFrame();
			}
			
			return engine.buildVideo();
			
		} catch (JsonParseException e) {
			throw new RuntimeException(e);
		} catch (JsonMappingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Covers both success and failure. A failed close is ignored so it cannot replace the
			// returned result or the original exception.
			if(stream != null) {
				try {
					stream.close();
				} catch (IOException e) {}
			}
		}
	}
	
	
	private void renderFrame() {
		if(player != null) {
			engine.renderClippedFrame(player.getPosition());
		} else {
			engine.renderFrame();
		}
	}
	
	
}
