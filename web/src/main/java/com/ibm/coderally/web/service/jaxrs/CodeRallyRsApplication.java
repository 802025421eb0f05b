/*
 * Registers the REST resources under the path prefix /jaxrs/v1 and supplies the description text
 * that every resource uses in its @Api annotation.
 */
package com.ibm.coderally.web.service.jaxrs;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * Start up JAX-RS
 */
@ApplicationPath("/jaxrs/v1")
public class CodeRallyRsApplication extends Application {

    public static final String API_DESCRIPTION = "Code Rally Web service interface";

    @Override
    public Set<Class<?>> getClasses() {

        // A fresh set is built on each call. Because it is not empty, only the listed classes are
        // served, so a new resource must be added here.
        final HashSet<Class<?>> hs = new HashSet<Class<?>>();
        hs.add(RsTrack.class);
        hs.add(RsRace.class);
        hs.add(RsUser.class);
        hs.add(RsServerVersion.class);
        hs.add(RsVehicle.class);
        hs.add(RsAIAttributes.class);

        return hs;
    }
}
