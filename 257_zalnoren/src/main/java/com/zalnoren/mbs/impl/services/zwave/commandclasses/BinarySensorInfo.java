/*
 * Reads a binary sensor on one device channel through two queries that use the same get/report
 * exchange. The plain get sends no parameters and reduces the first report byte to a boolean.
 * get(sensorType) sends a one-byte sensor type and wraps the report in a BinarySensorReport built
 * by the inner class. Caching, storage and text output are empty, so every result is fetched live.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCBinarySensor;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCBinarySensor.COMMAND_CLASS_BINARY_SENSOR)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Binary Sensor")
@PlaceHolder(false)
@LogSource
public class BinarySensorInfo extends TZWaveCommandClass implements CCBinarySensor, ClassInfoProvider {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(BinarySensorInfo.class);

	public BinarySensorInfo(final ZWaveCtrl ctrl, final ZWaveDev dev, final int instance, boolean isSecure) {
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
		return COMMAND_CLASS_BINARY_SENSOR;
	}

	@Override
	public void resetFailCounter() {
		// Clears the failure counters held in the inherited fic field.
		fic.resetCounters();
	}

    public boolean get() throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // 2 = binary sensor get, answered by 3 = binary sensor report
        sendMayBeMultiChannel(
                COMMAND_CLASS_BINARY_SENSOR,
                2,
                null,
                resp
        );
        if(this.checkExpectedReport(COMMAND_CLASS_BINARY_SENSOR, 3, resp[0])) {
            byte[] params = resp[0].getParameters();
            // Any nonzero byte reads as true, so 0x01 and 0xFF both give true.
            return params[0] != 0x00;
        } else {
            throw this.handleUnexpectedMessageAndException(resp[0]);
        }
    }

    /**
     * Same get command, but with the requested sensor type appended as its only parameter.
     */
    public BinarySensorReport get(int sensorType) throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        sendMayBeMultiChannel(
                COMMAND_CLASS_BINARY_SENSOR,
                2,
                new byte[]{(byte) (sensorType & 0xFF)},
                resp
        );
        if(this.checkExpectedReport(COMMAND_CLASS_BINARY_SENSOR, 3, resp[0])) {
            byte[] params = resp[0].getParameters();
            return new BinarySensorReportImpl(params);
        } else {
            // The returned exception is thrown, so no report object is built when the reply fails
            // the check.
            throw this.handleUnexpectedMessageAndException(resp[0]);
        }
    }

    private class BinarySensorReportImpl extends CCBinarySensor.BinarySensorReport {

        /**
         * Expects at least two parameter bytes. Byte 0 becomes the boolean state, true for any
         * nonzero value, and byte 1 is passed unsigned as the second value.
         */
        BinarySensorReportImpl(byte[] data) {
            super((data[0] & 0xFF) != 0x00, data[1] & 0xFF);//FIXME What about 0x01-0xFE ??
        }

    }

}
