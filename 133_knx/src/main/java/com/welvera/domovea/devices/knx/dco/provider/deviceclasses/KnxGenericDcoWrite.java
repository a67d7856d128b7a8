/*
 * Writes a value given as text to one generic KNX datapoint, and the datapoint's own KNX type
 * decides how the text is read. writeDataAsString looks up the "dp_generic" datapoint and maps its
 * DPT major and minor numbers to a KnxDatapointTypeEnum. It then parses the string with that type,
 * reshapes the parsed value and writes it back under the same id. Incoming updates are ignored, so
 * the object keeps no state of its own.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.GenericDcoWrite;
import com.welvera.domovea.devices.enums.KnxDatapointTypeEnum;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxGenericDcoWrite extends AbstractGenericKnxDeviceClassExtended implements GenericDcoWrite {

	public KnxGenericDcoWrite(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended creatorProvider) {
		super(knxDevice, deviceItem, datapointsMap, creatorProvider);
	}

	@Override
	public void writeDataAsString(String dataAsString) {
		logMethodCall("writeDataAsString({})", dataAsString);

		Datapoint datapoint = getDatapoint("dp_generic");
		KnxDatapointTypeEnum datapointType = findKnxDatapointTypeForDatapoint(datapoint);

		// Parse the data accordingly to its string format 
		Object dataParsed = datapointType.parse(dataAsString);

		// Transform the data if necessary for Zalnoren datapoint reading :
		Object dataForKnx = datapointType.formatForZalnorenDatapointType(dataParsed);

		// The id used for the lookup is reused for the write, so the value goes to the same
		// datapoint whose type shaped it.
		writeToKnx("dp_generic", dataForKnx);
	}

	/**
	 * Left empty on purpose: updates for this datapoint change nothing here and fire no property
	 * change.
	 */
	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		// The Datapoint is Write-Only -> no status update.
	}


	/**
	 * Chooses the type from the datapoint's DPT major and minor numbers, so the parse format
	 * follows the datapoint's configuration and not the caller's string.
	 */
	private final KnxDatapointTypeEnum findKnxDatapointTypeForDatapoint(Datapoint datapoint) {
		DPT dpt = datapoint.getDPT();
		return KnxDatapointTypeEnum.findByMajorAndMinor(dpt.getMajor(), dpt.getMinor());
	}

}
