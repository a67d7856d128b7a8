package com.hg.osgi.fwk.jaxrsconnector.header.etag;

/**
 * InstanceRepository reconstructs instances from their class only. It is used to reconstruct both a MappableEntity & a
 * DTO using only their respective classes, which are provided respectively by
 * HasLinkedMappableEntity.getMappableEntityClass & the return type of the JaxRS resource
 *
 */
public interface InstanceRepository {

	/**
	 * getEmptyInstance returns an empty instance of the given class
	 *
	 * @param clazz
	 * @return
	 */
	public <T> T getEmptyInstance(Class<T> clazz);

}
