/*
 * Contract for a firmware update handler tied to one node: two message callbacks that may throw
 * IOException, a node id getter and a cancel method.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;

import java.io.IOException;

interface ZWaveCtrlFirmwareUpdateMDHandler {
	public void handleFirmwareUpdateMDGet(ZWaveMessage msg) throws IOException;
	public void handleFirmwareUpdateMDStatusReport(ZWaveMessage msg) throws IOException;
	public int getNodeId();
	public void cancelFirmwareUpdate();
}
