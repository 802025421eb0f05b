/*
 * Serves GET GetUser, which looks up a user by name and creates the user if none exists. It
 * returns the stored name, the id, and whether the user was newly created. A name is validated
 * first; a rejected name yields success false with an error reason. The connection from
 * UbiDBFactory is closed in finally before the response is serialized.
 */
package com.ibm.coderally.web.service.jaxrs;

import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.db.shared.UserDb;
import com.ibm.coderally.web.service.Util;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/GetUser")
@Api(CodeRallyRsApplication.API_DESCRIPTION)
public class RsUser {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(response = RsUserResponse.class, value = "Get or create a new user. If the user_name does not exist, it will be created and the ID will be returned to the user.")
	public Response getUser(@ApiParam(value = "User name of racer, used to create or retrieve user data.") @QueryParam("user_name") String name) {

		final RsUserResponse response = new RsUserResponse();

		final UbiDBConnection conn = UbiDBFactory.getInstance().getConnection();

		try {
			boolean newUser = false;

			// The rejected name is echoed inside brackets in the error reason.
			if (!Util.checkInput(name)) {
				// Invalid user name - use alpha, numeric and underscore
				response.setError_reason("Invalid username - letters, numbers and underscores only: [" + name + "]");
				response.setSuccess(false);

			} else if (name == null || name.length() == 0) {
				response.setSuccess(false);

			} else {
				UserDb user = conn.getUserByName(name);

				if (user == null) {
					user = new UserDb();
					user.setName(name);

					conn.createUser(user);
					newUser = true;
				}

				// Re-reads the user by id so the response shows the stored record. This relies on
				// createUser having set the new user's id.
				user = conn.getUserById(user.getId());

				response.setSuccess(true);
				response.setUser_name(user.getName());
				response.setNew_user(newUser);
				response.setUser_id(user.getId());
			}

		} finally {
			conn.close();
		}

		// The response is built after the connection has closed, and every outcome returns HTTP
		// 200.
		return Response.ok(Util.toJson(response)).build();
	}
}
