package com.hg.osgi.fwk.utils.rest;

/**
 * A REST data object that stands for a persisted entity: it names the entity class it is mapped
 * to and from.
 */
public interface HasLinkedMappableEntity {

	/**
	 * @return the class of the persisted entity this object is linked to
	 */
	Class<?> getMappableEntityClass();
}
