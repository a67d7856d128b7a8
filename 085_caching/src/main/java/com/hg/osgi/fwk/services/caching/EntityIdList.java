package com.hg.osgi.fwk.services.caching;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.constants.CachingConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entity's id list that is used to persist a list of entity ids.
 *
 * @param <T> mappable entity type
 */
public class EntityIdList<T extends MappableEntity> implements MappableEntity {

	/** The persisted class version number. */
	private static final long serialVersionUID = 1L;

	/** The entity id list. */
	private List<String> entityIdList = new ArrayList<>();

	/** The configurable name. */
	private final String nodeName;

	/**
	 * Instantiates a new entity id list.
	 *
	 * @param nodeName the configurable name.
	 */
	public EntityIdList(final String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * Returns the entity id list.
	 *
	 * @return the entity id list
	 */
	public List<String> getEntityIdList() {
		return entityIdList;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> map = new HashMap<>();
		// The ids are stored as a String[] under the node name, which is the form
		// AbstractEntityRestorer casts back to String[].
		map.put(getNodeName(), entityIdList.toArray(new String[entityIdList.size()]));
		return map;
	}

	/**
	 * Fills the entity id list from the given persisted properties.
	 *
	 * @param properties the persisted properties
	 * @throws PersistenceException the persistence exception
	 */
	public void fromMap(final Map<String, Object> properties) throws PersistenceException {
		final String[] entityIds = (String[]) properties.get(getNodeName());
		if (entityIds != null) {
			// Arrays.asList gives a fixed-size list, so after fromMap the list returned by
			// getEntityIdList cannot grow or shrink; a missing key keeps the current list.
			entityIdList = Arrays.asList(entityIds);
		}
	}

	@Override
	public String getConfigurable() {
		// The node name plus "_list", for example "Foo" becomes "Foo_list", is the item type
		// AbstractEntityRestorer filters on to find this list.
		return new StringBuilder(nodeName).append(CachingConstants.ENTITY_LIST_SUFFIX).toString();
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}
}
