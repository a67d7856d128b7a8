/*
 * Turns Ditto and things-agent exceptions into JAX-RS WebApplicationExceptions whose response
 * carries the source exception's HTTP status code and its JSON as the body. JSON parse errors are
 * first wrapped in DittoJsonException so they take the Ditto path. One constructor also sets an
 * entity tag on the response.
 */
package com.zalnoren.mbs.impl.services.things.rest;

import com.zalnoren.mbs.services.things.agent.exceptions.ThingsException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

import org.eclipse.ditto.base.model.exceptions.DittoJsonException;
import org.eclipse.ditto.base.model.exceptions.DittoRuntimeException;
import org.eclipse.ditto.json.JsonParseException;

/**
 * WebApplicationException used to inform JAX-RS of a non-successful
 * HTTP response status code caused by a {@link DittoRuntimeException}
 * or a {@link ThingsException}.
 */
public class ThingsWebException extends WebApplicationException {
	 
    public ThingsWebException(final DittoRuntimeException dittoException) {
 
        super(Response
                .status(dittoException.getHttpStatus().getCode())
                .entity(dittoException.toJsonString())
                .build());
    }


    /**
     * Delegating gives a parse error the status and JSON of the wrapping DittoJsonException.
     */
    public ThingsWebException(final JsonParseException jsonException) {
        this(new DittoJsonException(jsonException));
    }
    
    public ThingsWebException(final ThingsException e) {
        super(Response
                .status(e.getStatus().getCode())
                .entity(e.toJsonString())
                .build());
	}
    
    /**
     * Same as the constructor above, but the given entity tag is also set as the response ETag.
     */
    public ThingsWebException(final ThingsException e, EntityTag entityTag) {
        super(Response
                .status(e.getStatus().getCode())
                .entity(e.toJsonString())
                .tag(entityTag)
                .build());
	}
}
