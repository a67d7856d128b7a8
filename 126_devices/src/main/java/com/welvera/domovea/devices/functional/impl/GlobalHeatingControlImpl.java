/*
 * Runs a whole-house heating controller with nine heating zones. switchOn and switchOff send
 * commands out. Device events arriving in handleDeviceEvent update the global mode, the
 * load-shedding flag and each zone's mode, status and temperature, and every change is announced
 * through fireUpdatedValue. Zone state lives in one array that is created and reset in
 * initializeDeviceFields, changed only under the object's monitor, and copied with cloneOldZones
 * before each change so listeners get the previous values. Zone names and active flags come from
 * setGlobalHeatingZones, while device readings apply only to zones marked active.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.annotations.PropertyReset;
import com.welvera.domovea.devices.dco.GlobalHeating;
import com.welvera.domovea.devices.enums.GlobalHeatingMode;
import com.welvera.domovea.devices.enums.HeatingModeEnum;
import com.welvera.domovea.devices.enums.HeatingStatusEnum;
import com.welvera.domovea.devices.functional.GlobalHeatingControl;
import com.welvera.domovea.devices.objects.GlobalHeatingZone;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

public class GlobalHeatingControlImpl extends AbstractCommonDeviceFunctionalImpl implements GlobalHeatingControl {

	static final String PREFIX_GLOBAL_HEATING = "globalHeating";
	static final String PREFIX_IS_LOAD_SHEDDING = "isLoadShedding";
	/**
	 * Zone events carry prefixes made of this word plus a 1-based zone number, for example
	 * heatingZone3 for array slot 2.
	 */
	static final String PREFIX_HEATING_ZONE = "heatingZone";
	/**
	 * String.matches must cover the whole prefix, so heatingZone12 matches but heatingZone2a does
	 * not.
	 */
	private static final String ZONE_PREFIX_REGEX = "^" + PREFIX_HEATING_ZONE + "\\d*";

	/**
	 * Set only from device "state" events; the annotation value matches the property name fired
	 * for it.
	 */
	@PropertyReset("isLoadShedding")
	private Boolean isLoadShedding;

	@PropertyReset("heatingMode")
	private GlobalHeatingMode heatingMode;

	/**
	 * Fixed zone count; the array, cloneOldZones and setGlobalHeatingZones all assume exactly this
	 * length.
	 */
	private static final int NB_ZONES = 9;

	/**
	 * Marked persistable; initializeDeviceFields keeps each zone's other fields but clears mode,
	 * status and temperature.
	 */
	@PropertyOption(name="globalHeatingZones", isPersistable=true)
	@PropertyReset("globalHeatingZones")
	private GlobalHeatingZone [] globalHeatingZones;

	protected GlobalHeatingControlImpl(String uid, Map<String, ?> properties, ExtendedFunctionalItemFactory<?> extendedFunctionalItemFactory) {
		super(uid, properties, extendedFunctionalItemFactory);
	}
	
	@Override
	protected void initializeDeviceFields() {
		// Same monitor as the synchronized zone methods, so a reset cannot interleave with a zone
		// update or copy.
		synchronized (this) {
			// New zones are created only for missing slots, so existing zones keep their name and
			// active flag.
			if(globalHeatingZones == null) {
				globalHeatingZones = new GlobalHeatingZone[NB_ZONES];
			}
			for(int i=0; i<NB_ZONES; i++) {
				if(globalHeatingZones[i] == null) {
					globalHeatingZones[i] = new GlobalHeatingZone(null, false, null, null, null);
				}
				// Readings are cleared on every initialization and are filled again by later
				// device events.
				globalHeatingZones[i].setMode(null);
				globalHeatingZones[i].setStatus(null);
				globalHeatingZones[i].setTemperature(null);
			}
		}
	}

	@Override
	public void switchOn() {
		logInfo("switchOn", new Object[]{});
		// Passes the GlobalHeating type, its prefix and a lambda calling on() to
		// withDeviceClassObject; switchOff does the same with off().
		withDeviceClassObject(GlobalHeating.class, PREFIX_GLOBAL_HEATING, dco -> dco.on());
	}

	@Override
	public void switchOff() {
		logInfo("switchOff", new Object[]{});
		withDeviceClassObject(GlobalHeating.class, PREFIX_GLOBAL_HEATING, dco -> dco.off());
	}

	@Override
	public Boolean getIsLoadShedding() {
		logInfo("isLoadShedding : {}", new Object[] {isLoadShedding});
		return isLoadShedding;
	}

	@Override
	public GlobalHeatingMode getHeatingMode() {
		logDebug("getHeatingMode : {}", new Object[] {heatingMode});
		return heatingMode;
	}

	@Override
	public void handleDeviceEvent(String property, String itemUid, String deviceUid, String prefix, Object newValue, Object oldValue) {

		// Global properties (mode, state) ignore the prefix, while zone properties take the target
		// zone from it; each value is cast to the type that property is expected to carry.
		switch (property) {
		case "mode" : 
			// The Byte is unboxed to byte and translated by GlobalHeatingMode.getModeFromValue
			// before being stored.
			updateGlobalHeatingMode((Byte) newValue);
			break;
		case "state" : 
			updateLoadShedding((boolean) newValue);
			break;
		case "heatingMode" : 
			updateZoneHeatingMode((HeatingModeEnum) newValue, getZoneIndexFromPrefix(prefix));
			break;
		case "heatingIndication" : 
			updateZoneHeatingStatus(((HeatingStatusEnum) newValue), getZoneIndexFromPrefix(prefix));
			break;
		case "temperature" : 
			updateZoneTemperature((float) newValue, getZoneIndexFromPrefix(prefix));
			break;
		default : 
			logUnhandledEvent(property, itemUid, deviceUid, prefix, newValue, oldValue);
		}
	}
	
	/**
	 * Returns the zone number in the prefix, so "heatingZone4" gives 4; a null or non-matching
	 * prefix gives null.
	 */
	private Integer getZoneIndexFromPrefix(String prefix) {
		Integer index = null;
		if( prefix != null && prefix.matches(ZONE_PREFIX_REGEX)) {
			// "heatingZone" is 11 characters, so for heatingZone4 the substring from index 11 is
			// "4".
			index = Integer.parseInt(prefix.substring(PREFIX_HEATING_ZONE.length()));
		}
		logDebug( "getZoneIndexFromPrefix({}): {}", new Object[]{prefix, index} );
		return index;
	}

	private void updateGlobalHeatingMode(byte newValue) {
		logInfo("updateGlobalHeatingMode({})", new Object[]{newValue});

		// The previous value is kept so listeners receive both the old and the new mode.
		GlobalHeatingMode oldValue = heatingMode;
		heatingMode = GlobalHeatingMode.getModeFromValue(newValue);

		fireUpdatedValue("heatingMode", heatingMode, oldValue);
	}

	private void updateLoadShedding(Boolean newValue) {
		logInfo("updateLoadShedding({})", new Object[]{newValue});

		Boolean oldValue = isLoadShedding;
		isLoadShedding = newValue;

		fireUpdatedValue("isLoadShedding", isLoadShedding, oldValue);
	}

	/**
	 * Zone numbers are 1-based, so zone 4 updates array slot 3; an inactive zone ignores the event
	 * and fires nothing.
	 */
	private synchronized void updateZoneHeatingMode(HeatingModeEnum newValue, Integer zoneIndex) {
		logInfo("updateZoneHeatingMode({}, {})", new Object[]{newValue, zoneIndex});
		
		if( isZoneActive(zoneIndex-1) ) {
			// The copy is taken before the change so the fired old value differs from the array
			// being changed.
			GlobalHeatingZone [] oldZones = cloneOldZones();
			globalHeatingZones[zoneIndex-1].setMode(newValue);
			fireUpdatedValue("globalHeatingZones", globalHeatingZones, oldZones);
		}
	}

	private synchronized void updateZoneHeatingStatus(HeatingStatusEnum newValue, Integer zoneIndex) {
		logInfo("updateZoneHeatingStatus({}, {})", new Object[]{newValue, zoneIndex});
		
		if( isZoneActive(zoneIndex-1) ) {
			GlobalHeatingZone [] oldZonesStatus = cloneOldZones();
			globalHeatingZones[zoneIndex-1].setStatus(newValue);
			fireUpdatedValue("globalHeatingZones", globalHeatingZones, oldZonesStatus);
		}
	}

	private synchronized void updateZoneTemperature(Float newValue, Integer zoneIndex) {
		logInfo("updateZoneTemperature({}, {})", new Object[]{newValue, zoneIndex});

		if( isZoneActive(zoneIndex-1) ) {
			GlobalHeatingZone [] oldZonesStatus = cloneOldZones();
			globalHeatingZones[zoneIndex-1].setTemperature(newValue);
			fireUpdatedValue("globalHeatingZones", globalHeatingZones, oldZonesStatus);
		}
	}

	/**
	 * Takes a 0-based array index; callers pass the zone number minus one.
	 */
	private boolean isZoneActive(Integer zoneIndex) {
		return globalHeatingZones[zoneIndex].getIsActive();
	}
	
	@Override
    public synchronized GlobalHeatingZone[] getGlobalHeatingZones() {
        logDebug("getGlobalHeatingZones()", new Object[] {});
        return cloneOldZones();
    }

    @Override
    public synchronized void setGlobalHeatingZones(GlobalHeatingZone[] newZones) {
        logInfo("setGlobalHeatingZones({})", new Object[] {newZones == null ? "null" : newZones});
        
        // Permission and argument checks run before any change, so a rejected call leaves the
        // zones as they were.
        checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
        checkNotNullAndSize(newZones, NB_ZONES, "globalHeatingZones");
        
        // changing the active state of a zone requires a writable device
        for(int i=0; i<NB_ZONES; i++) {
            // checkDeviceIsWritable runs only when a zone's active flag would change; a rename
            // alone skips it.
            if(globalHeatingZones[i].getIsActive() != newZones[i].getIsActive()) {
                checkDeviceIsWritable();
            }
        }
        
        GlobalHeatingZone [] oldZones = cloneOldZones();
        for(int i=0; i<NB_ZONES; i++) {
            oldZones[i] = globalHeatingZones[i].clone();
            // Only the active flag and the name are taken from the input; the current mode, status
            // and temperature stay.
            globalHeatingZones[i].setIsActive(newZones[i].getIsActive());
            globalHeatingZones[i].setName(newZones[i].getName());
        }
        fireUpdatedValue("globalHeatingZones", globalHeatingZones, oldZones);
        // Called only after listeners have been notified of the new zones.
        applyUpdatedConfiguration();
    }
	
    /**
     * Expects every slot to hold a zone, as initializeDeviceFields ensures.
     */
    private GlobalHeatingZone [] cloneOldZones() {
        GlobalHeatingZone [] clones = new GlobalHeatingZone[NB_ZONES];
        for(int i=0; i<NB_ZONES; i++) {
            clones[i] = globalHeatingZones[i].clone();
        }
        return clones;
    }
    
	/**
	 * Rejects indexes outside 0 to 8 and reports false while the array has not been created.
	 */
	private synchronized boolean isHeatingZoneActive(int index) {
		if(index<0 || index>=NB_ZONES) {
			throw new IllegalArgumentException("index out of range [0-"+NB_ZONES+"]: "+index);
		}
		
		return (globalHeatingZones == null) ? false : globalHeatingZones[index].getIsActive();
	}

	/**
	 * Each numbered accessor maps zone N to array index N-1.
	 */
	@Override
	public boolean isHeatingZone1Active() {
		return isHeatingZoneActive(0);
	}

	@Override
	public boolean isHeatingZone2Active() {
		return isHeatingZoneActive(1);
	}

	@Override
	public boolean isHeatingZone3Active() {
		return isHeatingZoneActive(2);
	}

	@Override
	public boolean isHeatingZone4Active() {
		return isHeatingZoneActive(3);
	}

	@Override
	public boolean isHeatingZone5Active() {
		return isHeatingZoneActive(4);
	}

	@Override
	public boolean isHeatingZone6Active() {
		return isHeatingZoneActive(5);
	}

	@Override
	public boolean isHeatingZone7Active() {
		return isHeatingZoneActive(6);
	}

	@Override
	public boolean isHeatingZone8Active() {
		return isHeatingZoneActive(7);
	}

	@Override
	public boolean isHeatingZone9Active() {
		return isHeatingZoneActive(8);
	}
}
