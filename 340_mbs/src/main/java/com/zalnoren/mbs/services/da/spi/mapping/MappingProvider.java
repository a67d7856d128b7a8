package com.zalnoren.mbs.services.da.spi.mapping;

import com.zalnoren.mbs.services.da.mapping.MappingInfo;

/**
 * A mapping provider can register to extend the available mappings in DAS. In
 * this case DAS will use the mapping provider instance to create mapping
 * targets when it is required.
 */
public interface MappingProvider {

	/**
	 * Name of service property for registration of new mapping factory. The
	 * property must be array with String elements. Each of them must be some
	 * mapped class name and can not be just name of primitive type like boolean
	 */
	public final static String MAPPINGS_REGISTRATION_PROPERTY = "mappings";

	/**
	 * Create a mapping target with mapping source parameter.
	 * 
	 * @param source
	 *            the mapping source.
	 * @throws IllegalArgumentException
	 *             If the source is null.
	 * @return null if the target mapping cannot be created using the mapping
	 *         factory
	 */
	public MappingTarget create(MappingSource source);

	/**
	 * This method is used to retrieve a registered MappingInfo instance by
	 * specified mappingUid. The retrieved MappingInfo instance represents the
	 * same mapping as this MappingProvider instance.
	 * 
	 * @param mappingUid
	 *            the unique identifier of the MappingInfo instance to be
	 *            retrieved. It must not be null.
	 */
	public MappingInfo getMapping(String mappingUid);
}
