/*
 * Serves create, read, update and delete for topology locations under /v1/topology/locations as a
 * JAX-RS resource published as an OSGi service. It hands all storage to LocationsService and
 * converts Location objects to and from LocationDTO. Both GET handlers first read a Topology
 * last-modified stamp from PersistenceService and hash it with the language header into an ETag,
 * so a client that already holds that tag gets 304. Validation failures and bad parent ids become
 * TopologyException with a code, which TopologyExceptionMapper turns into an HTTP status. Both
 * service references are set and cleared by the bind and unbind methods.
 */
package com.hg.osgi.fwk.services.rest.topology.impl;

import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.rest.topology.dto.LocationDTO;
import com.hg.osgi.fwk.services.rest.topology.LocationsRestService;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;
import com.hg.osgi.fwk.services.topology.exception.TopologyExceptionCode;
import com.hg.osgi.fwk.utils.validation.Preconditions;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the locations REST service.
 *
 */
@Path("/v1/topology/locations")
@Service(value = Object.class)
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Properties({ @Property(name = "Publish", value = "true"), @Property(name = "javax.ws.rs", boolValue = true) })
public class LocationsRestServiceImpl implements LocationsRestService {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	LocationsService locationsService;

	@Reference
	private PersistenceService persistenceService;


	public LocationsRestServiceImpl() {
	}

	// Lets a caller supply the locations service directly; persistenceService stays unset, so the
	// GET handlers cannot build a tag until it is bound.
	public LocationsRestServiceImpl(LocationsService locationsService) {
		this();
		this.locationsService = locationsService;
	}

	@GET
	@Path("/{id}")
	@Produces({ MediaType.APPLICATION_JSON })
	@Override
	public Response getLocation(@Context Request request, @HeaderParam("language") String language, @PathParam("id") Long locationId)
			throws TopologyException {

		// The stamp is looked up for this one location id, and the tag depends only on that stamp
		// and the language header.
		Long lastModified = persistenceService.getLastModified("Topology", String.valueOf(locationId));
		// Objects.hash accepts nulls, so a missing stamp or language header still gives a tag; a
		// null stamp with a null language hashes to 961 every time.
		EntityTag entityTag = new EntityTag(String.valueOf(Objects.hash(lastModified, language)));

		// evaluatePreconditions compares the tag with the request's conditional headers and
		// returns a ready builder (304 for a matching If-None-Match on GET) or null when the
		// request should go ahead.
		Response.ResponseBuilder builder = request.evaluatePreconditions(entityTag);

		if (builder == null) {
			// The ETag did not match, so the current entity is returned
			builder = Response.ok(getLocationDTO(locationId));
			// Tagging the 200 response lets the client send the tag back on its next request.
			builder.tag(entityTag);
		}
		// otherwise the builder holds the http code 304 response
		return builder.build();

	}

	// Loads one location and converts it: a ValidationException becomes VALIDATION_ERROR (400),
	// and a null result becomes LOCATION_NOT_FOUND (404).
	private LocationDTO getLocationDTO(Long locationId) throws TopologyException {
		Location location = null;
		try {
			location = locationsService.getLocation(locationId);
		} catch (ValidationException e) {
			logger.error("GetLocation : Problem with request", e);
			throw new TopologyException(e,TopologyExceptionCode.VALIDATION_ERROR);
		}
		if (location == null) {
			throw new TopologyException("Impossible to retrieve the location with id: " + locationId.toString(),
					TopologyExceptionCode.LOCATION_NOT_FOUND);
		}
		// The DTO carries ids as strings, so both the id and the parent id are read as non-null
		// here.
		return new LocationDTO(location.getId().toString(), location.getName(), location.getDescription(),
				location.getParentId().toString());
	}
	
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Override
	public Response getLocations(@Context Request request, @HeaderParam("language") String language,
			@QueryParam("id") List<Long> locationsId)
			throws TopologyException {

		// Unlike getLocation, the stamp is requested with a null id, and the tag is built from
		// that stamp and the language alone.
		Long lastModified = persistenceService.getLastModified("Topology", null);
		EntityTag entityTag = new EntityTag(String.valueOf(Objects.hash(lastModified, language)));

		Response.ResponseBuilder builder = request.evaluatePreconditions(entityTag);

		if (builder == null) {
			// The ETag did not match, so the current entity is returned
			builder = Response.ok(getLocationsDTO(locationsId));
			builder.tag(entityTag);
		}
		// if not modified return directly with http code 304
		return builder.build();
	}

	// Converts each Location in list order; an empty list gives an empty JSON array, not a 404.
	private List<LocationDTO> getLocationsDTO(List<Long> locationsId) throws TopologyException {
		List<Location> locations = getLocations(locationsId);
		List<LocationDTO> locationsDTO = new ArrayList<LocationDTO>();
		for(Location l : locations) {
			locationsDTO.add(new LocationDTO(l.getId().toString(), l.getName(), l.getDescription(), l.getParentId().toString()));
		}
		return locationsDTO;
		
	}

