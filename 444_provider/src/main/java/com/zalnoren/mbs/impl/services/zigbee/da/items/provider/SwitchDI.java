package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Switch;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Device integration of a Switch implementation.
 */
public class SwitchDI extends AbstractDeviceClassObjectV3
	implements com.zalnoren.mbs.services.da.items.Switch {


	/**
	 * Filled by prepare and returned once by isOn, after which the state is read from the device
	 * again.
	 */
	private Boolean bValue = null;

	public SwitchDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi,
	                Log log) {
		// 6: on/off cluster
		super(zbHomeDevice, spi, com.zalnoren.mbs.services.da.items.Switch.class.getName(), null, 6,
			log);
	}

	// ---------------------- attribute/property/operation names --------------------------------------------------

	public String[] getPropertyNames() {
		return new String[]{"on"};
	}

	public String[] getOperationNames() {
		return new String[]{"on", "off"};
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String prop) {
		// 0: on/off attribute
		return ("on".equals(prop) ? getAttributeIdentifiers(0)
			: null);
	}

	protected CommandIdentifier getCommandIdForOperation(String op) {
		// 1: on command, 0: off command
		if ("on".equals(op))
			return getCommandIdentifier(1);
		else if ("off".equals(op))
			return getCommandIdentifier(0);
		return null;
	}

	public boolean prepare(){
		try {
			// Attribute 0 of the on/off cluster; its parsed value is a Boolean.
			bValue = (Boolean)readPreparedAttributes(null, getAttributeIdentifiers(0))[0];
		} catch (IOException e) {
			log.error("[SwitchDI] Could not OnOff state of device: " + zbHomeDevice.getUID(), e);
		}
		// Returns true even when the read fails, so isOn falls back to a live read.
		return true;
	}

	/**
	 * Queries the immediate status of the item and returns <code>true</code> if it is turned on,
	 * or <code>false</code> otherwise.
	 *
	 * @return <code>true</code>   if the boolean item is switched on, or
	 * <code>false</code>  otherwise.
	 * @throws IOException if the state can't be queried for any reason.
	 */
	public boolean isOn() throws IOException {
		if(bValue != null){
			try{
				return bValue.booleanValue();
			}finally{
				bValue = null;
			}
		}
		return (Boolean) getProperty("on");
	}

	public void on() throws IOException {
		// Both operations name "on" as the affected property, since each command changes that same
		// attribute.
		this.executeOperation("on", "on", null, true, true);
	}

	public void off() throws IOException {
		this.executeOperation("off", "on", null, true, true);
	}

}
