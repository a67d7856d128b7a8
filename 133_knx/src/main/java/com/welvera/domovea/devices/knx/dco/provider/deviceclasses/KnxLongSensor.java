/*
 * Exposes a KNX long sensor through the LongSensor interface. All datapoint handling and state are
 * inherited from AbstractKnxLongSensor, and the class only forwards its four constructor
 * arguments.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.LongSensor;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxLongSensor extends AbstractKnxLongSensor implements LongSensor {


	public KnxLongSensor(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended deviceClassProvider) {
		super(knxDevice, deviceItem, datapointsMap, deviceClassProvider);
	}

}
