/*
 * Exposes one bit of a ZigBee IAS zone status as a Detector functional interface. The constructor
 * fixes a status mask and fills a string attribute map with what the detector reports, choosing
 * first by mask and only then by sensor type. prepare adds an enrollment flag read from stored
 * attribute 0. The "detected" property is derived from attribute 2 by testing the fixed mask, so
 * each instance answers for a single status bit.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractIASZoneDeviceClassObject;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IASDetectorDI extends AbstractIASZoneDeviceClassObject implements Detector {
	/** the attributes map */
	private final Map<String, String> fiAttribs = new HashMap<String, String>();

	/** the zone status mask */
	private final int mask;

	/**
	 * Constructor
	 * 
	 * @param zbHomeDevice
	 * @param spi
	 * @param mask
	 * @param type
	 *            sensor type from the standard
	 * @param log
	 */
	public IASDetectorDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, int mask, String type, Log log) {
		super(zbHomeDevice, spi, Detector.class.getName(), null, log);
		this.mask = mask;

		// Mask cases are tested before the type, so a mask of 4 with type "motion" still yields
		// "tamper"; a mask and type that match none of the branches leave the map without any
		// detects entry.
		if (mask == 4) {
			// tamper
			fiAttribs.put("da.detector.detects", "tamper");
		} else if (mask == 8) {
			// low battery
			fiAttribs.put("da.detector.detects", "battery-low");
			fiAttribs.put("zigbee.cluster.identifier", Integer.toString(1280));
		} else if (mask == 64) {
			// trouble
			fiAttribs.put("da.detector.detects", "trouble");
		} else if (mask == 256) {
			// test
			fiAttribs.put("zigbee.da.detector.detects", "test-mode");
		} else if (mask == 512) {
			// battery-defect
			fiAttribs.put("da.detector.detects", "battery-defect");
		} else if ("motion".equals(type)) {
			// motion
			fiAttribs.put("da.detector.detects", "motion");
		} else if ("contact".equals(type)) {
			// open
			fiAttribs.put("da.detector.detects", "open");
		} else if ("fire".equals(type)) {
			// smoke
			fiAttribs.put("da.detector.detects", "smoke");
		} else if ("water".equals(type)) {
			// water
			fiAttribs.put("da.detector.detects", "water");
		} else if ("gas".equals(type)) {
			// carbon-monoxide
			fiAttribs.put("da.detector.detects", "carbon-monoxide");
		} else if ("panic".equals(type)) {
			// panic
			fiAttribs.put("da.detector.detects", "panic");
		} else if ("alarm".equals(type)) {
			// alarm
			fiAttribs.put("da.detector.detects", "alarm");
		}
	}

	/*
	 * @see com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.AbstractDeviceClassObject#prepare()
	 */
	protected boolean prepare() {
		// The superclass preparation runs first and its result is returned unchanged; the
		// enrollment flag is written whatever that result is.
		boolean isPrepared = super.prepare();
		Integer zState = (Integer) readStoredAttribute(getAttributeIdentifier(0));
		// Only a stored value of exactly 1 gives "true"; a missing (null) value or any other
		// number gives "false".
		fiAttribs.put("zigbee.ias.zone.enroll",
				Boolean.toString(zState != null && zState.intValue() == 1));
		return isPrepared;
	}

	// ********************************************************************************************************************
	// **************************** OVERRIDDEN METHODS ************************************************************************
	// ********************************************************************************************************************
	public String[] getPropertyNames() {
		return new String[] { "detected" };
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String name) {
		if ("detected".equals(name)) {
			return getAttributeIdentifiers(2);
		}

		return null;
	}

	protected Object attributeValueToPropertyValue(AttributeIdentifier id, Object value) {
		if (id.getId() == 2) {
			// The raw attribute value and this instance's mask go to isMaskSet, and its result
			// becomes the detected property; attributes other than 2 pass through unchanged.
			return isMaskSet(value, mask);
		}

		return value;
	}

	// ********************************************************************************************************************
	// **************************** FROM Detector *****************************************************************************
	// ********************************************************************************************************************
	/*
	 * @see com.zalnoren.mbs.services.da.items.Detector#isDetected()
	 */
	public boolean isDetected() throws IOException {
		// Relies on the shared "detected" status holding a Boolean, as produced for attribute 2
		// above; any other type fails the cast.
		return ((Boolean) getSharedStatus("detected")).booleanValue();
	}

	// ********************************************************************************************************************
	// **************************** FROM FunctionalInterface ******************************************************************
	// ********************************************************************************************************************
	public Map<String, ?> getAttributes() {
		// Returns the field itself rather than a copy, so callers see later changes such as the
		// enrollment flag written by prepare.
		return fiAttribs;
	}
}
