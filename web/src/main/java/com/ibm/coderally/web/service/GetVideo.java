/*
 * Sends a race's stored video, a gzip-compressed JSON document, for the race_id parameter,
 * reshaped to match the client's video_version. With no version it is re-encoded through Jackson
 * into the shape RaceFile11 describes, keeping only objs, frames, scale and checkpoints. With
 * "1.2" the JSON tree is parsed and every scalar "damage" entry is removed recursively. Any other
 * version receives the bytes as stored. Each converter decompresses, transforms and re-compresses,
 * so the client always receives gzip data, and a race with no data gets 204.
 */
package com.ibm.coderally.web.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Servlet implementation class GetVideo
 */
@WebServlet("/GetVideo")
public class GetVideo extends DatabaseServletUbi {
    public static final String copyrightStatement = "[Restricted Materials of ExampleCo] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the ExampleCo International License Agreement for non warranted ExampleCo\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright ExampleCo Corporation 2012.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with ExampleCo Corp.\nFrom the ILA for non warranted ExampleCo software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. ExampleCo provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
	/**
	 * Shared "coderally" logger, used only to report I/O failures while sending.
	 */
	private static final Logger log = Logger.getLogger("coderally");
	private static final long serialVersionUID = 1L;

	/**
	 * Shape sent to pre-1.2 clients: Jackson writes only these four fields under the JSON names
	 * given, so any other field of Race.RaceFile is dropped. The fields are package-private and
	 * are filled directly by convertVideoToOldVersion10.
	 */
	public static class RaceFile11 {
        @JsonProperty("objs")
        Race.RenderObj[] renderables;
        @JsonProperty("frames")
        Race.Frame[] frames;
        @JsonProperty("scale")
        float scale;
        @JsonProperty("checkpoints")
        CheckPoint[] checkpoints;

        public Race.RenderObj[] getRenderables() {
            return renderables;
        }

        public Race.Frame[] getFrames() {
            return frames;
        }

        public float getScale() {
            return scale;
        }

        public CheckPoint[] getCheckpoints() {
            return checkpoints;
        }
	}
	
	/**
	 * Gunzips the stored bytes, maps them onto Race.RaceFile, copies the four kept fields into a
	 * RaceFile11, serializes that and gzips the text again. Parse and mapping errors propagate;
	 * the only caller discards them and sends the original data instead.
	 */
	private static byte[] convertVideoToOldVersion10(byte[] raceData) throws JsonParseException, JsonMappingException, IOException {
	    ByteArrayInputStream bais = new ByteArrayInputStream(raceData);
        BufferedInputStream stream = new BufferedInputStream(new GZIPInputStream(bais));
        ObjectMapper mapper = new ObjectMapper();
        Race.RaceFile file = mapper.readValue(stream, Race.RaceFile.class);
        RaceFile11 old = new RaceFile11();
        old.checkpoints = file.getCheckpoints();
        old.frames = file.getFrames();
        old.renderables = file.getRenderables();
        old.scale = file.getScale();
        
        String result = mapper.writeValueAsString(old);
        
        // gzip result
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream os = new GZIPOutputStream(baos);
        // getBytes uses the platform default charset for the JSON text.
        os.write(result.getBytes());
        // Closing writes the gzip trailer; reading baos before this would return an incomplete
        // stream.
        os.close();
        return baos.toByteArray();
	}

	/**
	 * Unlike the 1.0 path this works on a generic JSON tree, so every field except the removed
	 * damage entries is kept. Lines from readLine are joined without their terminators; JSON
	 * meaning is unchanged because JSON strings cannot contain raw line breaks.
	 */
	private static byte[] convertVideoToOldVersion12(byte[] raceData) throws JsonParseException, JsonMappingException, IOException {
	    ByteArrayInputStream bais = new ByteArrayInputStream(raceData);
        BufferedInputStream stream = new BufferedInputStream(new GZIPInputStream(bais));
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while (null != (line = br.readLine())) {
            sb.append(line);
        }
        // we have the decompressed JSON text
        // deserialize here
        JSONObject json = JSONObject.parse(sb.toString());
      
        // iterate through the Json elements and remove the damage field
        recurseConvertToRace12(json);
      
        // gzip result
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream os = new GZIPOutputStream(baos);
        os.write(json.serialize().getBytes());
        os.close();
        return baos.toByteArray();
	}
	
