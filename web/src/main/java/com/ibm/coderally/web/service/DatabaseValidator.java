/*
 * Validates stored race times on a GET to /DatabaseValidator and replies with a plain confirmation
 * line.
 */
package com.ibm.coderally.web.service;

import com.ibm.coderally.web.db.shared.UbiDBConnection;

import java.io.IOException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/DatabaseValidator")
public class DatabaseValidator extends DatabaseServletUbi {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(UbiDBConnection conn, HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
    	try
    	{
        	conn.validateRaceTimes();
        	
        	resp.getWriter().print("Race times validated.");
    	}
    	finally
    	{
    		if (conn != null)
    		{
    			// The base class also closes this connection after the handler returns; close
    			// failures here are ignored.
    			try { conn.close(); } catch (Throwable t) { }
    		}
    	}
    }
}
