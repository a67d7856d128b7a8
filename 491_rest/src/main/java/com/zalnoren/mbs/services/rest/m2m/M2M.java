package com.zalnoren.mbs.services.rest.m2m;

import com.zalnoren.mbs.services.rest.VersionResource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Defines resources for M2M REST services.
 *
 * {@link M2MResource M2M_Resource} provides a list of hypertext links to all the RESTful M2M APIs.<br/>
 */
@ProviderType
@Path(M2MConstants.M2M_BASE_RESOURCE_PATH)
public interface M2M {

    /**
     * Returns the {@link M2MResource M2M_Resource} representation of the M2M REST API.
     * 
     * @return The <code>M2M_Resource</code> resource representation.
     * 
     * @throws WebApplicationException
     *             Throws {@link WebApplicationException} if an unrecoverable internal server error occurs.
     * <br/>
     * <br/>
     * Error Codes:<br/>
     * 
     * {@link com.zalnoren.mbs.services.rest.error.GeneralErrorCodes#UNKNOWN_ERROR} - Thrown in case of unspecified
     * error in the M2M REST services implementation.
     * 
     */
    @GET
    M2MResource getM2M() throws WebApplicationException;

    /**
     * Served at the version sub-path under the m2m base path. It shares the same
     * WebApplicationException error contract as getM2M.
     */
    @GET
    @Path("version")
    VersionResource getVersion() throws WebApplicationException;
}
