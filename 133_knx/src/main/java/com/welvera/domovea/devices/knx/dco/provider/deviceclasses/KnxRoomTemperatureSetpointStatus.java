/*
 * Gives the KNX room temperature setpoint status device class its concrete type. All behaviour
 * comes from AbstractKnxRoomTemperatureSetpointStatus, and the constructor only forwards the
 * device, item info, datapoint map and provider to it.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.RoomTemperatureSetpointStatus;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxRoomTemperatureSetpointStatus extends AbstractKnxRoomTemperatureSetpointStatus implements RoomTemperatureSetpointStatus{

	public KnxRoomTemperatureSetpointStatus(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints,
			KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}
	
}
