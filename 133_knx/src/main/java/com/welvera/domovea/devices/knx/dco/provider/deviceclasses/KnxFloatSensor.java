/*
 * Float sensor with no behaviour of its own: it only passes its arguments to
 * AbstractKnxFloatSensor, which does all decoding and reporting. Unlike KnxAdaptiveFloatSensor, it
 * keeps the configured DPT of dp_status.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.FloatSensor;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * <p>
 * KNX FloatSensor implementation. Based on the abstract class AbstractKnxFloatSensor, that implements FloatSensor.
 * </p>
 */
public class KnxFloatSensor extends AbstractKnxFloatSensor implements FloatSensor {

	/** Constructor. */
	public KnxFloatSensor(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}
}
