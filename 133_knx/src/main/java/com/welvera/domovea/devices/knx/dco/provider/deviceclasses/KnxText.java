/*
 * Keeps the latest text read from one KNX string status datapoint and serves it to callers. When
 * an update arrives for that datapoint, the text is stored and a "text" property change is fired.
 * getText returns only that stored copy and never reads the bus.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.Text;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxText extends AbstractKnxDeviceClassExtended implements Text {

	@KnxDatapoint(
			description = "KNX text status datapoint %s for text device",
			types = "DPST-16-0",
			flags = "CRT") 
	public static final String DP_TEXT = "dp_text";
	
	/**
	 * Stays null until the first update of DP_TEXT arrives.
	 */
	private String text;
	
	public KnxText(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);
	}

	@Override
	protected void handleDatapointUpdated(String name, Datapoint datapoint, long updateTime) {
		switch (name) {

		// The new text is stored before the change event fires, so listeners that call getText see
		// the new value.
		case DP_TEXT:
			this.text = DPTUtils.getStringFromDatapoint(datapoint);
			firePropertyChanged(datapoint, "text", this.text);
			break;
		// Updates under any other datapoint name leave the text unchanged.
		default:
			logUnhandledDatapoint(datapoint);
			break;
		}
		
	}

	@Override
	public String getText() {
		logMethodCall("getText");
		return this.text;
	}

}
