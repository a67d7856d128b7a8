package com.hg.osgi.fwk.services.topology;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A location of the topology tree (a room, a floor...): id, name, description and the id of its
 * parent. A new location gets a fresh id, taken from the clock's milliseconds and kept increasing,
 * so it stays above the root's id and does not repeat. It is stored as a node of the "Topology"
 * configurable named after its id.
 */
public class Location implements MappableEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * The last id handed out, shared by every Location in this class loader.
	 */
	private static final AtomicLong LAST_ID = new AtomicLong();

	private static final String CONFIGURABLE = "Topology";

	private static final String PROPERTY_NAME = "Name";

	private static final String PROPERTY_DESCRIPTION = "Description";

	private static final String PROPERTY_PARENT_ID = "ParentId";

	private Long id;

	private String name;

	private String description;

	private Long parentId;

	/**
	 * A location with a fresh id.
	 */
	public Location() {
		// Even a location whose id is set afterwards takes a fresh id here, which advances the
		// counter.
		this.id = newId();
	}

	/**
	 * @param name the name
	 */
	public Location(final String name) {
		this();
		this.name = name;
	}

	/**
	 * @param name the name
	 * @param description the description
	 * @param parentId the parent's id
	 */
	public Location(final String name, final String description, final Long parentId) {
		this(name);
		this.description = description;
		this.parentId = parentId;
	}

	/**
	 * A stored location.
	 *
	 * @param id the id
	 * @param properties the stored properties
	 * @throws PersistenceException when they cannot be read
	 */
	public Location(final Long id, final Map<String, Object> properties) throws PersistenceException {
		// A stored location keeps its stored id and does not advance the counter.
		this.id = id;
		fromMap(properties);
	}

	private static long newId() {
		final long now = System.currentTimeMillis();
		long last;
		long next;
		do {
			last = LAST_ID.get();
			// Example: the clock reads 1000 and the last id was 1000, so the next id is 1001. Two
			// locations made in the same millisecond get 1000 and 1001, and ids keep rising even
			// if the clock goes back.
			next = Math.max(now, last + 1);
		} while (!LAST_ID.compareAndSet(last, next));
		return next;
	}

	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(final Long parentId) {
		this.parentId = parentId;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		map.put(PROPERTY_NAME, name);
		map.put(PROPERTY_DESCRIPTION, description);
		// The id is not in the map; it is carried by the node name.
		map.put(PROPERTY_PARENT_ID, parentId);
		return map;
	}

	@Override
	public void fromMap(final Map<String, Object> properties) throws PersistenceException {
		if (properties == null) {
			return;
		}
		name = (String) properties.get(PROPERTY_NAME);
		description = (String) properties.get(PROPERTY_DESCRIPTION);
		final Object parent = properties.get(PROPERTY_PARENT_ID);
		// Any Number is accepted; a missing or non-numeric value means the location has no parent.
		parentId = parent instanceof Number ? ((Number) parent).longValue() : null;
	}

	@Override
	public String getConfigurable() {
		return CONFIGURABLE;
	}

	@Override
	public String getNodeName() {
		// The node name is the id in decimal, for example "1001"; a null id gives "null".
		return String.valueOf(id);
	}
}
