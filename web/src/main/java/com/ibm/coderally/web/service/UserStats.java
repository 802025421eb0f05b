/*
 * Loads per-user stats rows when a non-empty user parameter is given and puts them in the "rows"
 * request attribute as an array, then forwards to userstats.jsp.
 */
package com.ibm.coderally.web.service;

import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.model.UserStatsRow;

import java.io.IOException;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class UserStats
 */
@WebServlet("/UserStats")
public class UserStats extends DatabaseServletUbi {
    private static final long serialVersionUID = 1L;
    private final String JSP = "jsp/userstats.jsp";

    public UserStats()
    {
	super();
    }

    @Override
    protected void doGet(UbiDBConnection conn,
                         HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException
    {
	String user = request.getParameter("user");

	if ((user != null) && !user.isEmpty())
	{
	    List<UserStatsRow> rows = conn.getUserStats(user);
	    // Without a user the attribute stays unset, so the JSP receives no rows rather than an
	    // empty array.
	    request.setAttribute("rows", rows.toArray(new UserStatsRow[rows.size()]));
	}

	RequestDispatcher rd = request.getRequestDispatcher(JSP);
	rd.forward(request, response);
    }
}
