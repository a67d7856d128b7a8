/*
 * Declares the location REST operations. The two reads return a full Response so implementations
 * can add caching headers. Create, update and delete take a LocationDTO or an id, and every
 * operation may fail with TopologyException.
 */
package com.hg.osgi.fwk.services.rest.topology;

import com.hg.osgi.fwk.rest.topology.dto.LocationDTO;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.List;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Declare locations REST service.
 *
 */
public interface LocationsRestService {

    public Response getLocation(Request request, String language, Long id) throws TopologyException;

    public Response getLocations(Request request, String language, List<Long> ids) throws TopologyException;

    public LocationDTO addLocation(LocationDTO locationDTO) throws TopologyException;

    public void updateLocation(Long id, LocationDTO locationDTO) throws TopologyException;

    public void removeLocation(Long id) throws TopologyException;
}
