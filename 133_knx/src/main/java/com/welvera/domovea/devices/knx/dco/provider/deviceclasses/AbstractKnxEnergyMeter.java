/*
 * Tracks a meter index and a flow value from the datapoints named "dp_index" and "dp_flow". Flow
 * is decoded as a double and announced as "flow". Decoding the index and firing its event are left
 * to updateIndexValue in subclasses.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.EnergyMeter;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.welvera.domovea.devices.knx.dpt.DPTPulseVarSize;
import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public abstract class AbstractKnxEnergyMeter extends AbstractKnxDeviceClassExtended
		implements EnergyMeter {

	/**
	 * Null until a subclass's updateIndexValue assigns it.
	 */
	protected Number index;
	private double flow;

	public AbstractKnxEnergyMeter(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints,
			KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	protected abstract void updateIndexValue(Datapoint datapoint);

	public final Number getIndex() {
		logMethodCall("getIndex");
		return index;
	}

	public final double getFlow() {
		logMethodCall("getFlow");
		return flow;
	}

	protected void handleDatapointUpdated(String datapointName, Datapoint datapoint, long timestamp) {
		switch (datapointName) {

		// These literal names reach the switch only if a subclass declares annotated fields with
		// these values, because only annotated names are registered.
		case "dp_index":
			updateIndexValue(datapoint);
			break;

		case "dp_flow":
			flow = DPTUtils.getDoubleFromDatapoint(datapoint);
			firePropertyChanged(datapoint, "flow", flow);
			break;

		default:
			logUnhandledDatapoint(datapoint);
		}
	}

	/**
	 * Requires a registered "dp_index" datapoint; returns 0 unless that datapoint's DPT is a
	 * DPTPulseVarSize.
	 */
	public long pulseMaxSize() {
		Datapoint datapoint = getDatapoint("dp_index");
		DPT dpt = datapoint.getDPT();
		if (dpt instanceof DPTPulseVarSize) {
			return ((DPTPulseVarSize) dpt).pulseMaxSize();
		}
		return 0;
	}

}
