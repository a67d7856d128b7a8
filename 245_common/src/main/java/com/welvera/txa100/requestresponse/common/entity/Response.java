/*
 * Models a response message that records the id of the request it answers and holds a list of
 * child responses. toMap extends the parent's map with requestId and the children, each serialized
 * under its id as a string key. fromMap reverses this and rebuilds each child recursively through
 * a new Response created with that key's id. Every constructor ends up setting the typeMessage
 * property to response.
 */
package com.welvera.txa100.requestresponse.common.entity;

import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Response extends AbstractMessage {
	/**
	 * Request related to the response.
	 */
	private Long requestId;

	/**
	 * Inner responses list, linked to a parent object.
	 */
	private final List<Response> innerResponses = new ArrayList<>();

	/**
	 * Constructor
	 */
	public Response() {
		// Uses the high 64 bits of a random UUID as the id and is not persisted.
		this(UUID.randomUUID().getMostSignificantBits(), false);
	}

	/**
	 * Constructor
	 *
	 * @param id
	 */
	public Response(Long id) {
		this(id, false);
	}

	/**
	 * Constructor
	 *
	 * @param id
	 * @param persist
	 */
	public Response(Long id, boolean persist) {
		super(id, persist);
		// The parent's isRequest reads this property, so a response returns false there.
		putProperty("typeMessage", "response");
	}

	/**
	 * Constructor
	 *
	 * @param request
	 */
	public Response(Request request) {
		// Copies the request's id into requestId and copies its type; the response itself keeps a
		// fresh random id.
		this();
		this.requestId = request.getId();
		this.type = request.getType();
	}

	/**
	 * @return the request Id.
	 */
	public Long getRequestId() {
		return requestId;
	}

	/**
	 * Defines the request Id.
	 */
	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}

	/**
	 * @return the inner responses.
	 */
	public List<Response> getInnerResponses() {
		return innerResponses;
	}

	public void setInnerResponses(List<Response> innerResponses) {
		// Clearing first means a null argument leaves the list empty, not null.
		this.innerResponses.clear();
		if (innerResponses != null) {
			this.innerResponses.addAll(innerResponses);
		}
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = super.toMap();
		attributesMap.put("requestId", requestId);
		// Children are keyed by String.valueOf of their id, so of two children with the same id
		// only the later one is kept.
		Map<String, Object> innerResponseMap = null;
		if (innerResponses != null) {
			innerResponseMap = new HashMap<>();
			for (Response response : innerResponses) {
				innerResponseMap.put(String.valueOf(response.getId()), response.toMap());
			}
		}
		attributesMap.put("innerResponses", innerResponseMap);
		return attributesMap;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		// isValidProperties rejects only a null map.
		if (!isValidProperties(properties)) {
			throw new PersistenceException("The map is not valid.");
		}
		super.fromMap(properties);
		// The cast requires requestId to be stored as a Long; any other number type throws
		// ClassCastException.
		setRequestId((Long) properties.get("requestId"));
		// With no innerResponses entry the helper returns null, and the list ends up empty.
		setInnerResponses(getInnerResponses(properties));
	}

	@SuppressWarnings("unchecked")
	private List<Response> getInnerResponses(Map<String, Object> properties) throws PersistenceException {
		List<Response> innerResponsesToReturn = null;
		Map<String, Object> innerResponsesMap = (Map<String, Object>) properties.get("innerResponses");
		if (innerResponsesMap != null) {
			innerResponsesToReturn = new ArrayList<>();
			for (Map.Entry<String, Object> entry : innerResponsesMap.entrySet()) {
				Map<String, Object> responseMapProperties = (Map<String, Object>) entry.getValue();
				// Long.valueOf throws NumberFormatException if a key is not a decimal long.
				Response response = new Response(Long.valueOf(entry.getKey()));
				// Each child is rebuilt with the id it was stored under as its key.
				response.fromMap(responseMapProperties);
				innerResponsesToReturn.add(response);
			}
		}
		return innerResponsesToReturn;
	}

	@Override
	public String getConfigurable() {
		// Returns the same value as Request.getConfigurable.
		return "Messages";
	}

	@Override
	public String getNodeName() {
		return String.valueOf(getId());
	}

}
