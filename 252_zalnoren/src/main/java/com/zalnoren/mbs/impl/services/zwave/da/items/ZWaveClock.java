/*
 * Exposes a device's clock command class as a Clock. It reads weekday, hour and minute from the
 * device, turns the weekday number into a Weekday, and publishes the result as the "time"
 * property. init must run first: it fetches the command class and registers this object as a
 * message listener, after which clock reports arriving in messagesReceived are published the same
 * way. doInitialRead stores one read, or the IOException it caused, and getTime hands that stored
 * result out once before it makes fresh requests. poll, processWakeUp and wakeUpReceived all go
 * through getTime, so whichever of them runs first after an initial read consumes the stored
 * result.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCClock;
import com.zalnoren.mbs.services.zwave.commandclasses.ClockReport;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.Clock;
import com.zalnoren.mbs.services.zwave.da.items.Weekday;
import com.zalnoren.mbs.services.zwave.da.items.data.ClockTime;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

import org.osgi.service.event.Event;

/**
 * Implementation of the Clock interface for ZWave devices.
 */
@ZWaveCommandClassId(CCClock.COMMAND_CLASS_CLOCK)
@ZWaveRequiredCommandClasses({ CCClock.COMMAND_CLASS_CLOCK })
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveClock extends ZWaveMetaDeviceClass implements Clock, MessageListener {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveClock.class);

    private CCClock ccClock;

	// Lock for handing out the initial-read result in getTime, so that only one caller consumes
	// it.
	private final Object fsync = new Object();
	// Set true by doInitialRead once firstValue or firstException is filled, and cleared by the
	// first getTime that returns or throws that stored result.
	private boolean isFirstGetClock = false;
	private ClockTime firstValue;
	// The IOException from the initial read, if there was one; getTime rethrows it once instead of
	// returning firstValue.
	private IOException firstException = null;

	@Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
            throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);

        if(logger.enabled) logger.trace_debug_new("Initializing - ZWaveClock");

        // Clock is the command class this type is registered for in its annotations.
        ccClock = (CCClock) getCommandClass(CCClock.COMMAND_CLASS_CLOCK);
        // listen for clock reports (command 6)
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 129, new int[] {6});
        // Registers this instance so clock reports reach messagesReceived, which still checks the
        // class and command id of each message.
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
        // Reads the clock back from the device and publishes it as "time", so listeners see the
        // value the device holds after a set.
        ClockReport resRep = ccClock.get();

        Weekday day = getWeekday(resRep.weekday);
        ClockTime resTime = new ClockTime(day, resRep.hour, resRep.minute);
        zwNetAccess.deviceClassObjectPropertyChanged("time", resTime);
    }

    // Maps the device weekday number 1..7 to MONDAY..SUNDAY, so 3 gives WEDNESDAY; any other
    // number, including 0, leaves day null, and the null is passed into ClockTime unchanged.
    private Weekday getWeekday(int weekday) {
        Weekday day = null;
        switch (weekday) {
            case 1:
                day = Weekday.MONDAY;
                break;
            case 2:
                day = Weekday.TUESDAY;
                break;
            case 3:
                day = Weekday.WEDNESDAY;
                break;
            case 4:
                day = Weekday.THURSDAY;
                break;
            case 5:
                day = Weekday.FRIDAY;
                break;
            case 6:
                day = Weekday.SATURDAY;
                break;
            case 7:
                day = Weekday.SUNDAY;
                break;
        }

        if(logger.enabled) logger.trace_debug_new("Weekday %s", day);

        return day;
    }

    @Override
    public ClockTime getTime() throws IOException {
		ClockTime value;

		//the result of the initial read is returned once, then a fresh get request is made
		if (isFirstGetClock) {
			synchronized (fsync) {
				// Checked again inside the lock so that if two callers pass the outer check
				// together, only the first consumes the stored result and the second falls through
				// to a fresh read.
				if (isFirstGetClock) {
					try {
						if (firstException != null) {
							throw firstException;
						}
						value = firstValue;
					} finally {
						isFirstGetClock = false;
						firstValue = null;
						firstException = null;
					}
					return value;
				}
			}
		}

		// Fresh request to the device; an IOException here reaches the caller.
		ClockReport cr = ccClock.get();
		return new ClockTime(getWeekday(cr.weekday), cr.hour, cr.minute);
    }

    @Override
    public void setTime(ClockTime time) throws IOException {
        // A null time, or a time without a weekday, sends nothing and only logs, because the set
        // command needs a weekday id.
        if (time != null && time.getWeekday() != null) {
            ccClock.set(time.getWeekday().getId(), time.getHour(), time.getMinute());
            // Starts the inherited read-back only after the set returned; if set throws, it is
            // skipped.
            getAfterSet();
        } else {
            if(logger.enabled) logger.trace_debug_new("Trying to set time with %s", time);
        }
    }

    // Publishes the current time only for devices that are not Plus and only when full polling is
    // not disabled; unlike processWakeUp, any exception from getTime reaches the caller.
    public void wakeUpReceived(Event evt) throws Exception {
        if (!zwNetAccess.getDevice().isPlus() && !zwNetAccess.isFullPollDisabled()) {
            ClockTime clockTime = getTime();
            zwNetAccess.deviceClassObjectPropertyChanged("time", clockTime);
        }
    }

	@Override
	public void doInitialRead() {
		// Stores either the report or its IOException, and the finally sets the flag in both
		// cases, so the next getTime either returns this value or rethrows this exception.
		try {
			ClockReport cr = ccClock.get();
			firstValue = new ClockTime(getWeekday(cr.weekday), cr.hour, cr.minute);
		} catch (IOException ioe) {
			firstException = ioe;
		} finally {
			isFirstGetClock = true;
		}
	}

	@Override
	public void doFakeInitialRead() {
		//do nothing
	}
	
    @Override
    public void poll() throws Exception {
		if (logger.enabled)	logger.trace_debug_new("DeviceClass: %s", getDeviceClassInterface());
        // Goes through getTime, so a pending initial-read result is published, or its exception
        // thrown, before any fresh request is made.
        ClockTime clTime = getTime();
        zwNetAccess.deviceClassObjectPropertyChanged("time", clTime);
    }

    @Override
    public void dispose() {
        // Superclass cleanup runs first, then the command class reference is dropped.
        super.dispose();
        ccClock = null;
    }

	@Override
	public Class<?> getDeviceClassInterface() {
		return Clock.class;
	}

	@Override
	public void processWakeUp() {
		// Same condition as wakeUpReceived, but an IOException is caught and only logged, so
		// wake-up handling itself does not fail.
		if (!zwNetAccess.getDevice().isPlus() && !zwNetAccess.isFullPollDisabled()) {
			try {
				ClockTime clockTime = getTime();
				zwNetAccess.deviceClassObjectPropertyChanged("time", clockTime);
			} catch (IOException e) {
				if(logger.enabled) logger.trace_debug_new(e, "Error while getting the current time!");
			}
		}
	}

	@Override
	public void processNIF() {
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		ClockReport cr;
		ClockTime clTime;
		// Each message is handled on its own: clock reports (command id 6) are parsed and
		// published as "time", and anything else is only logged, so one batch can publish several
		// times.
		for (ZWaveMessage msg : messages) {
			if (msg.getCmdClass() == CCClock.COMMAND_CLASS_CLOCK && msg.getCmdId() == 6) {
				cr = ClockReport.parseClockReport(msg);
				clTime = new ClockTime(getWeekday(cr.weekday), cr.hour, cr.minute);
				zwNetAccess.deviceClassObjectPropertyChanged("time", clTime);
			} else {
				if(logger.enabled) logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
			}
		}
	}
}
