/*
 * Reports the state of one heating zone from three status datapoints: heating mode, heating
 * indication and temperature. handleDatapointUpdated routes each update by datapoint id and
 * converts the value: mode and indication go through an int into their enums, and temperature is
 * read as a float. It stores the result in the matching field and fires a property change named
 * after that field. The getters only return these cached fields, so the enums give null and
 * temperature gives 0.0 until the first update for each arrives. The class writes nothing to the
 * bus.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.HeatingZone;
import com.welvera.domovea.devices.enums.HeatingModeEnum;
import com.welvera.domovea.devices.enums.HeatingStatusEnum;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxHeatingZone extends AbstractKnxDeviceClassExtended implements HeatingZone {

	@KnxDatapoint(description = "KNX heating mode datapoint %s for 'global heating control' zone", types = "DPST-5-10", flags = "CRT")
	public static final String DP_HEATING_MODE = "dp_heating_mode";

	@KnxDatapoint(description = "KNX heating indication datapoint %s for 'global heating control' zone", types = "DPST-5-10", flags = "CRT")
	public static final String DP_HEATING_INDICATION = "dp_heating_indication";

	@KnxDatapoint(description = "KNX temperature status datapoint %s for 'global heating control' zone", types = "DPST-9-1", flags = "CRT")
	public static final String DP_TEMPERATURE = "dp_temperature";


	/**
	 * Each of these cached values is replaced only by an update on its own datapoint; the two
	 * enums start as null and temperature starts as 0.0.
	 */
	private HeatingModeEnum heatingMode;
	private HeatingStatusEnum heatingIndication;
	private float temperature;


	public KnxHeatingZone(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended deviceClassProvider) {
		super(knxDevice, deviceItem, datapointsMap, deviceClassProvider);
	}

	@Override
	public HeatingModeEnum getHeatingMode() {
		logMethodCall("getHeatingMode");
		return heatingMode;
	}

	@Override
	public HeatingStatusEnum getHeatingIndication() {
		logMethodCall("getHeatingIndication");
		return heatingIndication;
	}

	@Override
	public float getTemperature() {
		logMethodCall("getTemperature");
		return temperature;
	}


	// ---------------------------- Datapoint status methods --------------------------------

	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		// No case reads another field, so the three datapoints may update in any order without
		// affecting each other.
		switch (id) {
			case DP_HEATING_MODE:
				heatingMode = getHeatingModeFromDatapoint(datapoint);
				firePropertyChanged(datapoint, "heatingMode", heatingMode);
				break;

			case DP_HEATING_INDICATION:
				heatingIndication = getHeatingStatusFromDatapoint(datapoint);
				firePropertyChanged(datapoint, "heatingIndication", heatingIndication);
				break;

			case DP_TEMPERATURE:
				temperature = DPTUtils.getFloatFromDatapoint(datapoint);
				firePropertyChanged(datapoint, "temperature", temperature);
				break;

			default:
				// Unknown ids are logged and all three fields stay as they were.
				logUnhandledDatapoint(datapoint);
				break;
		}
	}


	/**
	 * Mode and indication both use DPST-5-10, so both are read as an int first; only the enum
	 * lookup differs between them.
	 */
	private HeatingModeEnum getHeatingModeFromDatapoint(Datapoint datapoint) {
		int datapointValue = DPTUtils.getIntFromDatapoint(datapoint);
		HeatingModeEnum heatingMode = HeatingModeEnum.getModeFromInt(datapointValue);
		return heatingMode;
	}

	/**
	 * Uses the same int read as the mode, but maps it through HeatingStatusEnum; what an unmapped
	 * int yields depends on getStatusFromInt.
	 */
	private HeatingStatusEnum getHeatingStatusFromDatapoint(Datapoint datapoint) {
		int datapointValue = DPTUtils.getIntFromDatapoint(datapoint);
		HeatingStatusEnum heatingStatus = HeatingStatusEnum.getStatusFromInt(datapointValue);
		return heatingStatus;
	}

}