	/**
	 * Walks an object depth-first, removing entries through the iterator so the map can change
	 * during the walk. Only scalar values whose key equals "damage" in any letter case are
	 * removed; a "damage" key holding an object or array is descended into and kept. Example:
	 * {"frames":[{"Damage":3,"x":1}]} becomes {"frames":[{"x":1}]}.
	 */
	private static void recurseConvertToRace12(JSONObject jobj) {
	  Iterator<Map.Entry<String, Object>> it = jobj.entrySet().iterator();
	  while (it.hasNext()) {
	    Map.Entry<String, Object> entry = it.next();
	    if (entry.getValue() instanceof JSONArray) {
          recurseConvertToRace12((JSONArray)entry.getValue());
	    }
	    else if (entry.getValue() instanceof JSONObject) {
	      recurseConvertToRace12((JSONObject)entry.getValue());
	    }
	    else {
	      if (entry.getKey().equalsIgnoreCase("damage")) {
	        it.remove();
	      }
	    }
	  }
	}
	
	/**
	 * Only object elements of an array are walked; scalars and nested arrays are skipped with a
	 * console message, so damage entries inside an array of arrays stay.
	 */
	private static void recurseConvertToRace12(JSONArray jarr) {
	  Iterator<Object> it = jarr.iterator();
	  while (it.hasNext()) {
	    Object next = it.next();
	    if (next instanceof JSONObject) {
	      recurseConvertToRace12((JSONObject)next);
	    }
	    else {
	      System.out.println("Unknown JSONArray element");
	    }
	  }
	}
	
	@Override
	protected void doGet(UbiDBConnection conn, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
        // Only IOException is caught here; an exception of another kind, such as
        // NumberFormatException from a non-numeric race_id, leaves this method.
        try {
            // Without race_id nothing is written and the response keeps its default status.
            if (req.getParameter("race_id") != null) {
                String videoVersion;
                int raceId;
                RaceDb reqRace;
                
                // Get the version of the video that is requested
                videoVersion = req.getParameter("video_version");
                
                // Request the video data from the database
                raceId = Integer.valueOf(req.getParameter("race_id"));
                reqRace = conn.getRaceByIdWithRaceData(raceId);

                // If video data exists
                ServletOutputStream servOut;
                byte[] raceData;
                
                if (reqRace != null) {
                    // The stream is obtained before the data is checked, so the finally block
                    // closes it on every path, including the 204 case.
                    servOut = resp.getOutputStream();
                    
                    try {
                        
                        // Get the video data as a byte array
                        raceData = reqRace.getRaceData();
                        
                        // A race row with null or zero-length data is answered with 204 and no
                        // body.
                        if (raceData == null || raceData.length == 0) {
                        	resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                        } else { 

                            // Convert the video to the requested version, if version is incompatible
                            // with current video format
                            if (videoVersion == null) {
                            	// A request without video_version is treated as coming from a
                            	// pre-1.2 client.
                            	System.out.println("Converting video format for pre-1.2 client.");
                            	try {
                            		raceData = convertVideoToOldVersion10(raceData);
                            	} catch (Exception e) {
                            		// conversion failed - the original data is sent unchanged
                            	}
                            } else if (videoVersion.equals("1.2")) {
                            	// Failures here are not caught locally; an IOException reaches the
                            	// outer handler and is logged, and nothing is written.
                            	raceData = convertVideoToOldVersion12(raceData);
                            }
                        
                            // Set the content length and status, and write to the output stream
                            resp.setContentLength(raceData.length);
                            resp.setStatus(HttpServletResponse.SC_OK);
                            servOut.write(raceData, 0, raceData.length);                            
                            servOut.flush();
                        }
                                          
                    } finally {
                        if (servOut != null) {
                            servOut.close();
                        }
                    }
        
                } else {
                    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                }
        
            }
    
        } catch (IOException e) {
            // Errors while reading, converting or writing are logged as warnings and not reported
            // to the client in any other way.
            log.log(Level.WARNING, "Error sending race video", e);
        }
		
	}

}
