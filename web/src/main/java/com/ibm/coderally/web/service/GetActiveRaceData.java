/*
 * Answers GET /GetActiveRaceData with a JSON object holding only success set to true. Before that,
 * when the shared runningCars array has been set, it reads the acceleration of one car from it.
 */
package com.ibm.coderally.web.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.coderally.entity.cars.RaceCar;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/GetActiveRaceData")
public class GetActiveRaceData extends HttpServlet {
	
    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright IBM Corporation 2012, 2015.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	private static final long serialVersionUID = 1L;
    /**
     * Static and public, so it is shared by every request and servlet instance and can be assigned
     * from other classes; while it stays null the handler skips the car read.
     */
    public static RaceCar[] runningCars = null;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // CORS header letting browser pages from any origin read this response.
        resp.addHeader("Access-Control-Allow-Origin", "*");
        PrintWriter out = resp.getWriter();
        // null until the first race starts
        if (runningCars != null)
            runningCars[1].getAcceleration();

        // Nothing read from runningCars goes into this map, so the reply carries only the success
        // entry whether or not cars are running.
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("success", true);
        
        out.write(Util.toJson(root));
    }

    /**
     * Jackson-annotated id and name pair whose constructor takes the name first, the reverse
     * argument order of the Attribute class in GetAiAttributes.
     */
    private class Attribute {
        @JsonProperty
        int id;
        @JsonProperty
        String name;

        Attribute(String name, int id) {
            this.id = id;
            this.name = name;
        }
    }
}
