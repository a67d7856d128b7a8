/*
 * Reports a light's current color mode as a ColorMode item. prepare() reads attribute 0x8 once,
 * and attributeValueToPropertyValue decodes the raw number into a Mode. The next getMode() returns
 * that cached value and clears it; later calls read the device again. deviceChanged infers the
 * mode from the unit of a transition's read value and reports it to the SPI as a "mode" property
 * change.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ll;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.system.Colors;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.da.items.ll.ColorMode;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceListener;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Map;

/**
 * Device instance implementation for ColorMode, an item that provides currently used color mode.
 *
 */
public class ColorModeDI extends AbstractDeviceClassObjectV3 implements ColorMode, DeviceListener {
	
	// Contains the last value read on prepare().
	private ColorMode.Mode bValue = null;
	
	/**
	 * Constructs new Device level instance on ZigBee Device.
	 *
	 * @param zbHomeDevice ZigBee HomeDevice interface
	 * @param spi ZigBee Device Services SPI interface
	 * @param log Log service
	 */
	public ColorModeDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
		super(zbHomeDevice, spi, ColorMode.class.getName(), null, 0x300, log);
	}
	
	// -------------------------------------------------------------------------
	// Implement ColorMode
	// -------------------------------------------------------------------------

	public Mode getMode() throws IOException {
		// Attempt to return prepared value.
		if (bValue != null)
			try {
				return bValue;
			} finally {
				// The finally runs after the return value is taken, so a prepared value is
				// returned only once.
				bValue = null;
			}
		// Without a cached value, the base class reads the property; "mode" is the only name
		// mapped to an attribute here.
		return (Mode) getProperty("mode");
	}

	// -------------------------------------------------------------------------
	// Implement AbstractDeviceClassObject
	// -------------------------------------------------------------------------
	
	public String[] getPropertyNames() {
    	return new String[] {"mode"};
    }
	
	protected AttributeIdentifier[] getAttributeIdsForProperty(String prn) {
		if ("mode".equals(prn))
			return getAttributeIdentifiers(0x8);
		// Any other property name maps to no attribute.
		return null;
	}
	
	protected CommandIdentifier getCommandIdForOperation(String opn) {
		// No operations are exposed, so no command is mapped.
		return null;
	}
	
	// -------------------------------------------------------------------------
	// Override protected parts of AbstractDeviceClassObject
	// -------------------------------------------------------------------------
	
	public boolean prepare() {
		AttributeIdentifier[] attribs = getAttributeIdentifiers(0x8);
		try {
			// With no extra attributes requested, values[0] holds the reading for attribs[0], the
			// color mode.
			Object[] values = readPreparedAttributes(null, attribs);
			bValue = (Mode) attributeValueToPropertyValue(attribs[0], values[0]);
		} catch (IOException ie) {
			// A failed read leaves bValue null, so getMode falls back to a live read, and prepare
			// still returns true.
			log.error("[ColorMode] Could not read color mode of device " + zbHomeDevice.getUID(), ie);
		}
		
		return true;
	}
	
	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		if (0x8 == attributeId.getId() && value != null) {
			int clrMode = ((Number) value).intValue();
			// Example: raw 1 yields X_Y; a number outside 0 to 2, or a null value, is returned
			// unchanged.
			switch (clrMode) {
				case 0 :  return Mode.HUE_SATURATION;
				case 1 :  return Mode.X_Y;
				case 2 :  return Mode.COLOR_TEMPERATURE;
			}
		}
		return value;
	}
	  
	// -------------------------------------------------------------------------
	// Implement DeviceListener
	// -------------------------------------------------------------------------

  	public void deviceChanged(Map zbProperties) {
  		// Events are ignored until the instance is activated.
  		if (!activated)
  			return;
  		
  		AbstractTransition.TransactionEvent transactionEvent = (AbstractTransition.TransactionEvent) zbProperties.get("transitionEvent");
		// Only READ_VALUE transition events carry a reading used to infer the mode.
		if (AbstractTransition.TransactionEvent.READ_VALUE != transactionEvent)
  			return;
  		
		Quantity transitionValue = (Quantity) zbProperties.get("transitionValue");
		if (null == transitionValue)
			return;
		
  		Unit unit = transitionValue.getUnit();
  		
  		// Example: a reading in kelvins means color-temperature mode, while XYY and HSV mean X_Y
  		// and HUE_SATURATION; any other unit sends no notification.
  		if (SI.KELVIN.equals(unit)) {
  			spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "mode", Mode.COLOR_TEMPERATURE);
  		} else if (Colors.XYY.equals(unit)) {
  			spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "mode", Mode.X_Y);
  		} else if (Colors.HSV.equals(unit)) {
  			spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "mode", Mode.HUE_SATURATION);
  		}
  	}
}
