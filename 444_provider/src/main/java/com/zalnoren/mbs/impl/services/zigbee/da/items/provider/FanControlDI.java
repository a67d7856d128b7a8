/*
 * Adapts a device's fan control attributes to two enum properties, mode and modeSequence, on top
 * of the shared device-class base object. Writes go one way: setMode and setModeSequence turn the
 * enum into its numeric code before handing it to setProperty. Reads go the other way:
 * getAttributeIdsForProperty ties each property to attribute 0x0000 or 0x0001, and
 * attributeValueToPropertyValue turns the raw Integer for those ids back into the enum, which is
 * what lets the getters cast the property value. The class defines no operations, so it has no
 * command mapping.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.zcl.hvac.FanControl;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

/**
 * Implementation of {@link FanControl} service.
 * 
 */
public class FanControlDI extends
			AbstractDeviceClassObjectV3 implements
							FanControl,
							com.zalnoren.mbs.services.zigbee.da.items.FanControl {

	/**
	 * Numeric codes 0 to 4 for the mode sequence attribute. Both convertModeSequenceToInt and
	 * convertIntToModeSequence use these same constants, so the two directions stay symmetric.
	 */
	private static final Integer ZB_LOW_MED_HIGH = new Integer(0);
	private static final Integer ZB_LOW_HIGH = new Integer(1);
	private static final Integer ZB_LOW_MED_HIGH_AUTO = new Integer(2);
	private static final Integer ZB_LOW_HIGH_AUTO = new Integer(3);
	private static final Integer ZB_ON_AUTO = new Integer(4); 

	/**
	 * Constructs FanControlDI.
	 * 
	 * @param zbHomeDevice
	 *            the {@link HomeDevice} containing the <code>FanControl</code>
	 *            implementation.
	 * @param spiAdminAccess
	 *            the {@link HomeDeviceAdminSpiAccess} of the containing
	 *            <code>HomeDevice</code>.
	 * @param log
	 *            {@link Log} instance for logging.
	 */
	protected FanControlDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess, Log log) {
		// Registers under the items FanControl interface name even though the class also
		// implements the zcl FanControl interface; the other arguments are passed to the base
		// constructor as given.
		super(zbHomeDevice, spiAdminAccess, com.zalnoren.mbs.services.zigbee.da.items.FanControl.class.getName(), null, 0x0202, log);
	}

	/*---------- com.zalnoren.mbs.services.zigbee.da.items.FanControl methods ----------*/

	public com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode getMode() throws IOException {
		// The cast holds only because attributeValueToPropertyValue has already converted
		// attribute 0x0000; when the device reports an unknown code, this returns null.
		return (com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode)getProperty("mode");
	}
	
	public void setMode(com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode fanMode) throws IOException {
		// The enum is converted first, so a null or unmapped mode throws IllegalArgumentException
		// before any write reaches the device.
		setProperty("mode", convertModeToInt(fanMode));
	}

	public com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence getModeSequence() throws IOException {
		return (com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence)getProperty("modeSequence");
	}

	public void setModeSequence(com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence fanModeSequence) throws IOException {
		setProperty("modeSequence", convertModeSequenceToInt(fanModeSequence));
	}

	/*---------- AbstractDeviceClassObject methods implementation ----------*/
	
	public String[] getPropertyNames() {
		// These names must match the strings tested in getAttributeIdsForProperty and used by the
		// getters and setters.
		return new String[] {
				"mode",
				"modeSequence"
		};
	}
	
	public String[] getOperationNames() {
		// No operations exist, which is signalled by null rather than by an empty array.
		return null;
	}
	
	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		if ("mode".equals(property)) {
			return getAttributeIdentifiers(0x0000);		
		} else if ("modeSequence".equals(property)) {
			return getAttributeIdentifiers(0x0001);
		}
		// Any property name other than the two listed gets no attribute.
		return null;
	}
	
	protected CommandIdentifier getCommandIdForOperation(String operation) {
		return null;
	}
	
	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		// The ids here match the ones in getAttributeIdsForProperty, and each raw value must be an
		// Integer for its cast to succeed.
		switch (attributeId.getId()) {
			case 0x0000:
				return convertIntToMode((Integer)value);
				
			case 0x0001:
				return convertIntToModeSequence((Integer)value);	

		}
		// Attributes other than 0x0000 and 0x0001 pass through unconverted.
		return value;
	}

	/**
	 * Numeric codes 0x00 to 0x06 for the mode attribute, shared by both mode conversion methods.
	 */
	private static final Integer ZB_MODE_OFF = new Integer(0x00);
	private static final Integer ZB_MODE_LOW = new Integer(0x01);
	private static final Integer ZB_MODE_MEDIUM = new Integer(0x02);
	private static final Integer ZB_MODE_HIGH = new Integer(0x03);
	private static final Integer ZB_MODE_ON = new Integer(0x04);
	private static final Integer ZB_MODE_AUTO = new Integer(0x05);
	private static final Integer ZB_MODE_SMART = new Integer(0x06);

	private Integer convertModeToInt(com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode mode) {
		// Switching on a null enum would throw NullPointerException, so null is rejected here with
		// IllegalArgumentException, and the message reads "null".
		if(mode == null) {
			throw new IllegalArgumentException("Provide valid Mode: " + mode);
		}
		switch (mode) {
			case OFF:
				return ZB_MODE_OFF;
			case LOW:
				return ZB_MODE_LOW;
			case MEDIUM:
				return ZB_MODE_MEDIUM;
			case HIGH:
				return ZB_MODE_HIGH;
			case ON:
				return ZB_MODE_ON;
			case AUTO:
				return ZB_MODE_AUTO;
			case SMART:
				return ZB_MODE_SMART;				
			// Catches any Mode constant that has no code listed above.
			default:
				throw new IllegalArgumentException("Provide valid Mode: " + mode);
		}
	}
	
	private com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode convertIntToMode(Integer iMode) {
		// A null attribute value maps to a null mode instead of failing.
		if (iMode == null) {
			return null;
		}
		// Comparison uses intValue, because the constants are separate Integer instances and
		// identity comparison would not match. For example, a device value of 3 equals
		// ZB_MODE_HIGH and yields HIGH.
		int value = iMode.intValue();
		if (ZB_MODE_OFF.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode.OFF;
		} else if (ZB_MODE_LOW.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode.LOW;
		} else if (ZB_MODE_MEDIUM.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode.MEDIUM;
		} else if (ZB_MODE_HIGH.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode.HIGH;
		} else if (ZB_MODE_ON.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode.ON;
		} else if (ZB_MODE_AUTO.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode.AUTO;
		} else if (ZB_MODE_SMART.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.Mode.SMART;
		}

		// An unlisted code such as 7 is logged together with the device UID and becomes null, so a
		// read never throws for unexpected device data.
		log.warning("[FanControlDI] Unknown mode: " + value + " received from device " + zbHomeDevice.getUID(), null);
		return null;
	}
	
	
	private Integer convertModeSequenceToInt(com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence modeSequence) {
		// Same null guard as convertModeToInt, needed because the switch below would throw
		// NullPointerException on null.
		if(modeSequence == null) {
			throw new IllegalArgumentException("Provide valid Mode Sequence: " + modeSequence);
		}
		switch (modeSequence) {
			case LOW_MEDIUM_HIGH:
				return ZB_LOW_MED_HIGH;
			case LOW_HIGH:
				return ZB_LOW_HIGH;
			case LOW_MEDIUM_HIGH_AUTO: 
				return ZB_LOW_MED_HIGH_AUTO;
			case LOW_HIGH_AUTO:
				return ZB_LOW_HIGH_AUTO;
			case ON_AUTO:
				return ZB_ON_AUTO;				
			// Catches any ModeSequence constant that has no code listed above.
			default:			
				throw new IllegalArgumentException("Provide valid Mode Sequence: " + modeSequence);
		}
	}
	
	private com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence convertIntToModeSequence(Integer iModeSequence) {
		if (iModeSequence == null) {
			return null;
		}
		// Compared by value; for example, 2 equals ZB_LOW_MED_HIGH_AUTO and yields
		// LOW_MEDIUM_HIGH_AUTO.
		int value = iModeSequence.intValue();
		if (ZB_LOW_MED_HIGH.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence.LOW_MEDIUM_HIGH;
		} else if (ZB_LOW_HIGH.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence.LOW_HIGH;
		} else if (ZB_LOW_MED_HIGH_AUTO.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence.LOW_MEDIUM_HIGH_AUTO;
		} else if (ZB_LOW_HIGH_AUTO.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence.LOW_HIGH_AUTO;
		} else if (ZB_ON_AUTO.intValue() == value) {
			return com.zalnoren.mbs.services.zigbee.da.items.FanControl.ModeSequence.ON_AUTO;
		}			

		// Codes outside 0 to 4 are logged with the device UID and mapped to null instead of
		// raising an error.
		log.warning("[FanControlDI] Unknown mode sequence: " + value + " received from device " + zbHomeDevice.getUID(), null);
		return null;
	}
	
	
}
