/*
 * Declares the handler for command class 0x60, reporting version 2 and accepting insecure
 * messages. Its configuration update does nothing, and handleMessage builds no result object for
 * any frame.
 */
package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;

/**
 * Handles the Multi Channel command class as an ApplicationCommandHandler.
 * @see ZWaveCtrl
 * @see ApplicationCommandHandler
 *
 */
@LogSource
public class MultiChannel extends ApplicationCommandHandler {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MultiChannel.class);

    private static final int SUPPORTED_CLASS_VERSION = 2;

    private final ZWaveCtrl ctrl;

    public MultiChannel(ZWaveCtrl ctrl, Map config) {
        super();
        this.ctrl = ctrl;
    }

    @Override
    public int getCommandClassId() {
        return 0x60;
    }

    @Override
    public int getVersion() {
        return SUPPORTED_CLASS_VERSION;
    }

    @Override
    public boolean allowInsecure() {
        return true;
    }

    @Override
    public void updateConfig(Map config) throws Exception {
	}

	@Override
	public ApplicationCommandHandlerResult handleMessage(ZWaveMessage frame, boolean secure) {
		return null;
	}

}
