package com.zalnoren.mbs.services.da.mapping;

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
 * Mapping Admin Item is the one entry point of FI through which get data about
 * all available mappings. The mapping is a resource or some physical entity
 * that has certain data. This data is represented in mapping source
 * {@link MappingSource}. The mapping is not used directly by external consumers
 * but wrappers are used instead. The wrapper instance is created by a mapping
 * factory. This mapping factory defines the target of the mapping. This
 * wrapper-mapping pair is represented using mapping target {@link MappingTarget}
 * instance. The target instance is used to call operations, set and get
 * property values according to the target configuration and to notify for
 * properties changes.
 * 
 * From outside the available mappings are represented using
 * {@link MappingInfo}. The information contains mapping source info and mapping
 * target info. Each of them holds specific mapping source and target related
 * data that allows to found the corresponding mapping that matches to query.
 * 
 * The {@link #getMapping(String)} and {@link #getMappingsByClass(String)}
 * operations can be used to get the mapping information that can be used by
 * external consumers to search for mappings according to their needs.
 * 
 */
@Item
@Name("Mapping Admin")
@Description("This item allows access to all mappings in Device Access")
@Version("1.0.0")
public interface MappingAdmin extends FunctionalItem {

	/**
	 * The UID of the Mapping Admin CU.
	 */
	public final static String MAPPING_ADMIN_UID = "da:mapping:admin";
	
	/**
	 * This @Property specifies all mappings defined in Device Access.
	 */
	@Property(access = "RE")
	@Description("This property defines all available mappings.")
	public final static String PROPERTY_MAPPINGS = "mappings";
	
	/**
	 * This @Operation provides access to the {@link MappingInfo} of specific
	 * mapping.
	 */
	public final static String OPERATION_GET_MAPPING =  "getMapping";
	
	/**
	 * This @Operation provides access to {@link MappingInfo}s of specific
	 * mapping source className.
	 */
	public final static String OPERATION_GET_MAPPINGS_BY_CLASS =  "getMappingsByClass";
	
	/**
	 * Getter for the {@link #PROPERTY_MAPPINGS} property.
	 * 
	 * @return the list of all mappings.
	 */
	@Getter(PROPERTY_MAPPINGS)
	public Collection<String> getMappingUIDs();
	
	/**
	 * The operation for {@link #OPERATION_GET_MAPPING}.
	 * 
	 * @param mappingUid specific mapping id.
	 * @return the info for specific mapping id, if there is mapping with this
	 *         id, otherwise it returns null.
	 */
	@Operation
	@Description("Returns a mapping info object by specific mapping UID.")
	public MappingInfo getMapping(String mappingUid);

	/**
	 * The operation for {@link #OPERATION_GET_MAPPINGS_BY_CLASS}.
	 * 
	 * @param sourceClassName the specific source className that are looking for.
	 * @return the list of mappings with specific source className.
	 */
	@Operation
	@Description("Returns a collection of mapping info objects by specific source class name.")
	public Collection<MappingInfo> getMappingsByClass(String sourceClassName);
}
