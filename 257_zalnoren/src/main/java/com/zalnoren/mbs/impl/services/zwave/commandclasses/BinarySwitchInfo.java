/*
 * Turns a binary switch on or off and reads its state for one device channel. on and off both go
 * through setOnOff, which sends a one-byte set command. status sends a get and reads the first
 * byte of the report. Caching, storage and text output are empty, so state is never held locally.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBinarySwitch;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCBinarySwitch.COMMAND_CLASS_BINARY_SWITCH)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Binary Switch")
@PlaceHolder(false)
@LogSource
public class BinarySwitchInfo extends TZWaveCommandClass implements CCBinarySwitch, ClassInfoProvider {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(BinarySwitchInfo.class);

	public BinarySwitchInfo(final ZWaveCtrl ctrl, final ZWaveDev dev, final int instance, boolean isSecure) {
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
		return COMMAND_CLASS_BINARY_SWITCH;
	}

	@Override
	public void resetFailCounter() {
		// Clears the failure counters held in the inherited fic field.
		fic.resetCounters();
	}

    public void on() throws IOException {
        // Passes the inherited controller, device and instance fields along with true.
        setOnOff(zwCtrl, dev, instance, true);
    }

    public void off() throws IOException {
        setOnOff(zwCtrl, dev, instance, false);
    }

    public boolean status() throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // 2 = binary switch get, answered by 3 = binary switch report
        sendMayBeMultiChannel(
                COMMAND_CLASS_BINARY_SWITCH,
                2,
                null, resp
        );
        if (this.checkExpectedReport(COMMAND_CLASS_BINARY_SWITCH, 3, resp[0])) {
            byte[] params = resp[0].getParameters();
            // Any nonzero value counts as on, so a report of 0xFF or 0x63 both return true.
            return params[0] != 0x00;
        } else {
            // Throwing the returned exception means status never answers for a reply that fails
            // the report check.
            throw this.handleUnexpectedMessageAndException(resp[0]);
        }
    }

    /**
     * Sends command 1 with a single value byte: 0xFF for on, 0x00 for off.
     */
    protected void setOnOff(final ZWaveController ctrl, final ZWaveDevice dev, int instance, boolean on) throws IOException {
        //TODO: consider duration field
        // 1 = binary switch set
        sendMayBeMultiChannel(
                COMMAND_CLASS_BINARY_SWITCH,
                1,
                new byte[]{(on) ? (byte) 0xFF : 0x00},
                null
        );
    }

}
