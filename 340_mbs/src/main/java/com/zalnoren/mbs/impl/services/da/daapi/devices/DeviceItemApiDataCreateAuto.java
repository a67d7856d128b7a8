package com.zalnoren.mbs.impl.services.da.daapi.devices;

import com.zalnoren.mbs.impl.services.da.daapi.DAApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddingSpiDevice;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;

import java.util.ArrayList;
import java.util.Set;

/**
 * Extends the device-data variant with mapping tags and attributes, and with tracking of UIDs
 * still being added.
 */
public class DeviceItemApiDataCreateAuto extends DeviceItemApiDataDeviceData {

	private MappingCreateDataInternal mappingCreateDataInternal; // null if no mapping

	/**
	 * The UIDs collected for the device being added and its device items, taken from the device API data.<br>
	 * It is used for proper UIDs calculation for device items whose creation has not finished yet, i.e. they are not in the DA device manager.
	 */
	private ArrayList<String> addingUIDs;


	public DeviceItemApiDataCreateAuto(DAApiDeviceManager apiDeviceManager,
									   DAPropertyManager propertyManager,
									   DeviceApiData deviceApiData,
									   OperationAddingSpiDevice operationAdding,
									   HomeDeviceSpiInternal deviceSpiInternal,
									   DeviceClassObjectSpiInternal dcoSpiInternal,
									   MappingCreateDataInternal mappingCreateDataInternal) {
		super(apiDeviceManager, propertyManager, deviceApiData, operationAdding, deviceSpiInternal, dcoSpiInternal);
		this.mappingCreateDataInternal = mappingCreateDataInternal;
		this.addingUIDs = deviceApiData.getAddingUIDs();
	}

	protected void createItemUID() {
		// The chosen UID is recorded right away, so device items created later for the same device
		// avoid it before any of them reach the device manager.
		super.createItemUID();
		addingUIDs.add(uid);
	}

	protected boolean containsUID(String uid) {
		// Also checks UIDs picked during the current add operation that the device manager does
		// not know about yet.
		return super.containsUID(uid) || addingUIDs.contains(uid);
	}

	protected Set<String> getAdditionalTags() {
		// Without a mapping there are no additional tags at all.
		if (mappingCreateDataInternal == null) return null;

		Set<String> mappingTargetTags = mappingCreateDataInternal.getTags();
		if (DAApiLog.getDebugDevices()) DAApiLog.debugDevices("The following mapping tags for device item '" + uid + "' are part of additional tags - '" + mappingTargetTags + '\'');
		return mappingTargetTags;
	}

	protected DeviceItemAttributes getDeviceItemAttributes() {
		return new DeviceItemAttributes(propertyManager, deviceApiData, deviceSpiInternal, dcoSpiInternal, mappingCreateDataInternal);
	}

}
