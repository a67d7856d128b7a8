/*
 * Byte state device class with no behaviour of its own; decoding and reporting come entirely from
 * AbstractKnxByteState.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.ByteState;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * A KNX device class that implements a Byte State.
 */
public class KnxByteState extends AbstractKnxByteState implements ByteState {

	/** Default constructor. */
	public KnxByteState(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		// The datapoint map goes to the parent unchanged, and no DPT is swapped here.
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

}
