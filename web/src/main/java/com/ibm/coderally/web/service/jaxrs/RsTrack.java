/*
 * Serves GET GetTracks. It takes the track array from SafeTrackList, wraps it in an
 * RsTracksResponse marked successful, and serializes the response with Util.toJson.
 */
package com.ibm.coderally.web.service.jaxrs;

import com.ibm.coderally.web.db.shared.SafeTrackList;
import com.ibm.coderally.web.model.Track;
import com.ibm.coderally.web.service.Util;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/GetTracks")
@Api(CodeRallyRsApplication.API_DESCRIPTION)
public class RsTrack {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(response = RsTracksResponse.class, value = "Provides a list of available tracks where races may take place.")
    public Response getTracks() {
        final RsTracksResponse rtr = new RsTracksResponse();

        // The tracks come from a static accessor, so this resource opens no database connection
        // and has none to close.
        Track[] tracks = SafeTrackList.getTracks();

        rtr.setTracks(tracks);
        // Success is set without checking the array, so an empty track list still reports success.
        rtr.setSuccess(true);

        return Response.ok(Util.toJson(rtr)).build();
    }
}
