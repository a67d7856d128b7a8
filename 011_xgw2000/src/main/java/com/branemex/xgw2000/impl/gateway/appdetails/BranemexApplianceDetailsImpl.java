/*
 * Builds the detailed view of one appliance from two sources. Identity calls delegate to a
 * BranemexApplianceImpl, while the homebus device's indexed keys and actions become lists of entry
 * maps. Given a time stamp, getApplianceDetails starts with a LastModified entry and returns only
 * that entry when the device's last-modified time matches exactly. Nothing is cached, so every
 * call reads the device again.
 */
package com.branemex.xgw2000.impl.gateway.appdetails;

import com.branemex.xgw2000.gateway.remote.appdetails.BranemexApplianceDetails;
import com.branemex.xgw2000.homebus.AbstractHomebusAppliance;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class BranemexApplianceDetailsImpl implements BranemexApplianceDetails {
	private BranemexApplianceImpl branemexAppliance;

	private AbstractHomebusAppliance homebusDevice;

	/**
	 * -1 means no time stamp; the two-argument constructor leaves it, so no LastModified entry is
	 * added. Any value of 0 or more turns the check on.
	 */
	private long timeStamp = -1;

	public BranemexApplianceDetailsImpl(BranemexApplianceImpl branemexAppliance,
			AbstractHomebusAppliance homebusDevice) {
		this.branemexAppliance = branemexAppliance;
		this.homebusDevice = homebusDevice;
	}

	public BranemexApplianceDetailsImpl(BranemexApplianceImpl branemexAppliance,
			AbstractHomebusAppliance homebusDevice, long timeStamp) {
		this.branemexAppliance = branemexAppliance;
		this.homebusDevice = homebusDevice;
		this.timeStamp = timeStamp;
	}

	/**
	 * Get appliance type with branemex Id
	 * 
	 * @return appliance class
	 */
	public Map getApplianceClass() {
		return branemexAppliance.getApplianceClass();
	}

	/**
	 * Get appliance Id
	 * 
	 * @return appliance Id
	 */
	public String getApplianceID() {
		return branemexAppliance.getApplianceID();
	}

	/**
	 * Get appliance type
	 * 
	 * @return appliance type
	 */
	public String getApplianceType() {
		return branemexAppliance.getApplianceType();
	}

	/**
	 * Get appliance UID
	 * 
	 * @return appliance UID
	 */
	public String getApplianceUID() {
		return branemexAppliance.getApplianceUID();
	}

	/**
	 * Get available details
	 * 
	 * @return localized details
	 */
	public Map[] getApplianceDetails() {
		Vector entries = new Vector(10);
		if (timeStamp > -1) {
			long appTimeStamp = homebusDevice.getLastModified();
			Map entry = new HashMap(5);
			entry.put(PROPERTY_ID, PROPERTY_LAST_MODIFIED);
			entry.put(PROPERTY_VALUE, new Long(appTimeStamp));
			// The time-stamp entry is never filtered and has no localized ID or value.
			entry.put(PROPERTY_FILTER, Boolean.FALSE);
			// Unchanged since the given time stamp: only the time stamp is returned
			if (timeStamp == appTimeStamp) {
				return new Map[] { entry };
			}
			// When the times differ, the time-stamp entry stays first, ahead of every field entry.
			entries.addElement(entry);
		}

		// Adds one entry per key index, from 0 to count minus one, in index order. A count of 0
		// leaves only the time-stamp entry, or an empty array; the result is never null.
		int fieldsCount = homebusDevice.getKeysCount();
		for (int i = 0; i < fieldsCount; i++) {
			entries.addElement(generateFieldInfo(i));
		}

		Map[] details = new Map[entries.size()];
		entries.copyInto(details);

		return details;
	}

	/**
	 * Generate field info as a map with the following keys: ID, Value,
	 * LocalizedID, LocalizedValue and Filter
	 */
	private Map generateFieldInfo(int index) {
		Map info = new HashMap(7);

		info
				.put(PROPERTY_ID, homebusDevice.getKeyId(index, null));
		info.put(PROPERTY_VALUE, homebusDevice.getKeyRawValue(index, null));
		info.put(PROPERTY_LOCALIZED_ID, homebusDevice.getKeyName(index, null));

		Object value = homebusDevice.getKeyValue(index, null);

		info.put(PROPERTY_LOCALIZED_VALUE, value);
		// Filter mirrors isFieldEnabled for the same index; each homebus getter here gets a null
		// second argument.
		info.put(PROPERTY_FILTER, homebusDevice.isFieldEnabled(index) ? Boolean.TRUE : Boolean.FALSE);

		return info;
	}

	public String getAdditionalName() {
		return branemexAppliance.getAdditionalName();
	}

	/**
	 * Get available operations
	 * 
	 * @return localized operations
	 */
	public Map[] getAvailableOperations() {
		Vector operations = new Vector(6);

		// Uses the same index walk as the details, one map per action; with no actions the result
		// is an empty array.
		int actionsCount = homebusDevice.getActionsCount();
		for (int i = 0; i < actionsCount; i++) {
			operations.addElement(generateActionInfo(i));
		}

		Map[] details = new Map[operations.size()];
		operations.copyInto(details);
		return details;
	}

	private Map generateActionInfo(int index) {
		Map info = new HashMap(5);

		// Action maps have no Value or LocalizedValue key, so readers must not expect them.
		info
				.put(PROPERTY_ID, homebusDevice.getActionId(index, null));
		info.put(PROPERTY_LOCALIZED_ID, homebusDevice.getActionName(index, null));
		info.put(PROPERTY_FILTER, homebusDevice.isActionEnabled(index) ? Boolean.TRUE : Boolean.FALSE);

		return info;
	}
}
