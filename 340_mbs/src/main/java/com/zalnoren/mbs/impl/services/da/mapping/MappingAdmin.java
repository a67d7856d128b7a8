package com.zalnoren.mbs.impl.services.da.mapping;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;

/**
 * A {@link FunctionalItem} which allows read-only access to all mappings in da.
 */
@Item
@Name("Mapping Admin")
@Description("This item allows access to all mappings in Device Access")
@Version("1.0.0")
public interface MappingAdmin extends FunctionalItem {

	/**
	 * The UID of the mapping admin.
	 */
	public static final String MAPPING_ADMIN_UID = "da:mapping:admin";
	
	/**
	 * Readonly property that defines all available mappings.
	 */
	@Property(access = "RE")
	@Description("This property defines all available mappings.")
	public static final String PROPERTY_MAPPINGS = "mappings";
	
	/**
	 * Returns all mapping uids that this admin manages.
	 * 
	 * @return a {@link Collection} of {@link String}s representing all mappings
	 */
	@Getter(PROPERTY_MAPPINGS)
	Collection<String> getMappingUIDs();
	
	/**
	 * Operation name for {@link #getMapping(String)} operation
	 */
	public static final String OPERATION_GET_MAPPING = "getMapping";
	
	/**
	 * This operation returns a {@link MappingInfo} object for specific {@link MappingInfo#getUID() mapping uid}.
	 * 
	 * @param mappingUID the {@link String} uid of the mapping
	 * @return a mappings {@link MappingInfo} data.
	 */
	@Operation
	@Description("Returns a mapping info object by specific mapping UID.")
	MappingInfo getMapping(String mappingUID);
	
	/**
	 * Operation name for {@link #getMappingsByClass(String)} operation
	 */
	public static final String OPERATION_GET_MAPPINGS_BY_CLASS = "getMappingsByClass";
	
	/**
	 * This operation returns a {@link Collection} of {@link MappingInfo}s for the specific 
	 * {@link MappingSourceInfo#getClassName() source class name}.
	 * 
	 * @param sourceClassName the class name of the mappings source
	 * 
	 * @return a {@link Collection} of {@link MappingInfo}s which source has the specific className
	 */
	@Operation
	@Description("Returns a collection of mapping info objects by specific source class name.")
	Collection<MappingInfo> getMappingsByClass(String sourceClassName);
}
