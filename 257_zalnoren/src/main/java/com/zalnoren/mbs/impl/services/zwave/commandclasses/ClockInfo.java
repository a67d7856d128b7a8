/*
 * Sets and reads a device clock through the clock command class. set checks weekday, hour and
 * minute, packs weekday into the top three bits and hour into the low five bits of one byte, and
 * adds minute as a second byte. It sends command 4 without waiting. get sends command 5, expects
 * report 6 and unpacks the same layout into a ClockReport. No state is cached or persisted.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCClock;
import com.zalnoren.mbs.services.zwave.commandclasses.ClockReport;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCClock.COMMAND_CLASS_CLOCK)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Clock")
@PlaceHolder(false)
@LogSource
public class ClockInfo extends TZWaveCommandClass implements CCClock, ClassInfoProvider {
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ClockInfo.class);

    public ClockInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
        super(ctrl, dev.zwdev, instance, isSecure);
    }
    
    /**
     * @see ClassInfoProvider#restore(InputStream)
     */
    @Override
    public void restore(InputStream is) throws IOException {}

    /**
     * @see ClassInfoProvider#store(OutputStream)
     */
    @Override
    public void store(OutputStream os) throws IOException {}

    /**
     * @see ClassInfoProvider#fillCache()
     */
    @Override
    public boolean fillCache() throws IOException { return false; }

    /**
     * @see ClassInfoProvider#toString(StringBuffer)
     */
    @Override
    public StringBuffer toString(StringBuffer sb) { return sb; }

    /**
     * @see ClassInfoProvider#getCommandClass()
     */
    @Override
    public int getCommandClass() { return COMMAND_CLASS_CLOCK; }
    /**
     * @see ClassInfoProvider#resetFailCounter()
     */
    @Override
    public void resetFailCounter() {
        this.fic.resetCounters();
    }

    /**
     * @see CCClock#set(int, int, int)
     */
    @Override
    public void set(int weekday, int hour, int minute) throws IOException {
    	// Validation runs first, so out-of-range values throw before anything is sent, and the
    	// masks below lose no bits.
    	this.validateValues(weekday, hour, minute);
    	byte[] data = new byte[2];
    	byte _weekday = (byte)weekday;
    	byte _hour = (byte)hour;
    	byte _minute = (byte)minute;
    	// Example: weekday 3, hour 14, minute 30 give 0x60 | 0x0E = 0x6E as the first byte and
    	// 0x1E as the second.
    	byte _weekdayPrepared = (byte)((_weekday << 5) & 0xE0);
    	byte _hourPrepared = (byte)(_hour & 0x1F);
    	data[0] = (byte)(_weekdayPrepared | _hourPrepared);
		data[1] = (byte)(0xFF & _minute);
		this.sendMayBeMultiChannel(COMMAND_CLASS_CLOCK, 4, data, null);
    }

    /**
     * @see CCClock#get()
     */
    @Override
    public ClockReport get() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		this.sendMayBeMultiChannel(COMMAND_CLASS_CLOCK, 5, null, resp);
		if (this.checkExpectedReport(COMMAND_CLASS_CLOCK, 6, resp[0])) {
			byte[] params = resp[0].getParameters();
			// The byte is sign-extended, but masking with 0xE0 before the shift keeps only bits 5
			// to 7, so weekday stays in 0..7. For example, 0x6E decodes to weekday 3 and hour 14.
			int weekday = (params[0] & 0xE0) >> 5;
			int hour = (params[0] & 0x1F);
			// The minute byte is read unsigned.
			int minute = params[1] & 0xFF;
			return new ClockReport(weekday, hour, minute);
		} else {
			throw this.handleUnexpectedMessageAndException(resp[0]);
		}
	}

	private void validateValues(int weekday, int hour, int minute) {
		// Weekday 0 is accepted as well as 1 to 7; hour and minute are then checked against 0..23
		// and 0..59.
		if (!(weekday >= 0 && weekday <= 7)) {
			throw new IllegalArgumentException("You have to specify a valid 'weekday' value. The weekday field can take the following values 0 = Unused (24 hour clock), 1=Monday, 2=Tuesday, 3=Wednesday, 4=Thursday, 5=Friday, 6=Saturday and 7=Sunday.");
		}
		if (!(hour >= 0 && hour <= 23)) {
			throw new IllegalArgumentException(this.getNodeInfo() + "You have to specify a valid 'hour' value. The hour field can take values from 0 to 23.");
		}
		if (!(minute >= 0 && minute <= 59)) {
			throw new IllegalArgumentException(this.getNodeInfo() + "You have to specify a valid 'minute' value. The minute field can take values from 0 to 59.");
		}
	}
}
