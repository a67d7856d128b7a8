package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;

/**
 * Handles the Wake Up command class (version 2) as an ApplicationCommandHandler: a wake up
 * notification of a sleeping node is passed on to the listeners of the controller, secure or not;
 * other wake up commands sent to the controller get no answer.
 * @see ApplicationCommandHandlersProvider
 */
@LogSource
public class WakeUp extends ApplicationCommandHandler {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(WakeUp.class);

	public WakeUp(ZWaveCtrl ctrl, Map config) {
	}

	@Override
	public int getVersion() {
		// This number is what Version reports for class 0x84.
		return 2;
	}

	@Override
	public ApplicationCommandHandlerResult handleMessage(ZWaveMessage msg, boolean secure) {
		// Only the notification is let through. The pass-through status hands it on without an
		// answer built here.
		if (msg.getCmdId() == 0x07) { // WAKE_UP_NOTIFICATION
			if (logger.enabled) {
				logger.trace_debug("wake up notification of: %s", msg.getSource());
			}
			return new ApplicationCommandHandlerResult(ApplicationCommandHandlerResult.STATUS_PASS_THROUGH);
		}
		return BASIC_NO_RESPONSE;
	}

	@Override
	public int getCommandClassId() {
		return 0x84;
	}

	@Override
	public boolean allowInsecure() {
		// Accepted whatever the secure inclusion status, unlike Version.
		return true;
	}

	@Override
	public void updateConfig(Map config) throws Exception {
	}
}
