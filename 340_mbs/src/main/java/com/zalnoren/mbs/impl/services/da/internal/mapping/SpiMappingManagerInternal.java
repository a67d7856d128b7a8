package com.zalnoren.mbs.impl.services.da.internal.mapping;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddingData;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiRemovedElement;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Public interface of the mapping system of the Data Access bundle. */
public interface SpiMappingManagerInternal {
	
	/**
	 * Prepares mapping infos from {@link OperationAddSpi#getInvalidMappings()} and adds them
	 * to tracked mappings if there are such. 
	 * @param creatSpi
	 * @param creatDataList
	 */
	void prepareMappingDCOSpi(OperationAddSpi creatSpi, List<MappingCreateDataInternal> creatDataList);
	
	/**
	 * Initializes target DCOs and assign them with mapped source DCOs, both through 
	 * currently tracked mappings.
	 * 
	 * @param spiInternal
	 * @param ds
	 */
	void initMappingTargetDeviceClassObjects(HomeDeviceSpiInternal spiInternal, MappingCreateDataInternal[] ds);

	/**
	 * Removes DCOSpis found in dcoList.
	 * @param dcoList
	 */
	void removeDCOSpisInternal(List<DeviceClassObjectSpiInternal> dcoList);

	/**
	 * Gets the existing mapings of the device.
	 * @param propertyMapping
	 */
	ArrayList<String> getExistingDeviceMappings(String propertyMapping);

	/**
	 * @param sourceName
	 * @param targetName
	 * @param dcoSpiInternal
	 * @return DeviceClassObjectSpiAddingData
	 */
	DeviceClassObjectSpiAddingData createDeviceClassObjectSpiAddingData(String sourceName,
			String targetName, DeviceClassObjectSpiInternal dcoSpiInternal);

	/**
	 * @param spiInternal
	 * @param targetDcoInternal
	 * @return DeviceClassObjectSpiRemovedElement
	 */
	DeviceClassObjectSpiRemovedElement createTargetDCOSpiRemovedElement(
			HomeDeviceSpiInternal spiInternal, DeviceClassObjectSpiInternal targetDcoInternal);

	/**
	 * @param targetDcoName
	 * @param targetDcoList
	 * @return DeviceClassObjectSpiInternal
	 */
	DeviceClassObjectSpiInternal getDeviceClassObjectSpiInternal(
			String targetDcoName, ArrayList<? extends DeviceClassObjectSpiInternal> targetDcoList);

	/**
	 * @param spiInternal
	 * @param dcoSpiInternal
	 */
	void dcoInitialized(HomeDeviceSpiInternal spiInternal, DeviceClassObjectSpiInternal dcoSpiInternal);

	/**
	 * @param spiInternal
	 * @return boolean
	 */
	boolean isDeviceSpiInternalInitialized(HomeDeviceSpiInternal spiInternal);

	/**
	 * @param spiInternal
	 * @return boolean
	 */
	boolean isDeviceSpiInternalRemoved(HomeDeviceSpiInternal spiInternal);

	/**
	 * @param targetDcoInternal
	 */
	void refreshInitialTargetDCO(DeviceClassObjectSpiInternal targetDcoInternal);

	/**
	 * @param device
	 * @param dco
	 * @param createData
	 * @param mi
	 * @return boolean
	 */
	boolean matchesSourceMappingInfo(String device, String dco, 
			DeviceClassObjectSpiAddingData createData, MappingInfoInternal mi);

	/**
	 * Returns internal target DCOs which are invalidated based on the list of 
	 * source names that have been removed.
	 * @param names	List of {@link String} containing protocol adapter names
	 * whose related DCOs are searched. Should not be null.
	 * @return Map containing pairs of {@link HomeDeviceSpiInternal} and their 
	 * list of {@link DeviceClassObjectSpiInternal} targets.
	 */
	Map<HomeDeviceSpiInternal, List<DeviceClassObjectSpiInternal>> getInvalidatedTargetDCOSpiImpl(List<String> names);
	
	/**
	 * Initializes target internal DCO.
	 */
	boolean initTargetDCOImpl(HomeDeviceSpiInternal spiInternal, DeviceClassObjectSpiInternal dcoSpiInternal);

}// end of public interface SpiMappingManagerInternal
