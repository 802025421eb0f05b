/*
 * Serves vehicle submission at the JAX-RS path SubmitVehicle by running the SubmitVehicle servlet
 * in-process. The parsed form is handed back to the servlet through a request wrapper's
 * getParameter. The servlet's output is captured through a response wrapper's writer into a
 * string, which becomes the JSON body.
 */
package com.ibm.coderally.web.service.jaxrs;

import com.ibm.coderally.web.service.SubmitVehicle;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

@Path("/SubmitVehicle")
@Api(CodeRallyRsApplication.API_DESCRIPTION)
public class RsVehicle {

	@Context
	ServletContext context;

	@Context
	HttpServletRequest request;

	@Context
	HttpServletResponse response;

	/**
	 * Hands the form to the SubmitVehicle servlet and answers what it writes. JAX-RS has read the
	 * form, so the servlet is given its fields as the request's parameters.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Enter a car in the next race on a track. Give the AI behaviour ids (checkpoint, offtrack, opponent, racestart), "
			+ "or file_name and source of a CarListener, or agent_uuid, file_name and compressedDataStream of a remote agent.")
	public Response submitVehicle(final MultivaluedMap<String, String> form) throws ServletException, IOException {
		// The servlet writes into this buffer instead of the real response, so its text can be
		// returned as the entity.
		final StringWriter body = new StringWriter();
		final PrintWriter writer = new PrintWriter(body);
		// The dispatcher is looked up by the servlet's class name, so the servlet must be
		// registered under that name.
		context.getNamedDispatcher(SubmitVehicle.class.getName()).include(new HttpServletRequestWrapper(request) {
			@Override
			public String getParameter(String name) {
				// Only the first value of a field is seen, and a missing field gives null; only
				// getParameter is redirected to the form.
				return form.getFirst(name);
			}
		}, new HttpServletResponseWrapper(response) {
			@Override
			public PrintWriter getWriter() {
				return writer;
			}
		});
		// Makes sure all written text has reached the StringWriter before it is read.
		writer.flush();
		// The status is always 200, so success or failure is reported only inside the JSON. The
		// header lets pages from any origin read the answer.
		return Response.ok(body.toString()).header("Access-Control-Allow-Origin", "*").build();
	}
}
