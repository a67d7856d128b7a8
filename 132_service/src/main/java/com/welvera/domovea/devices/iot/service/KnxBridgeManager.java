package com.welvera.domovea.devices.iot.service;

import com.welvera.knxbridge.processor.KNXBridgeConfiguration;

import java.util.List;
import java.util.Map;

/**
 * Manages the links between KNX group addresses and functional item properties or operations. The
 * id returned by the two add methods is the key that listMappings returns and that
 * getMappingDetails and removeMapping accept. getMappingDetails and
 * getKnxGroupAddressForFunctionalItem return null when nothing matches, so callers must check for
 * null before use. removeAllMappings returns the ids it removed, while
 * removeAllMappingsForFunctionalItem reports nothing, so a caller that needs the removed ids must
 * list them first.
 */
public interface KnxBridgeManager {

	/**
	 * Add a new mapping between a KNX group address and a functional item property.
	 * 
	 * @param knxGroupAddress the knx group address.
	 * @param functionalItemId the functional item id.
	 * @param fiPropertyName the functional item property name.
	 * @param mappingName the optional mapping name (when null it is built automatically)
	 * @return the knx functional item property mapping unique id.
	 */
	public String addMappingKnxToFiProperty(
			String knxGroupAddress, 
			String functionalItemId, 
			String fiPropertyName, 
			String mappingName);
	
	/**
	 * Add a new mapping between a KNX group address and a functional item operation.
	 * 
	 * @param knxGroupAddress the knx group address.
	 * @param functionalItemId the functional item id.
	 * @param fiOperationName the functional item operation name.
	 * @param mappingName the optional mapping name (when null it is built automatically)
	 * @return the mapping unique id to be used as reference.
	 */
	public String addMappingKnxToFiOperation(
			String knxGroupAddress, 
			String functionalItemId, 
			String fiOperationName, 
			String mappingName);

	/**
	 * Return the list of currently defined mappings.
	 * 
	 * @return the list of currently defined mappings.
	 */
	public List<String> listMappings();

	/**
	 * Get the mapping details matching the given unique id.
	 * 
	 * @param mappingId the service unique id to get.
	 * @return the service configuration matching given id or null if not found.
	 */
	public Map<String, String> getMappingDetails(String mappingId);
	
	/**
	 * Remove the service matching the given mapping unique id.
	 * 
	 * @param mappingId the service id to remove.
	 * @return true if mapping was removed, false otherwise
	 */
	public boolean removeMapping(String mappingId);

	/**
	 * Remove all mappings.
	 * 
	 * @return the list of service ids removed.
	 */
	public List<String> removeAllMappings();
	
	/**
	 * Remove all mappings for a given functional item. 
	 * 
	 * @param functionalItemId the functional item id.
	 */
	public void removeAllMappingsForFunctionalItem(String functionalItemId);
	
	/**
	 * Get the group address of a registered linking between a KNX variable and a functional item.
	 * 
	 * @param id the (local or global) Ip functional item id or the CCU scene id.
	 * @param nameOperationEnabledPropertyOrVariable the operation name, enabled property name or (local/remote) variable name according to deviceType.
	 * @param isOperation true if element is an operation.
	 * @return a KNX bridge configuration object or null when not found.
	 */
	public KNXBridgeConfiguration getKnxGroupAddressForFunctionalItem(String id, String nameOperationEnabledPropertyOrVariable, boolean isOperation);


}
