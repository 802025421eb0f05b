/*
 * Serves race records as JSON for GET /GetRace, using the connection that DatabaseServletUbi opens
 * and closes around the call. The first of race_id, user_id, all_races or limited_races present in
 * the query decides the lookup. Each list result passes through restrictMaxListSize, which sorts
 * by id and keeps the highest ids, before every record is converted with RaceDb.toJsonRace. With
 * none of those parameters the reply holds only success true.
 */
package com.ibm.coderally.web.service;

import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.model.Race;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/GetRace")
public class GetRace extends DatabaseServletUbi {

    public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\nCOMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\nconditions in the IBM International License Agreement for non warranted IBM\nsoftware (ILA).\n\nCode Rally\n\n(c) Copyright IBM Corporation 2012, 2015.\n\nU.S. Government Users Restricted Rights:  Use, duplication or disclosurerestricted by GSA ADP Schedule Contract with IBM Corp.\nFrom the ILA for non warranted IBM software:\n\nSOURCE COMPONENTS AND SAMPLE MATERIALS\n\nThe Program may include some components in source code form (\"Source\nComponents\") and other materials identified as Sample Materials. Licensee\nmay copy and modify Source Components and Sample Materials for internal use\nonly provided such use is within the limits of the license rights under this\nAgreement, provided however that Licensee may not alter or delete any\ncopyright information or notices contained in the Source Components or Sample\nMaterials. IBM provides the Source Components and Sample Materials without\nobligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\nEXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\nNON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\nAND FITNESS FOR A PARTICULAR PURPOSE.\n\nPROHIBITED USES\n\nLicensee may not use or authorize others to use the Program or any part of\nthe Program, alone or in combination with other products, in support of any\nof the following High Risk Activities: design, construction, control, or\nmaintenance of nuclear facilities, mass transit systems, air traffic control\nsystems, weapons systems, or aircraft navigation or communications, or any\nother activity where program failure could give rise to a material threat of\ndeath or serious personal injury.\n";

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(UbiDBConnection conn, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        resp.addHeader("Access-Control-Allow-Origin", "*");
        PrintWriter out = resp.getWriter();

        Map<String, Object> root = new HashMap<String, Object>();
        // A race_id wins over the other parameters when several are sent. A value that is not an
        // integer makes Integer.valueOf throw NumberFormatException, which the base class rethrows
        // as a ServletException.
        if (req.getParameter("race_id") != null)
        {
        	int raceId = Integer.valueOf(req.getParameter("race_id"));
        	RaceDb race = conn.getRaceById(raceId);

        	if (race != null)
        	{
        		root.put("success", true);
        		root.put("race", RaceDb.toJsonRace(conn, race, getServletContext()));
        	}
        	else
        	{
        		// An unknown id is reported through success false rather than through an error
        		// status.
        		root.put("success", false);
        	}
        }
        else if (req.getParameter("user_id") != null)
        {
        	int userId = Integer.valueOf(req.getParameter("user_id"));
        	String sFetchNumber = req.getParameter("fetch_number");
        	Set<RaceDb> races = null;

        	// Without fetch_number the getRaces(userId) overload is used; either way at most 300
        	// races are returned after trimming.
        	if (sFetchNumber != null)
        	{
        		int fetchNumber = Integer.valueOf(req.getParameter("fetch_number"));
        		races = conn.getRaces(userId, fetchNumber);
        	}
        	else
        	{
        		races = conn.getRaces(userId);
        	}

        	List<RaceDb> sortedList = restrictMaxListSize(races, 300);
        	ArrayList<Race> jsonRaces = new ArrayList<Race>();

        	for (RaceDb race : sortedList)
        	{
        		jsonRaces.add(RaceDb.toJsonRace(conn, race, getServletContext()));
        	}

        	root.put("success", true);
        	root.put("races", jsonRaces);
        }
        else if (req.getParameter("all_races") != null)
        {
        	Set<RaceDb> races = conn.getAllRaces();
        	List<RaceDb> sortedList = restrictMaxListSize(races, 300);
        	ArrayList<Race> jsonRaces = new ArrayList<Race>();

        	for (RaceDb race : sortedList)
        	{
        		jsonRaces.add(RaceDb.toJsonRace(conn, race, getServletContext()));
        	}

        	root.put("success", true);
        	root.put("races", jsonRaces);
        }
        else if (req.getParameter("limited_races") != null)
        {
        	// Clamped into 0..300 before use, so 500 becomes 300 and -5 becomes 0; with 0 the
        	// trimmed list is empty.
        	int limit = Integer.parseInt((req.getParameter("limited_races")));
        	limit = Math.max(0, Math.min(limit, 300));
        	Set<RaceDb> races = conn.getLimitedRaces(limit);
        	// Trimmed again with the same limit, so the reply holds at most limit races even if
        	// getLimitedRaces returns more.
        	List<RaceDb> sortedList = restrictMaxListSize(races, limit);
        	ArrayList<Race> jsonRaces = new ArrayList<Race>();

        	for (RaceDb race : sortedList)
        	{
        		jsonRaces.add(RaceDb.toJsonRace(conn, race, getServletContext()));
        	}

        	root.put("success", true);
        	root.put("races", jsonRaces);
        }
        else
        {
        	// No selector parameter was sent, so nothing is looked up and the response is just
        	// success true.
        	root.put("success", true);
        }
        
        out.write(Util.toJson(root));
    }	
	
	/**
	 * Copies the collection into a new list, sorts it by ascending getId(), and when it is longer
	 * than maxSize keeps the last maxSize entries. For example, 350 races with ids 1 to 350 and
	 * maxSize 300 yield ids 51 to 350. A list of 300 or fewer is returned whole, only sorted.
	 */
	private static List<RaceDb> restrictMaxListSize(Collection<RaceDb> list, int maxSize)
	{
		List<RaceDb> sortedList = new ArrayList<RaceDb>();
		sortedList.addAll(list);
		
		// Sort by ascending id so that the oldest races are dropped on overflow
		Collections.sort(sortedList, new Comparator<RaceDb>() {
			@Override
			public int compare(RaceDb o1, RaceDb o2) {
				return o1.getId() - o2.getId();
			}
			
		});
		
		if (sortedList.size() > maxSize)
		{
			// subList gives a view backed by the sorted copy made above, not by the caller's
			// collection.
			sortedList = sortedList.subList(sortedList.size() - maxSize, sortedList.size());
		}
		
		return sortedList;
	}
}
