/*
 * Base for device classes that also receive timer callbacks; it adds no state and leaves
 * timer(int) for each concrete class to implement alongside handleDatapointUpdated.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;
import com.zalnoren.util.timer.TimerListener;

import java.util.Map;

public abstract class AbstractKnxDeviceClassWithTimer extends AbstractKnxDeviceClassExtended
		implements TimerListener {

	protected AbstractKnxDeviceClassWithTimer(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo,
			Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	/**
	 * Redeclared abstract so that every concrete subclass must supply its own timer behaviour.
	 */
	@Override
	public abstract void timer(int count);

}
