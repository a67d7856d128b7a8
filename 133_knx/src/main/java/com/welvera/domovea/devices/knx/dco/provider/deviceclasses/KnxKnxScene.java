/*
 * Sends a KNX scene index as a write-only command on one datapoint. sendSceneIndex widens the byte
 * to int and writes it to dp_scene. Updates are ignored, so nothing is cached or reported back.
 */
package com.welvera.domovea.devices.knx.dco.provider.deviceclasses;

import com.welvera.domovea.devices.dco.KnxScene;
import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.welvera.domovea.devices.knx.dco.provider.KnxDeviceClassProviderExtended;
import com.zalnoren.mbs.services.knx.hdmadapter.Datapoint;
import com.zalnoren.mbs.services.knx.hdmadapter.DeviceItemInfo;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;

import java.util.Map;

public class KnxKnxScene extends AbstractKnxDeviceClassExtended implements KnxScene {

	@KnxDatapoint(description = "KNX command datapoint %s for 'knx scene'", types = "DPST-18-1", flags = "CWTU")
	public static final String DP_SCENE = "dp_scene";


	public KnxKnxScene(KnxDevice knxDevice, DeviceItemInfo deviceItem, Map<String, Datapoint> datapointsMap, KnxDeviceClassProviderExtended deviceClassProvider) {
		super(knxDevice, deviceItem, datapointsMap, deviceClassProvider);
	}

	@Override
	public void sendSceneIndex(byte sceneIndex) {
		logMethodCall("sendSceneIndex", sceneIndex);
		// The cast keeps the sign, so a byte of 0x80 becomes int -128, not 128; only values 0 to
		// 127 arrive unchanged.
		writeToKnx(DP_SCENE, (int) sceneIndex);
	}

	// ---------------------------- Datapoint status methods --------------------------------

	@Override
	protected void handleDatapointUpdated(String id, Datapoint datapoint, long when) {
		// CWTU is write only Datapoint => no update status
	}

}
