package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;

/**
 * Handles the Device Reset Locally command class as an ApplicationCommandHandler.
 * @see ZWaveCtrl
 * @see ApplicationCommandHandler
 *
 */
@LogSource
public class DeviceResetLocally extends ApplicationCommandHandler {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			DeviceResetLocally.class);

	private static final int SUPPORTED_CLASS_VERSION = 1;

	private final ZWaveCtrl ctrl;

	private Map config;

	public DeviceResetLocally(ZWaveCtrl ctrl, Map config) {
		this.ctrl = ctrl;
		this.config = config;
	}

	/**
	 * 
	 * Clears the WUNMI state of the source node and returns the received msg
	 * in the result.
	 */
	@Override
	public ApplicationCommandHandlerResult handleMessage(ZWaveMessage msg, boolean secure) {
		// Passes the Device Reset Locally message itself on as the result so other parts can react
		// to the reset.
		ApplicationCommandHandlerResult result = new ApplicationCommandHandlerResult(2);
		// Resets the WUNMI-sent state of the source node before the message is passed on.
		ctrl.clearWunmiSent(msg.getSourceNodeId());
		result.result.add(msg);
		return result;
	}

	@Override
	public int getCommandClassId() {
		return 0x5a;
	}

	@Override
	public boolean allowInsecure() {
		return true;
	}

	@Override
	public int getVersion() {
		return 1;
	}

	@Override
	public void updateConfig(Map config) throws Exception {

		this.config = config;
	}


}
