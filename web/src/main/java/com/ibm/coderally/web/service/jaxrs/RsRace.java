/*
 * Serves GET GetRace and picks one mode from the query parameters in fixed priority: race_id, then
 * user_id, then all_races, then limited_races. Each mode reads RaceDb records through a single
 * connection from UbiDBFactory. It converts each record with RaceDb.toJsonRace and wraps the
 * results in an RsRacesResponse serialized by Util.toJson. The list modes pass their records
 * through restrictMaxListSize, which sorts by ascending id and keeps only the highest ids. The
 * connection is closed in the finally block, whichever branch returns.
 */
package com.ibm.coderally.web.service.jaxrs;

import com.ibm.coderally.web.db.shared.RaceDb;
import com.ibm.coderally.web.db.shared.UbiDBConnection;
import com.ibm.coderally.web.db.shared.UbiDBFactory;
import com.ibm.coderally.web.model.Race;
import com.ibm.coderally.web.service.Util;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/GetRace")
@Api(CodeRallyRsApplication.API_DESCRIPTION)
public class RsRace {

    /**
     * Injected by the container and passed to toJsonRace for each race it converts.
     */
    @Context
    ServletContext context;

    /**
     * Only the first non-null parameter in priority order is used, and the others are ignored. Any
     * non-null all_races value, even "false", selects all races.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(response = RsRacesResponse.class, value = "Retrieve race data for ongoing, or previous races", notes = "When calling this API, specify only one of: race_id, user_id, or all_races/limited_races.")
    public Response getRaces(@ApiParam(value = "Race id to request detailed data") @QueryParam(value = "race_id") Integer race_id,
            @ApiParam(value = "User's id, to retrieve all his or her races") @QueryParam(value = "user_id") Integer user_id,
            @ApiParam(value = "Only applicable if user_id is specified: Number of individual results to fetch") @QueryParam(value = "fetch_number") Integer fetch_number,
            @ApiParam(value = "Specify true to retrieve all available races") @QueryParam(value = "all_races") String all_races,
            @ApiParam(value = "Get a fixed number of all races") @QueryParam(value = "limited_races") Integer limited_races) {

        final UbiDBConnection conn = UbiDBFactory.getInstance().getConnection();

        try {
            if (race_id != null) {
                final RaceDb race = conn.getRaceById(race_id);
                final RsRacesResponse response = new RsRacesResponse();
                // An unknown race id is not an error here; it gives success false with no race and
                // still returns HTTP 200.
                if (race != null) {
                    response.setSuccess(true);
                    response.setRace(RaceDb.toJsonRace(conn, race, context));
                } else {
                    response.setSuccess(false);
                }
                return Response.ok(Util.toJson(response)).build();

            } else if (user_id != null) {
                Set<RaceDb> races = null;
                // fetch_number is read only in this user branch.
                if (fetch_number != null) {
                    races = conn.getRaces(user_id, fetch_number);
                } else {
                    races = conn.getRaces(user_id);
                }
                // Capped at 300 races. For example, 450 races sorted by id keep the 151st through
                // 450th, which are the 300 largest ids.
                final List<RaceDb> sortedList = restrictMaxListSize(races, 300);

                final ArrayList<Race> jsonRaces = new ArrayList<Race>();
                for (final RaceDb race : sortedList) {
                    jsonRaces.add(RaceDb.toJsonRace(conn, race, context));
                }

                final RsRacesResponse response = new RsRacesResponse();
                response.setRaces(jsonRaces.toArray(new Race[jsonRaces.size()]));
                response.setSuccess(true);
                return Response.ok(Util.toJson(response)).build();

            } else if (all_races != null) {
                final Set<RaceDb> races = conn.getAllRaces();
                final List<RaceDb> sortedList = restrictMaxListSize(races, 300);

                final ArrayList<Race> jsonRaces = new ArrayList<Race>();
                for (final RaceDb race : sortedList) {
                    jsonRaces.add(RaceDb.toJsonRace(conn, race, context));
                }

                final RsRacesResponse response = new RsRacesResponse();
                response.setRaces(jsonRaces.toArray(new Race[jsonRaces.size()]));
                response.setSuccess(true);
                return Response.ok(Util.toJson(response)).build();
            } else if (limited_races != null) {
                final Set<RaceDb> races = conn.getLimitedRaces(limited_races);
                // limited_races serves both as the limit passed to the database and as the cap on
                // the sorted list.
                final List<RaceDb> sortedList = restrictMaxListSize(races, limited_races);

                final ArrayList<Race> jsonRaces = new ArrayList<Race>();
                for (final RaceDb race : sortedList) {
                    jsonRaces.add(RaceDb.toJsonRace(conn, race, context));
                }

                final RsRacesResponse response = new RsRacesResponse();
                response.setRaces(jsonRaces.toArray(new Race[jsonRaces.size()]));
                response.setSuccess(true);
                return Response.ok(Util.toJson(response)).build();
            }

        } finally {
            // Each return inside the try runs this block first, and the conversions that use conn
            // have finished before it closes.
            conn.close();
        }

        // Reached only when no mode parameter was given; the response reports failure but still
        // carries HTTP 200.
        final RsRacesResponse response = new RsRacesResponse();
        response.setSuccess(false);
        return Response.ok(Util.toJson(response)).build();
    }

    /**
     * Copies the input into a new list so the caller's Set is left as it was, then sorts the copy
     * by ascending id. It returns either the whole copy or a view of its tail.
     */
    private static List<RaceDb> restrictMaxListSize(final Collection<RaceDb> list, final int maxSize) {
        // Sort the full list
        List<RaceDb> sortedList = new ArrayList<RaceDb>();
        sortedList.addAll(list);
        Collections.sort(sortedList, new Comparator<RaceDb>() {
            @Override
            public int compare(RaceDb o1, RaceDb o2) {
                return o1.getId() - o2.getId();
            }
        });

        if (sortedList.size() > maxSize) {
            // For example, 5 races with maxSize 3 give subList(2, 5), which keeps the three
            // largest ids; with maxSize 0 the result is empty.
            sortedList = sortedList.subList(sortedList.size() - maxSize, sortedList.size());
        }
        return sortedList;
    }
}
