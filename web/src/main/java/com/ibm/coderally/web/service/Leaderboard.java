/*
 * Handles GET on /Leaderboard. It normalises the view, track and page parameters, then asks the
 * connection for the page count, the rank of a named racer if one is given, and the page of leader
 * rows. It stores these as request attributes and forwards to the leaderboard JSP.
 */
package com.ibm.coderally.web.service;

import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.db.shared.UbiDBConnection;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The leaderboard page: racers by most wins or by fastest time (view=fastestTime), on all tracks
 * or one (track), 20 a page (page), and the rank of the racer named by user.
 */
@WebServlet("/Leaderboard")
public class Leaderboard extends DatabaseServletUbi {
	private static final long serialVersionUID = 1L;
	private static final String JSP = "jsp/leaderboard.jsp";
	private static final int MAX_ROW_COUNT = 20;

	@Override
	protected void doGet(UbiDBConnection conn, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String view = "fastestTime".equals(request.getParameter("view")) ? "fastestTime" : "mostWins";
		// A track id with no SafeTrackList entry is replaced by -1.
		int track = SubmitVehicle.toInteger(request.getParameter("track"), -1);
		if (SafeTrackList.getTrack(track) == null) {
			track = -1;
		}
		// The float division keeps the remainder before rounding up: 41 racers give ceil(2.05) = 3
		// pages, and 0 racers still give 1.
		int pageCount = (int) Math.max(1, Math.ceil(conn.getTotalUsersByTrackId(track) / (float) MAX_ROW_COUNT));
		// Clamps the requested page into 1..pageCount, so page=9 of 3 shows page 3 and page=0
		// shows page 1.
		int page = Math.min(Math.max(1, SubmitVehicle.toInteger(request.getParameter("page"), 1)), pageCount);
		String user = request.getParameter("user");
		// The rank is looked up only for a non-empty name made of letters, digits and underscores.
		if (user != null && !user.isEmpty() && Util.checkInput(user)) {
			request.setAttribute("user", user);
			request.setAttribute("rank", conn.getRankOfUser(user, view, track));
		}
		request.setAttribute("rows", conn.getLeaders(view, track, page, MAX_ROW_COUNT, 1, 0, 0));
		request.setAttribute("view", view);
		request.setAttribute("track", track);
		request.setAttribute("tracks", SafeTrackList.getTracks());
		request.setAttribute("currentPage", page);
		request.setAttribute("pageCount", pageCount);
		request.getRequestDispatcher(JSP).forward(request, response);
	}
}
