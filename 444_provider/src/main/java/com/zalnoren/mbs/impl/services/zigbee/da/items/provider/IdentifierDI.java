/*
 * Wraps a ZigBee device's identify function: the "identify" operation sends a command with a time
 * value and the "remainingTime" property reads attribute 0. The constructor hands the device's
 * simple descriptor, a fixed one-element cluster list and a fixed number to the base class, and
 * binding creation is short-circuited to succeed.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.Identifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class IdentifierDI extends AbstractDeviceClassObjectV3 implements Identifier {
	/**
	 * Constructor
	 * 
	 * @param zbHomeDevice
	 * @param spi
	 * @param log
	 */
	public IdentifierDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
		super(zbHomeDevice, spi, zbHomeDevice.getSimpleDescriptor(), Identifier.class.getName(), null,
				new int[] { 3 }, 1, log);
	}

	/**
	 * Overrides the base hook so the binding step reports success without making any request.
	 */
	protected boolean createBinding() {
		return true;
	}

	// ********************************************************************************************************************
	// **************************** OVERRIDDEN METHODS ************************************************************************
	// ********************************************************************************************************************
	public String[] getPropertyNames() {
		return new String[] { "remainingTime" };
	}

	public String[] getOperationNames() {
		return new String[] { "identify" };
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String propertyName) {
		if ("remainingTime".equals(propertyName)) {
			return getAttributeIdentifiers(0);
		}

		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operationName) {
		if ("identify".equals(operationName)) {
			return getCommandIdentifier(0);
		}

		return null;
	}

	// ********************************************************************************************************************
	// **************************** FROM Identifier ***************************************************************************
	// ********************************************************************************************************************
	/*
	 * @see com.zalnoren.mbs.services.zigbee.da.items.Identifier#identify(int)
	 */
	public void identify(int time) throws IOException {
		// Zero and negative times are rejected before anything is sent; any positive int is
		// forwarded as is.
		if (time < 1) {
			throw new IllegalArgumentException("Invalid value for identify provided: " + time);
		}

		executeOperation("identify", null, new Object[] { new Integer(time) }, false, true);
	}

	/*
	 * @see com.zalnoren.mbs.services.zigbee.da.items.Identifier#getRemainingTime()
	 */
	public int getRemainingTime() throws IOException {
		// Casts through Number rather than Integer, so any numeric attribute type is narrowed to
		// int.
		return ((Number) getProperty("remainingTime")).intValue();
	}
}
