/*
 * Wraps the battery command class for one device channel. get sends a battery get through the
 * inherited multi-channel send, checks that the reply is a battery report and returns its first
 * parameter byte as an unsigned level. Caching, stream storage and text output do nothing, so
 * every reading comes straight from the device.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBattery;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCBattery.COMMAND_CLASS_BATTERY)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Battery")
@PlaceHolder(false)
@LogSource
public class BatteryInfo extends TZWaveCommandClass implements CCBattery, ClassInfoProvider {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(BatteryInfo.class);

	public BatteryInfo(final ZWaveCtrl ctrl, final ZWaveDev dev, final int instance, boolean isSecure) {
		super(ctrl, dev.zwdev, instance, isSecure);
	}

	@Override
	public boolean fillCache() {
		return false;
	}

	@Override
	public void restore(final InputStream is) throws IOException {
	}

	@Override
	public void store(final OutputStream os) throws IOException {
	}

	@Override
	public StringBuffer toString(final StringBuffer sb) {
		return sb;
	}

	@Override
	public int getCommandClass() {
		return COMMAND_CLASS_BATTERY;
	}

	@Override
	public void resetFailCounter() {
		// Clears the failure counters kept in the inherited fic field.
		fic.resetCounters();
	}

    public int get() throws IOException {
        // One-slot array used as an out-parameter that sendMayBeMultiChannel fills with the reply.
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // 2 = battery get, answered by 3 = battery report
        sendMayBeMultiChannel(
                COMMAND_CLASS_BATTERY,
                2,
                null,
                resp
        );
        if(checkExpectedReport(COMMAND_CLASS_BATTERY, 3, resp[0])) {
            byte[] params = resp[0].getParameters();
            // Masking turns the signed byte into 0..255, so a raw (byte) 0xFF yields 255 instead
            // of -1.
            return (params[0] & 0xFF);
        } else {
            // The helper builds and returns the exception, and throwing it here means get never
            // returns a value for a reply that fails the report check.
            throw handleUnexpectedMessageAndException(resp[0]);
        }
    }

}
