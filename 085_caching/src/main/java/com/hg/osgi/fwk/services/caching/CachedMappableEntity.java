package com.hg.osgi.fwk.services.caching;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.constants.CachingConstants;
import com.hg.osgi.fwk.services.caching.constants.CachingFilteringConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Cached entity that can be persisted to ease retrieving the information from
 * persistence layer.
 */
public final class CachedMappableEntity implements MappableEntity {

	/**
	 * Default serialization ID.
	 */
	private static final long serialVersionUID = -828946183156900156L;

	/**
	 * Cache entry insertion id.
	 */
	private long insertionId;

	/**
	 * Cache entry creation date.
	 */
	private DateTime insertionDate;

	/**
	 * Name of the class that was originally cached.
	 */
	private String originalClassName;

	/**
	 * Item type that was originally cached.
	 */
	private String originalItemType;

	/**
	 * The cache expiration date.
	 */
	private DateTime expirationDate;

	/**
	 * The entity id.
	 */
	private String entityId;

	/**
	 * Original persisted entry map.
	 */
	private Map<String, Object> mappableEntityMap;

	/**
	 * Creates a {@link CachedMappableEntity} from a {@link MappableEntity}.
	 *
	 * @param mappableEntity the mappable entity
	 * @throws PersistenceException the persistence exception
	 */
	public CachedMappableEntity(final MappableEntity mappableEntity) throws PersistenceException {
		if (mappableEntity == null) {
			throw new PersistenceException("Trying to create a CachedMappableEntity with null mappableEntity");
		}
		// The source map is copied, so later changes to this copy do not reach the source entity's
		// own map.
		this.mappableEntityMap = new HashMap<>(mappableEntity.toMap());
		this.insertionDate = new DateTime();
		// The insertion id is the top 64 bits of a random UUID; it drives equals, hashCode and
		// getNodeName, so two entries for the same entity are still distinct.
		this.insertionId = UUID.randomUUID().getMostSignificantBits();
		this.originalClassName = mappableEntity.getClass().getName();
		this.originalItemType = mappableEntity.getConfigurable();
		this.expirationDate = null;
		// The source node name is kept as the entity id, so a restorer can match this entry to an
		// existing entity.
		this.entityId = mappableEntity.getNodeName();
	}

	/**
	 * Creates the cached mappable entity.
	 *
	 * @param mappableEntity the mappable entity
	 * @param expirationDate the cache's expiration date
	 * @throws PersistenceException the persistence exception
	 */
	public CachedMappableEntity(final MappableEntity mappableEntity, final DateTime expirationDate)
			throws PersistenceException {
		this(mappableEntity);
		this.expirationDate = expirationDate;
	}

	/**
	 * Instantiates a new cached MappableEntity from a persistedEntity map.
	 *
	 * @param persistedEntity a map of persisted elements that belongs to a cached
	 *                        MappableEntity.
	 */
	public CachedMappableEntity(final Map<String, Object> persistedEntity) {
		fromMap(persistedEntity);
	}

	/**
	 * Instantiates a new cached MappableEntity from given id and persistedEntity
	 * map.
	 *
	 * @param id              given identifier.
	 * @param persistedEntity a map of persisted elements that belongs to a cached
	 *                        MappableEntity.
	 */
	public CachedMappableEntity(final long id, final Map<String, Object> persistedEntity) {
		// The insertion id is set before fromMap runs, and fromMap never reads or changes it.
		this.insertionId = id;
		fromMap(persistedEntity);
	}

	@Override
	public int hashCode() {
		// Equality and hashing use only the insertion id; two entries with the same id are equal
		// even if their maps differ.
		return Objects.hash(insertionId);
	}

	/**
	 * Gets the insertion id.
	 *
	 * @return the insertion id
	 */
	public long getInsertionId() {
		return insertionId;
	}

