/*
 * Boolean state device class with no behaviour of its own; all decoding and reporting come from
 * AbstractKnxBooleanState.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.BooleanState;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * A KNX device class that implements a Boolean State.
 */
public class KnxBooleanState extends AbstractKnxBooleanState implements BooleanState {

	/** Default constructor. */
	public KnxBooleanState(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		// The extra argument "state" is passed to the parent constructor, which decides how it is
		// used.
		super(knxDevice, deviceItemInfo, datapoints, "state", provider);
	}
}