	private List<Location> getLocations(List<Long> locationsId) throws TopologyException {
		List<Location> locations = null;
		// retrieve all locations if no ids are given
		if (null == locationsId || locationsId.isEmpty()) {
			locations = locationsService.getLocations();
		}
		// else retrieve requested locations
		else {
			try {
				locations = locationsService.getLocations(locationsId);
			} catch (ValidationException e) {
				logger.error("GetLocations : Problem with request", e);
				throw new TopologyException(e,TopologyExceptionCode.VALIDATION_ERROR);
			}
		}
		// throw an exception if the list is null
		if (locations == null) {
			throw new TopologyException("Impossible to retrieve list of locations",
					TopologyExceptionCode.LOCATION_NOT_FOUND);
		}
		return locations;
	}

	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Override
	public LocationDTO addLocation(LocationDTO newLocationDTO) throws TopologyException {

		Location location = null;
		try {
			// A missing request body is rejected here, before any field is read.
			Preconditions.getInstance().checkNotNull("AddLocation : Check locationDTO is not null", newLocationDTO);
			Location locationToAdd = new Location(newLocationDTO.getName());
			locationToAdd.setDescription(newLocationDTO.getDescription());
			// The parent id arrives as a string; null or text such as "abc" raises
			// NumberFormatException, which the catch below turns into VALIDATION_ERROR (400).
			locationToAdd.setParentId(Long.parseLong(newLocationDTO.getParentId()));
			// No id is set on the new Location; the response takes its id from the object the
			// service returns.
			location = locationsService.addLocation(locationToAdd);
		} catch (ValidationException | NumberFormatException e) {
			logger.error("AddLocation : Problem with request", e);
			throw new TopologyException(e,TopologyExceptionCode.VALIDATION_ERROR);
		}
		// A null from the service maps to LOCATION_NOT_ADDED, which the mapper answers with 500.
		if (location == null) {
			throw new TopologyException("Add location failed and returned null",
					TopologyExceptionCode.LOCATION_NOT_ADDED);
		}
		return new LocationDTO(location.getId().toString(), location.getName(), location.getDescription(),
				location.getParentId().toString());
	}

	@PUT
	@Path("/{id}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Override
	public void updateLocation(@PathParam("id") Long locationId, LocationDTO locationDTO) throws TopologyException {

		try {
			Preconditions.getInstance().checkNotNull("UpdateLocation : Check locationDTO is not null", locationDTO);
		} catch (ValidationException e) {
			logger.error("UpdateLocation : Problem with request", e);
			throw new TopologyException(e,TopologyExceptionCode.VALIDATION_ERROR);
		}
		
		Location locationToAdd = new Location(locationDTO.getName());
		// The location to update is chosen by the path id; no id is read from the body.
		locationToAdd.setId(locationId);
		locationToAdd.setDescription(locationDTO.getDescription());
		// This parse runs outside the try, so a null or non-numeric parent id propagates as
		// NumberFormatException, not TopologyException.
		locationToAdd.setParentId(Long.parseLong(locationDTO.getParentId()));
		// The method returns void, so JAX-RS answers 204 No Content when the update succeeds.
		locationsService.updateLocation(locationToAdd);
	}

	@DELETE
	@Path("/{id}")
	@Override
	public void removeLocation(@PathParam("id") Long locationId) throws TopologyException {
		try {
			// A ValidationException from the service becomes VALIDATION_ERROR (400); success
			// answers 204.
			locationsService.removeLocation(locationId);
		} catch (ValidationException e) {
			logger.error("RemoveLocation : Problem with request", e);
			throw new TopologyException(e,TopologyExceptionCode.VALIDATION_ERROR);
		}
	}

    /**
     * Bind Locations Service.
     */
    protected void bindLocationsService(LocationsService service) {
        // The component runtime calls this as the bind method of the @Reference field.
        this.locationsService = service;
    }

    /**
     * Unbind Locations Service.
     */
    protected void unbindLocationsService(LocationsService service) {
        // The field is cleared only when the departing service is the one held, so an unbind of a
        // replaced reference leaves the current one in place.
        if (this.locationsService == service) {
            this.locationsService = null;
        }
    }
    
    /**
     * Bind Persistence Service.
     */
    protected void bindPersistenceService(PersistenceService service) {
        this.persistenceService = service;
    }

    /**
     * Unbind PersistenceService Service.
     */
    protected void unbindPersistenceService(PersistenceService service) {
        // The same identity check as for the locations service applies here.
        if (this.persistenceService == service) {
            this.persistenceService = null;
        }
    }
}
