/*
 * Sends a race's stored video decompressed, for the race_id parameter. The race is read together
 * with its data, and the gzip bytes are inflated and copied to the response in 2048-byte chunks.
 * No version conversion is done here, so the client receives the JSON text as it was stored. A
 * missing race or empty data gives 204, and the response carries no content length because the
 * inflated size is known only after copying ends.
 */
package com.ibm.coderally.web.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.track.Race;
import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.UbiDBConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class GetVideoData
 */
@WebServlet("/GetVideoData")
public class GetVideoData extends DatabaseServletUbi {
  public static final String copyrightStatement = "[Restricted Materials of ExampleCo] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the ExampleCo International License Agreement for non warranted ExampleCo\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright ExampleCo Corporation 2015.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with ExampleCo Corp.\nFrom the ILA for non warranted ExampleCo software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. ExampleCo provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";
  /**
   * Shared "coderally" logger, used only for I/O failures while sending.
   */
  private static final Logger log = Logger.getLogger("coderally");
  private static final long serialVersionUID = 1L;

  /**
   * Data holder that Jackson would write under the JSON names objs, frames, scale and checkpoints;
   * the fields are package-private and read through the getters.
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

  @Override
  protected void doGet(UbiDBConnection conn, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    try {
      // Without race_id nothing is written and the default status stands.
      if (req.getParameter("race_id") != null) {
        int raceId;
        RaceDb reqRace;

        // Request the video data from the database
        raceId = Integer.valueOf(req.getParameter("race_id"));
        reqRace = conn.getRaceByIdWithRaceData(raceId);

        // If video data exists
        ServletOutputStream servOut;
        byte[] raceData;

        if (reqRace != null) {
          // Obtained before the data checks so that the finally block closes it on every path.
          servOut = resp.getOutputStream();

          try {
            // Get the video data as a byte array
            raceData = reqRace.getRaceData();

            // Null or zero-length stored data is answered with 204 and no body.
            if (raceData == null || raceData.length == 0) {
              resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
              // send the decompressed video data
              ByteArrayInputStream bais = new ByteArrayInputStream(raceData);
              // GZIPInputStream reads the gzip header here, so data that is not gzip fails at this
              // point, outside the inner catch, and reaches the IOException handler.
              BufferedInputStream stream = new BufferedInputStream(new GZIPInputStream(bais));
              byte[] buffer = new byte[2048];
              try {
                int length = 0;
                // read returns -1 at the end of the inflated data, ending the loop; each chunk
                // holds at most 2048 bytes.
                while ((length = stream.read(buffer)) > 0) {
                  servOut.write(buffer, 0, length);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              finally {
                // Closing the buffered stream also closes the gzip stream beneath it.
                stream.close();
                bais.close();
              }
              
              servOut.flush();
            }
          } finally {
            if (servOut != null) {
              servOut.close();
            }
          }

        } else {
          // No race with this id: 204 with no body.
          resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }

      }

    } catch (IOException e) {
      // I/O failures are logged as warnings, not reported to the client in any other way.
      log.log(Level.WARNING, "Error sending race video", e);
    }

  }
}
