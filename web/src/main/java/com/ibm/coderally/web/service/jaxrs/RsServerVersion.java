/*
 * Serves GET GetServerVersion. It returns a bean holding a fixed version string and lets the
 * JAX-RS provider write it as JSON, rather than calling Util.toJson.
 */
package com.ibm.coderally.web.service.jaxrs;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/GetServerVersion")
@Api(CodeRallyRsApplication.API_DESCRIPTION)
public class RsServerVersion {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Retrieve the current Code Rally API version")
	public RsServerVersionResponse getServerVersion() {
		final RsServerVersionResponse result = new RsServerVersionResponse();
		// The string is a literal, so it has to be updated by hand whenever the API version
		// changes.
		result.setVersion("1.5.0.0");
		return result;
	}

}
