/*
 * Flow meter whose index datapoint may be a 4-byte counter or another numeric type. Only the
 * counter case gets a variable-size pulse DPT at construction. Any other type keeps the DPT it was
 * configured with, and updateIndexValue reads the value generically in every case.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.FlowMeter;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.welvera.domovea.devices.knx.dco.utils.DPTUtils;
import com.welvera.domovea.devices.knx.dpt.DPTPulseVarSize;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

/**
 * <p>
 * A KNX device class that implements FlowMeter
 * </p>
 */
public class KnxAdaptiveFlowMeter extends AbstractKnxEnergyMeter implements FlowMeter {

	@KnxDatapoint(description = "KNX index datapoint %s for 'flow meter'", types = { "DPST-14-76", "DPST-12-1" }, flags = "CRT")
	public static final String DP_INDEX = "dp_index";
	@KnxDatapoint(description = "KNX flow datapoint %s for 'flow meter'", types = { "DPST-14-77" }, flags = "CRT")
	public static final String DP_FLOW = "dp_flow";
	
	/** Default constructor. */
	public KnxAdaptiveFlowMeter(KnxDevice knxDevice, DeviceItemInfo deviceItemInfo, Map<String, Datapoint> datapoints, KnxDeviceClassProviderExtended provider) {
		super(knxDevice, deviceItemInfo, datapoints, provider);

		// Use a variable size pulse DPT when the index datapoint is a 4-byte counter
		Datapoint myDatapoint;
		if ((myDatapoint = datapoints.get(DP_INDEX)) != null) {
		
			// Other declared types, such as DPST-14-76, are left untouched here.
			if (DatapointType.DPT_VALUE_4_UCOUNT.equals(myDatapoint.getDatapointInfo().getType())) {
				// Datapoint DPST-12-1
				myDatapoint.setDPT(new DPTPulseVarSize());
			}
		}  
	}

	@Override
	protected void updateIndexValue(Datapoint datapoint) {
		// The generic read works for whichever DPT is installed, as long as its value is a Number.
		// Any other value type throws ClassCastException on this cast.
		this.index = (Number) DPTUtils.getValueFromDatapoint(datapoint);
		firePropertyChanged(datapoint, "index", this.index);
	}
}
