/*
 * Wraps a ControlUnit as a BranemexAppliance and turns its state variables into entry maps keyed
 * ID, Value, LocalizedID, LocalizedValue and Filter, all built by getLocalizedStateVariableEntry.
 * The constructor picks the APPLIANCE_TYPES list from the unit's type and branemex ID.
 * getApplianceDescription may later fill the list's last slot with the type and software version.
 * That list is passed to resource lookups for program and phase names. Reads through the static
 * helper turn any failure into null, while direct reads let exceptions reach the caller.
 */
package com.branemex.xgw2000.impl.gateway.appdetails;

import com.branemex.xgw2000.gateway.remote.appdetails.BranemexAppliance;
import com.branemex.xgw2000.gateway.remote.appdetails.BranemexApplianceConstants;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.welnetra.services.cu.ControlUnit;

/**
 * Branemex appliance representation for XGWAppliances service
 */
public class BranemexApplianceImpl implements BranemexAppliance,
		BranemexApplianceConstants {
	/**
	 * Source of every value: getters read it live, and only softwareVersion and APPLIANCE_TYPES
	 * keep state between calls.
	 */
	protected ControlUnit deviceCu;

	/**
	 * Stays -1 until getApplianceDescription first reads a non-null softwareVersion. It is never
	 * refreshed after that, so the type-version slot keeps the first version seen.
	 */
	private int softwareVersion = -1;

	/**
	 * Resource type list passed as resTypes for program and phase names. The default has five
	 * slots and the constructor may replace it; the last slot is kept for the type-version text
	 * that getApplianceDescription fills. It is a public, mutable instance field.
	 */
	public String[] APPLIANCE_TYPES = { "gateway.system", "homebus.common",
			"webadmin", "", "" };

	public BranemexApplianceImpl(ControlUnit deviceCu) {
		this.deviceCu = deviceCu;

		// WM_W2889 and WM_W3889 get a fixed seven-slot list, and ovens get a six-slot list with
		// OV_H4000 ahead of the unit's own type. A null type makes equals throw a
		// NullPointerException.
		if (deviceCu.getType().equals("WM_W2889")
				|| deviceCu.getType().equals("WM_W3889")) {
			APPLIANCE_TYPES = new String[] { "gateway.system",
					"homebus.common", "webadmin", "WM_W3889",
					"WM_W3889-1141", "WM_W2889-1064", "" };
		} else if (isOven(deviceCu)) {
			APPLIANCE_TYPES = new String[] { "gateway.system",
					"homebus.common", "webadmin", "OV_H4000",
					deviceCu.getType(), "" };
		} else {
			// Other appliances keep the default and put their type in the second-to-last slot, so
			// type X gives gateway.system, homebus.common, webadmin, X and an empty slot.
			APPLIANCE_TYPES[APPLIANCE_TYPES.length - 2] = deviceCu.getType();
		}
	}

	/**
	 * True for twelve oven, microwave, steam oven and range cooker IDs; hob IDs such as 14 or 27
	 * do not match.
	 */
	private static boolean isOven(ControlUnit deviceCu) {
		int branemexId = GWUtils.getBranemexId(deviceCu);

		return branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_OVEN
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_BM_OVEN
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_OVEN_DOUBLE
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_BM_OVEN_DOUBLE
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_STEAM_OVEN
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_STEAM_OVEN_COMBI
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_STEAM_OVEN_DOUBLE
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_STEAM_OVEN_COMBI_DOUBLE
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_MW_OVEN
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_MW_OVEN_DOUBLE
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_RANGE_COOKER
				|| branemexId == BranemexApplianceConstants.PROPERTY_DEVICE_RANGE_COOKER_MW;
	}

	/**
	 * Get appliance type with branemex Id
	 * 
	 * @return appliance class
	 */
	public Map getApplianceClass() {
		// E.g. ID 12 gives the value resource "branemex.12".
		Integer id = new Integer(GWUtils.getBranemexId(deviceCu));

		// The class entry is always filtered and resolves its names without a type list.
		return getLocalizedStateVariableEntry(PROPERTY_BRANEMEX_ID, id,
				"appliance.type", new StringBuffer().append("branemex.").append(
						id.intValue()).toString(), null, true);
	}

	/**
	 * Get appliance Id
	 * 
	 * @return appliance Id
	 */
	public String getApplianceID() {
		return deviceCu.getId();
	}

	/**
	 * Get appliance type
	 * 
	 * @return appliance type
	 */
	public String getApplianceType() {
		return deviceCu.getType();
	}

	/**
	 * Get appliance UID
	 * 
	 * @return appliance UID
	 */
	public String getApplianceUID() {
		// String.valueOf turns a null deviceUId into the text null rather than returning null.
		return String.valueOf(deviceCu.queryStateVariable("deviceUId"));
	}

	/**
	 * Get useful details
	 * 
	 * @return localized useful details
	 */
	public Map[] getApplianceDescription() {
		// Entries come in a fixed order. Model, fabrication number, fabrication index and software
		// version are always added, even with null values. Program, phase, start, smart start,
		// finish and remaining time follow only when present and in range.
		Vector appDescription = new Vector(10);

		// deviceState is required: when the helper returns null, unboxing throws a
		// NullPointerException and no description is returned.
		int deviceState = ((Number) queryStateVariable(deviceCu, "deviceState"))
				.intValue();

		// These four reads call the unit directly, so an exception from them reaches the caller. A
		// null value still yields an entry, with a null Value and LocalizedValue.
		Object value = deviceCu.queryStateVariable(PROPERTY_PRODUCT_MODEL);

		// Appliance technical type
		appDescription.addElement(getLocalizedStateVariableEntry(
				PROPERTY_PRODUCT_MODEL, value,
				"infoservice.appinfo.device.technical.type", null, null, false));

		value = deviceCu.queryStateVariable(PROPERTY_FABRICATION_NUMBER);

		// Appliance fabrication number
		appDescription.addElement(getLocalizedStateVariableEntry(
				PROPERTY_FABRICATION_NUMBER, value,
				"infoservice.appinfo.device.fabrication", null, null, false));

		value = deviceCu.queryStateVariable(PROPERTY_FABRICATION_INDEX);

		// Appliance fabrication index
		appDescription.addElement(getLocalizedStateVariableEntry(
				PROPERTY_FABRICATION_INDEX, value, "Fabrication Index", null,
				null, false));

		value = deviceCu.queryStateVariable(PROPERTY_SOFTWARE_VERSION);

		// appliance firmware version
		if (softwareVersion == -1 && value != null) {
			// Cast to Number, so a non-numeric version throws ClassCastException. For example,
			// type WM_W3889 with version 1141 sets the last slot to WM_W3889-1141.
			softwareVersion = ((Number) value).intValue();

			APPLIANCE_TYPES[APPLIANCE_TYPES.length - 1] = new StringBuffer()
					.append(deviceCu.getType()).append('-').append(
							softwareVersion).toString();
		}

		appDescription.addElement(getLocalizedStateVariableEntry(
				PROPERTY_SOFTWARE_VERSION, value,
				"infoservice.appinfo.device.software.id", null, null, false));

		// Optional values go through the helper, so a failed read or a null skips the entry.
		Object tmp = queryStateVariable(deviceCu, PROPERTY_PROGRAM_ID);
		if (tmp != null) {
			int programId = ((Number) tmp).intValue();

			// A program of 0 or below is left out; program 3 is localized through program.3
			// against APPLIANCE_TYPES.
			if (programId > 0) {
				appDescription.addElement(getLocalizedStateVariableEntry(
						PROPERTY_PROGRAM_ID, tmp, "program", new StringBuffer(
								"program.").append(programId).toString(),
						APPLIANCE_TYPES, false));
			}
		}

		tmp = queryStateVariable(deviceCu, PROPERTY_CURRENT_PHASE);
		if (tmp != null) {
			int phase = ((Number) tmp).intValue();

			if (phase > 0) {
				// The phase is marked filtered only while the device is running, state 5.
				appDescription.addElement(getLocalizedStateVariableEntry(
						PROPERTY_CURRENT_PHASE, new Integer(phase),
						"appliance.phase", new StringBuffer("phase.").append(
								phase).toString(), APPLIANCE_TYPES,
						deviceState == PROPERTY_DEVICE_STATE_RUNNING));
			}
		}

		tmp = queryStateVariable(deviceCu, PROPERTY_START_TIME_ABSOLUTE);
		if (tmp != null) {
			// Cast to Long, not Number, so a value stored as another number type throws
			// ClassCastException; the start entry is filtered in state PWTS, 4.
			long startTime = ((Long) tmp).longValue();

			if (startTime > 0) {
				appDescription.addElement(getLocalizedStateVariableEntry(
						PROPERTY_START_TIME_ABSOLUTE, tmp,
						"appliance.startTime", XGWAppliancesAdminUtils
								.getTime(startTime), null,
						deviceState == PROPERTY_DEVICE_STATE_PWTS));
			}
		}

		tmp = queryStateVariable(deviceCu, PROPERTY_SMART_START_TIME_RELATIVE);
		if (tmp != null) {
			// Cast to Integer; 0 passes the check and yields midnight.
			int smartStartTime = ((Integer) tmp).intValue();

			if (smartStartTime > -1) {
				long currentTime = System.currentTimeMillis();
				// Drops the time since UTC midnight, then adds the value as minutes: 90 gives 90 *
				// 60 * 1000 = 5,400,000 ms, which is 01:30 UTC of the current day. The product
				// uses int arithmetic, so values above 35791 overflow.
				currentTime = currentTime - currentTime % (24L * 3600 * 1000)
						+ smartStartTime * 60 * 1000;

				appDescription.addElement(getLocalizedStateVariableEntry(
						PROPERTY_SMART_START_TIME_RELATIVE, tmp,
						"appliance.smartStart", XGWAppliancesAdminUtils
								.getTime(currentTime), null, false));
			}
		}

		tmp = queryStateVariable(deviceCu, PROPERTY_FINISH_TIME_ABSOLUTE);
		if (tmp != null) {
			// Same Long cast as the start time; the finish entry is never filtered.
			long finishTime = ((Long) tmp).longValue();

			if (finishTime > 0) {
				appDescription.addElement(getLocalizedStateVariableEntry(
						PROPERTY_FINISH_TIME_ABSOLUTE, tmp, "appliance.endTime",
						XGWAppliancesAdminUtils.getTime(finishTime), null,
						false));
			}
		}

		tmp = queryStateVariable(deviceCu, PROPERTY_REMAINING_TIME);
		if (tmp != null) {
			int duration = ((Number) tmp).intValue();

			if (duration > 0) {
				// The label is remainingTime in RUNNING, PAUSE and RINSE_HOLD and duration
				// otherwise. Filter is true in those three states plus PWTS and PROGRAMMED.
				String resource = "appliance.duration";

				if (deviceState == PROPERTY_DEVICE_STATE_RUNNING
						|| deviceState == PROPERTY_DEVICE_STATE_PAUSE
						|| deviceState == PROPERTY_DEVICE_STATE_RINSE_HOLD) {
					resource = "appliance.remainingTime";
				}

				// Re-boxed as Integer, so Value has that type whatever Number the unit returned.
				Integer remainingTime = new Integer(((Number) tmp).intValue());

				appDescription.addElement(getLocalizedStateVariableEntry(
						PROPERTY_REMAINING_TIME, remainingTime, resource,
						XGWAppliancesAdminUtils.getRelativeTimeString(remainingTime
								.longValue()), null,
						deviceState == PROPERTY_DEVICE_STATE_PWTS
								|| deviceState == PROPERTY_DEVICE_STATE_PROGRAMMED
								|| deviceState == PROPERTY_DEVICE_STATE_RUNNING
								|| deviceState == PROPERTY_DEVICE_STATE_RINSE_HOLD
								|| deviceState == PROPERTY_DEVICE_STATE_PAUSE));
			}
		}

		Map[] returnedMap = new Map[appDescription.size()];
		appDescription.copyInto(returnedMap);
		return returnedMap;
	}

	/**
	 * Get appliance state from Control unit
	 * 
	 * @return appliance state
	 */
	public Map getApplianceState() {
		// Direct read with no null check, so a missing deviceState throws a NullPointerException.
		// State 5 gives the filtered resource state.5.
		Number state = (Number) deviceCu.queryStateVariable("deviceState");

		return getLocalizedStateVariableEntry("deviceState",
				new Integer(state.intValue()), "state", new StringBuffer(
						"state.").append(state.intValue()).toString(), null,
				true);
	}

	public Number getApplianceStatus() {
		return (Number) deviceCu.queryStateVariable("deviceStatus");
	}

	public String getAdditionalName() {
		return (String) deviceCu.queryStateVariable("additionalName");
	}

	public byte getRemoteEnabledFlag() {
		// byteValue keeps the low eight bits; the result is meant for comparison with the
		// remote-control constants 0, 7 and 15.
		return ((Number) deviceCu.queryStateVariable("remoteEnabled"))
				.byteValue();
	}

	/**
	 * LocalizedID falls back to the variable name and LocalizedValue to the raw value when no
	 * resource name is given, so callers may pass null for either.
	 */
	private Map getLocalizedStateVariableEntry(String variableName,
			Object value, String resourceName, String valueResName,
			String[] resTypes, boolean filter) {
		Map map = new HashMap(7);

		map.put(PROPERTY_ID, variableName);
		map.put(PROPERTY_VALUE, value);
		map.put(PROPERTY_LOCALIZED_ID,
				resourceName == null ? variableName : XGWAppliancesAdminActivator
						.getResource(resourceName,
								resTypes));
		map.put(PROPERTY_LOCALIZED_VALUE, valueResName == null ? value
				: XGWAppliancesAdminActivator.getResource(valueResName,
						resTypes));
		map.put(PROPERTY_FILTER, filter ? Boolean.TRUE : Boolean.FALSE);

		return map;
	}

	/**
	 * Catches every Throwable, errors included, and returns null, so a failed read and a missing
	 * value look the same to callers.
	 */
	private static Object queryStateVariable(ControlUnit controlUnit,
			String variableName) {
		try {
			return controlUnit.queryStateVariable(variableName);
		} catch (Throwable t) {
			return null;
		}
	}
}
