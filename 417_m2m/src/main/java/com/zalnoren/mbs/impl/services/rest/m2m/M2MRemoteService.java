/*
 * Serves the /m2m path by returning the resources that M2MRemoteServiceFactory builds once, so
 * each request gets the same shared objects and none are built per call.
 */
package com.zalnoren.mbs.impl.services.rest.m2m;

import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.m2m.M2M;
import com.zalnoren.mbs.services.rest.m2m.M2MResource;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

@Path("/m2m")
public class M2MRemoteService implements M2M {

    @Override
    public M2MResource getM2M() throws WebApplicationException {
        return M2MRemoteServiceFactory.getM2MResource();
    }

    @Override
    public VersionResource getVersion() throws WebApplicationException {
        return M2MRemoteServiceFactory.getVersionResource();
    }
}
