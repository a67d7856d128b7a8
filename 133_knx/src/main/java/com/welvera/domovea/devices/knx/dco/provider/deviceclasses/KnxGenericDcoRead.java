/*
 * Read-only generic device class that holds whatever value the dp_generic datapoint last carried.
 * Each update of dp_generic stores the raw value and fires two property changes, value and then
 * valueAsString. The getters read back that stored object. Updates on other datapoint ids are only
 * logged.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.GenericDcoRead;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * A KNX device class that implements GenericDcoRead.
 */
public class KnxGenericDcoRead extends AbstractGenericKnxDeviceClassExtended implements GenericDcoRead {

	/* Populated with the dp_generic datapoint */
	private Object value;

	/** Constructor. */
	public KnxGenericDcoRead(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// PUBLIC API
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public Object getValue() {
		logMethodCall("getValue");
		// Returns null until the first dp_generic update.
		return this.value;
	}

	public String getValueAsString() {
		logMethodCall("getValueAsString");
		return getValueAsStringInternal();
	}

	/**
	 * Kept apart from getValueAsString so that updateValue can build the string without producing
	 * a logMethodCall entry. A null value gives null, not the string "null".
	 */
	private String getValueAsStringInternal() {
		return this.value == null ? null : this.value.toString();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// OVERRIDDEN METHODS FROM AbstractKnx*
	// -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected void handleDatapointUpdated(String datapointId, Datapoint datapoint, long changeTimestamp) {
		switch (datapointId) {
		// Matched as a literal string, since no constant is declared for this datapoint.
		case "dp_generic":
			updateValue(datapoint);
			break;
		default:
			logUnhandledDatapoint(datapoint);
		}
	}
	
	private void updateValue(Datapoint datapoint) {
		// The value is stored exactly as the datapoint returns it, with no conversion, so its type
		// depends on the installed DPT.
		this.value = datapoint.getValue();
		firePropertyChanged(datapoint, "value", this.value);
		// Fired after the value is stored, so the string always matches the object just reported
		// under "value".
		firePropertyChanged(datapoint, "valueAsString", getValueAsStringInternal());
	} 
}