	/**
	 * Gets the insertion date.
	 *
	 * @return the insertion date
	 */
	public DateTime getInsertionDate() {
		return insertionDate;
	}

	/**
	 * Gets the mappable entity map.
	 *
	 * @return the mappable entity map
	 */
	public Map<String, Object> getMappableEntityMap() {
		return mappableEntityMap;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CachedMappableEntity other = (CachedMappableEntity) obj;
		return other.insertionId == this.insertionId;
	}

	@Override
	public Map<String, Object> toMap() {
		// This is not a copy: the caching keys are written into the held map, so later reads of
		// getMappableEntityMap() include them.
		final Map<String, Object> entityMap = mappableEntityMap;
		entityMap.put(CachingFilteringConstants.CACHING_DATE.toString(), insertionDate.toString());
		// A null entity id is still stored, so the CACHING_ID key is always present after this
		// call.
		entityMap.put(CachingFilteringConstants.CACHING_ID.toString(), entityId == null ? null : entityId);
		entityMap.put(CachingFilteringConstants.CACHING_CLASS_NAME.toString(), originalClassName);
		entityMap.put(CachingFilteringConstants.CACHING_ITEM_TYPE.toString(), originalItemType);
		// An entry with no expiration date has no expiration key, and fromMap leaves the field
		// null.
		if (expirationDate != null) {
			entityMap.put(CachingFilteringConstants.CACHING_EXPIRATION_DATE.toString(), expirationDate.toString());
		}
		return entityMap;
	}

	/**
	 * Fills this entity from the given persisted properties.
	 *
	 * @param properties the persisted properties
	 */
	public void fromMap(final Map<String, Object> properties) {
		// Known caching keys fill their fields, and every key, those included, is also copied into
		// the map.
		mappableEntityMap = new HashMap<>();
		for (final Map.Entry<String, Object> property : properties.entrySet()) {
			if (CachingFilteringConstants.CACHING_DATE.toString().equals(property.getKey())) {
				// Both dates must be in the string form written by toMap, or DateTime.parse
				// throws.
				this.insertionDate = DateTime.parse((String) properties.get(CachingFilteringConstants.CACHING_DATE.toString()));
			} else if (CachingFilteringConstants.CACHING_CLASS_NAME.toString().equals(property.getKey())) {
				this.originalClassName = String
						.valueOf(properties.get(CachingFilteringConstants.CACHING_CLASS_NAME.toString()));
			} else if (CachingFilteringConstants.CACHING_ITEM_TYPE.toString().equals(property.getKey())) {
				this.originalItemType = String
						.valueOf(properties.get(CachingFilteringConstants.CACHING_ITEM_TYPE.toString()));
			} else if (CachingFilteringConstants.CACHING_EXPIRATION_DATE.toString().equals(property.getKey())) {
				this.expirationDate = DateTime
						.parse((String) properties.get(CachingFilteringConstants.CACHING_EXPIRATION_DATE.toString()));
			} else if (CachingFilteringConstants.CACHING_ID.toString().equals(property.getKey())) {
				// String.valueOf turns a stored null id into the text "null", not a null
				// reference.
				this.entityId = String.valueOf(properties.get(CachingFilteringConstants.CACHING_ID.toString()));
			}
			mappableEntityMap.put(property.getKey(), property.getValue());
		}
	}

	@Override
	public String getConfigurable() {
		return CachingConstants.CONFIGURABLE_NAME;
	}

	@Override
	public String getNodeName() {
		// The node name is the insertion id as text, for example -42 becomes "-42", and not the
		// entity id.
		return String.valueOf(this.insertionId);
	}

	/**
	 * Gets the item type.
	 *
	 * @return the item type
	 */
	public String getItemType() {
		return originalItemType;
	}

	/**
	 * Gets the expiration date.
	 *
	 * @return the expiration date
	 */
	public DateTime getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Gets the entity id.
	 *
	 * @return the entity id
	 */
	public String getEntityId() {
		return entityId;
	}
}
