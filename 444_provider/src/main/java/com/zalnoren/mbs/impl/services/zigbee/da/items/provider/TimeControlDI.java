/*
 * Exposes a device clock as a time property on attribute 0x0000 and a status property on attribute
 * 0x0001. Before use, prepare writes the current system time to the device, converted with
 * DataTypes.convertJavaToZigBeeUTC. setTime applies the same conversion before setProperty.
 * attributeValueToPropertyValue applies convertZigBeeToJavaUTC when the time attribute is read, so
 * getTime returns the Java-side value.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.TimeControl;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class TimeControlDI extends AbstractDeviceClassObjectV3 implements TimeControl {

	protected TimeControlDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess, Log log) {
		super(zbHomeDevice, spiAdminAccess, TimeControl.class.getName(), null, 0x000A, log);
	}

	@Override
	protected boolean prepare() {
		// synchronize time
		try {
			// A failed write is caught and logged, and prepare still returns true, so a clock that
			// cannot be set does not stop preparation.
			writeAttribute(getAttributeIdentifier(0), new Long(DataTypes.convertJavaToZigBeeUTC(System.currentTimeMillis())));
		} catch (Exception e) {
			this.log.warning("Failed to synchronize device time with system time!", e);
		}
		return true;
	}

	public long getTime() throws IOException {
		return ((Long) this.getProperty("time")).longValue();
	}

	public void setTime(long time) throws IOException {
		this.setProperty("time", new Long(DataTypes.convertJavaToZigBeeUTC(time)));
	}

	public int getStatus() throws IOException {
		return ((Integer) this.getProperty("status")).intValue();
	}

	public void setStatus(int status) throws IOException {
		this.setProperty("status", new Integer(status));

		// Unlike setTime, setStatus reports the change, passing the value read back through
		// getProperty.
		this.spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "status", this.getProperty("status"));
	}

	public String[] getPropertyNames() {
		return new String[]{"time", "status"};
	}

	public String[] getOperationNames() {
		return null;
	}

	protected Object attributeValueToPropertyValue(AttributeIdentifier aid, Object attrValue) {
		if (aid.getId() == 0x0000) {
			// Only the time attribute is converted; status values are returned as read.
			return new Long(DataTypes.convertZigBeeToJavaUTC(((Long) attrValue).longValue()));
		} else {
			return attrValue;
		}
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		if ("time".equals(property))
			return getAttributeIdentifiers(0x0000);
		else if ("status".equals(property))
			return getAttributeIdentifiers(0x0001);
		else
			return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String action) {
		return null;
	}
}
