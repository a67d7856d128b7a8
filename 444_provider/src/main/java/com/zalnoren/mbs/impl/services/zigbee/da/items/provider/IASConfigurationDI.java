/*
 * Presents an IAS zone's sensitivity settings as two properties, backed by attributes 0x12 and
 * 0x13, and two operations, sent as commands 1 and 2. activate reads both attributes once and
 * caches them. Each getter returns its cached value once and then clears it, so later calls read
 * the device through getProperty. The setter and the test-mode operation check their arguments
 * against the 0 to 255 range before anything is sent.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.zigbee.da.items.IASZoneConfiguration;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractIASZoneDeviceClassObject;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

public class IASConfigurationDI extends AbstractIASZoneDeviceClassObject implements IASZoneConfiguration {
	
	/**
	 * Filled by activate and cleared by the first getter call; null means the next read goes to
	 * the device.
	 */
	private Number iNumberOfZoneSensitivityLevels  = null;
	private Number iCurrentZoneSensitivityLevel = null;
	
	public IASConfigurationDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, Log log) {
		
		super(zbHomeDevice, spi, IASZoneConfiguration.class.getName(), log);
	}
	
	public String[] getPropertyNames() {
		
		return new String[] { 
					"numberOfZoneSensitivityLevels", 
					"currentZoneSensitivityLevel" };
	}

	public String[] getOperationNames() {
		
		return new String[]{
					"initiateNormalOperationMode", 
					"initiateTestMode" };
	}
	
	public void activate() {
		// Sets the inherited activated flag itself instead of calling super.activate.
		if (log.getDebug()) log.debug("[IASZoneConfiguration] Activating device class object " + getDeviceClass() + " for home device with UID : " + zbHomeDevice.getUID(), null);
		activated = true;
		try {
			// The values come back in the same order as the ids. If the read fails, both caches
			// stay null and the getters fall back to reading the device.
			Object[] values = readPreparedAttributes(getAttributeIdentifiers(0x0012), getAttributeIdentifiers(0x0013));
			this.iNumberOfZoneSensitivityLevels = (Number)values[0]; 
			this.iCurrentZoneSensitivityLevel = (Number)values[1]; 
		} catch (IOException e) {
			log.warning("[IASZoneConfiguration] Failed initial reading of Zone attributes of device " + zbHomeDevice.getUID(), e);			
		}
	}
	
	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		
		if ("numberOfZoneSensitivityLevels".equals(property)) {
			// 0x12 is the same id that activate reads as 0x0012.
			return getAttributeIdentifiers(0x12);
		}
		if ("currentZoneSensitivityLevel".equals(property)) {
			return getAttributeIdentifiers(0x13);
		}
		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operation) {
		
		if ("initiateNormalOperationMode".equals(operation)) {
			// Command 1 is initiateNormalOperationMode and command 2 is initiateTestMode, matching
			// the operation names.
			return getCommandIdentifier(1);
		}
		if ("initiateTestMode".equals(operation)) {
			return getCommandIdentifier(2);
		}
		return null;
	}
	
	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		
		// Attribute 0x02 is reduced to the result of isMaskSet against 0x0100. All other
		// attributes, and null values, pass through unchanged.
		if (attributeId.getId() == 0x02 && value != null) {
			return isMaskSet(value, 0x0100);
		}
		return value; 
	}
	

    public int getNumberOfZoneSensitivityLevels() throws IOException {

    	if (iNumberOfZoneSensitivityLevels != null) {
    		// The finally block clears the cache after the value is returned, so only the first
    		// call after activate uses it.
    		try {
    			return iNumberOfZoneSensitivityLevels.intValue();
			} finally {
				iNumberOfZoneSensitivityLevels = null;
			}
    	} else {
    		return ((Number)getProperty("numberOfZoneSensitivityLevels")).intValue();
    	}
    }

    public int getCurrentZoneSensitivityLevel() throws IOException {

    	if (iCurrentZoneSensitivityLevel != null) {
    		try {
    			return iCurrentZoneSensitivityLevel.intValue();
			} finally {
				iCurrentZoneSensitivityLevel = null;
			}
    	} else {
    		return ((Number)getProperty("currentZoneSensitivityLevel")).intValue();
    	}
    }

    public void setCurrentZoneSensitivityLevel(int currentZoneSensitivityLevel) throws IOException {
    	
    	// Accepts 0 to 255 inclusive; for example, 256 or -1 throws IllegalArgumentException
    	// before any write.
    	if (currentZoneSensitivityLevel < 0 || currentZoneSensitivityLevel > 0xFF) {
    		throw new IllegalArgumentException("Current zone sensitivity level is out of range (0,255)");
    	}
 
    	Integer iSensitivityLevel = new Integer(currentZoneSensitivityLevel);
    	
    	setProperty("currentZoneSensitivityLevel", iSensitivityLevel);
    	// Listeners are notified after the write, with the same Integer that was written.
    	spi.deviceClassObjectPropertyChanged(zbHomeDevice, this, "currentZoneSensitivityLevel", iSensitivityLevel);
    }

    public void initiateNormalOperationMode() throws IOException {

    	executeOperation("initiateNormalOperationMode", null, null, true, true);    	
    }

    public void initiateTestMode(int duration, int sensitivityLevel) throws IOException {

		// Duration has only a lower bound of 0, while sensitivity must fall within 0 to 255.
		if (sensitivityLevel < 0 || sensitivityLevel > 0xFF 
				|| duration < 0) {
		
    		throw new IllegalArgumentException("Current zone sensitivity level is out of range or duration is less than 0.");
    	}
    	
    	// Arguments are sent in the order duration first, then sensitivity level.
    	executeOperation("initiateTestMode", null, new Object[]{ 
    					new Integer(duration), 
    					new Integer(sensitivityLevel) }, true, true);
    }

}
