/*
 * Base class for servlets that need a database connection. The final doGet and doPost take a
 * connection from the UbiDBFactory singleton and pass it to the overloads that subclasses
 * override. They close the connection in a finally block, whether the handler returns or fails.
 * Any Throwable from a handler is rethrown wrapped in a ServletException, and errors while closing
 * are swallowed.
 */
package com.ibm.coderally.web.service;

import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DatabaseServletUbi extends HttpServlet {

	private static final long serialVersionUID = 1L;

    protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	// Acquired before the try, so if this call throws there is nothing to close and the
    	// exception reaches the container unwrapped.
    	UbiDBConnection conn = UbiDBFactory.getInstance().getConnection();

        try {
            doPost(conn, req, resp);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new ServletException(t);
        } finally {
            try {
                conn.close();
            } catch (Throwable t) {

            }
        }
    }

    protected void doPost(UbiDBConnection conn, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Override me
    }

    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	UbiDBConnection conn = UbiDBFactory.getInstance().getConnection();

        try {
            doGet(conn, req, resp);
        } catch (Throwable t) {
            // Unlike doPost, this path rethrows without printing the stack trace first.
            throw new ServletException(t);
        } finally {
            try {
                conn.close();
            } catch (Throwable t) {

            }
        }
    }

    protected void doGet(UbiDBConnection conn, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Override me
    }

}
