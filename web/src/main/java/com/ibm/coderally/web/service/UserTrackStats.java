/*
 * Shows one user's results on one track, twenty rows per page, by filling request attributes and
 * forwarding to usertrackstats.jsp. doGet validates the user, then the track id against Tracks,
 * then the page number. It then queries the total count to derive pageCount, and fetches just the
 * requested page. Each failed check forwards to the same JSP through forwardError with an HTML
 * error message and a back link, and returns at once.
 */
package com.ibm.coderally.web.service;

import com.ibm.coderally.track.Tracks;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.model.UserTrackStatsRow;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class UserTrackStats
 */
@WebServlet("/UserTrackStats")
public class UserTrackStats extends DatabaseServletUbi {
    private static final long serialVersionUID = 1L;
    private static final String JSP = "jsp/usertrackstats.jsp";
	/**
	 * Page size, used both to compute pageCount and as the row limit passed to getUserTrackStats.
	 */
	private static final int MAX_ROW_COUNT = 20;

    public UserTrackStats()
    {
        super();
    }

    @Override
    protected void doGet(UbiDBConnection conn,
                         HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException
    {
        String user = request.getParameter("user");
        String track = request.getParameter("track");
        String pageNumberString = request.getParameter("page");
        int trackID = -1;
        int pageNumber = 1;
        
        
        if ((user == null) || user.isEmpty())
        {
        	forwardError(request, response, "No user name supplied<br>" +
        			"<a href=\"/CodeRallyWeb/Leaderboard\">Back to leaderboard</a>");
			return;
        }
        else
        {
	    	if(track == null)
	    	{
	    		// The user name goes into the link URL-encoded and into the visible text
	    		// HTML-escaped.
	    		forwardError (request, response, "No track name supplied<br>" +
	    				 "<a href=\"/CodeRallyWeb/UserStats?user=" + URLEncoder.encode(user, "UTF-8") + "\">Back to leaderboard for " + escapeHtml(user) + "</a>");
				return;
	    	}
	
	    	try {
	    		// A non-numeric track keeps trackID at -1, which the next check rejects.
	    		trackID = Integer.valueOf(track);
	    	} catch (NumberFormatException e) {}
	
	    	// Reject unknown tracks
	    	if(trackID == -1 || Tracks.getTrack(trackID) == null)
	    	{
	    		// Also reached when the id is numeric but Tracks.getTrack finds no such track.
	    		forwardError (request, response, "Invalid track<br>" +
	    				 "<a href=\"/CodeRallyWeb/UserStats?user=" + URLEncoder.encode(user, "UTF-8") + "\">Back to leaderboard for " + escapeHtml(user) + "</a>");
				return;
	    	}
	    	
	    	try {
	    		 if(pageNumberString != null) {
	    			 // Values below 1 become 1. A non-numeric page keeps the default of 1 after
	    			 // the stack trace is printed.
	    			 pageNumber = Integer.valueOf(pageNumberString);
	    			 if(pageNumber < 1)
	    				 pageNumber = 1;
	    		 }
	    	 } catch (NumberFormatException e)
	    	 {
	    		 e.printStackTrace();
	    	 }
	    	int resultCount = conn.getUserTrackStatsCount(user, trackID);
	    	// Example: 45 results give 45 / 20.0 = 2.25, rounded up to 3 pages; 0 results give 0
	    	// pages.
	    	int pageCount = (int)Math.ceil(resultCount / (float)MAX_ROW_COUNT);
			request.setAttribute("pageCount", pageCount);
			List<UserTrackStatsRow> rows = conn.getUserTrackStats(user, trackID, pageNumber, MAX_ROW_COUNT);
			request.setAttribute("rows", rows.toArray(new UserTrackStatsRow[rows.size()]));
			request.setAttribute("trackName", Tracks.getTrack(trackID).getName());
			request.setAttribute("currentPage", pageNumber);
	
			RequestDispatcher rd = request.getRequestDispatcher(JSP);
			rd.forward(request, response);
        }
    }

	/**
	 * Every error reuses the stats JSP with an "error" attribute in place of the rows.
	 */
	private static void forwardError(HttpServletRequest request,
			HttpServletResponse response, String error) throws ServletException, IOException {
		request.setAttribute("error", error);
		RequestDispatcher rd = request.getRequestDispatcher(JSP);
		rd.forward(request, response);
	}

	// The error message is rendered as HTML, so user input must be escaped
	private static String escapeHtml(String s) {
		// & is replaced first, so the entities added by later replacements are not escaped again.
		// Example: "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
