/*
 * Exposes a Z-Wave climate control schedule as a ClimateControlSchedule: per-weekday switch-point
 * schedules, an override state and a change counter. Schedule reads and writes are converted
 * between the data-layer SwitchPoint objects and the command class's arrays through
 * ZWaveConversionUtil. The override and the change counter each have a one-shot initial value,
 * filled by doInitialRead or doFakeInitialRead and consumed under its own lock by the first getter
 * call. Changes are published as "override" and "changeCounter" property events from poll, from
 * the read-back after setOverride and from unsolicited reports in messagesReceived.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCClimateControlSchedule;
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
import com.zalnoren.mbs.services.zwave.da.items.ClimateControlSchedule;
import com.zalnoren.mbs.services.zwave.da.items.Weekday;
import com.zalnoren.mbs.services.zwave.da.items.data.OverrideState;
import com.zalnoren.mbs.services.zwave.da.items.data.SwitchPoint;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveConversionUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * DeviceClass implementation for a ClimateControlSchedule using the CCClimateControlSchedule.
 */
@ZWaveCommandClassId(CCClimateControlSchedule.COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE)
@ZWaveRequiredCommandClasses({CCClimateControlSchedule.COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE})
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
public class ZWaveClimateControlSchedule extends ZWaveMetaDeviceClass implements ClimateControlSchedule, MessageListener {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveClimateControlSchedule.class);
	private CCClimateControlSchedule ccClimateControlSchedule;
	// Override cache and its flag, exception and lock are independent of the change-counter cache
	// below, so consuming one leaves the other pending.
	private OverrideState firstScheduleOverride = null;
	private boolean isFirstOverrideGet = false;
	private IOException firstScheduleOverrideException = null;
	private final Object fsync = new Object();
	// -1 is the reset value after the cached counter has been consumed.
	private int firstChangeCounter = -1;
	private boolean isFirstChangeCounterGet = false;
	private IOException firstChangeCounterException = null;
	private final Object fccsync = new Object();

	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if (logger.isTraceDebugEnabled()) logger.traceDebug("Initializing - ZWaveClimateSchedule");

		ccClimateControlSchedule = (CCClimateControlSchedule) getCommandClass(CCClimateControlSchedule.COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE);

		// listen for override reports (0x08) and schedule changed reports (0x05)
		msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 0x46, new int[]{0x08, 0x05});
		zwNetAccess.setListener(this, msgListenerConfig);
	}

	// A null day is rejected before any device access.
	public List<SwitchPoint> getDaySchedule(Weekday dayOfWeek) throws IOException {
		if (dayOfWeek == null) {
			throw new IllegalArgumentException("The day of the week cannot be null!");
		}

		// Fully qualified to keep the command-class SwitchPoint apart from the imported data-layer
		// SwitchPoint.
		com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint[] sps = ccClimateControlSchedule.getDaySchedule(dayOfWeek.getId());
		return ZWaveConversionUtil.arrayCCSPToListDataSP(sps);
	}

	public void setDaySchedule(Weekday dayOfWeek, SwitchPoint... sc) throws IOException {
		if (dayOfWeek == null) {
			throw new IllegalArgumentException("The day of the week cannot be null!");
		}
		if (sc == null) {
			throw new IllegalArgumentException("The SwitchPoints cannot be null!");
		}

		// Varargs means a call with no switch points passes an empty array, not null, so it gets
		// past the null check.
		com.zalnoren.mbs.services.zwave.commandclasses.SwitchPoint[] sps = ZWaveConversionUtil.arraySPDataToCCSPArray(sc);
		ccClimateControlSchedule.setDaySchedule(dayOfWeek.getId(), sps);
	}

	public void setOverride(OverrideState ov) throws IOException {
		validateInput(ov);

		// Input is validated first, so only types 0 to 2 reach the narrowing cast to byte.
		ccClimateControlSchedule.setOverride((byte) ov.getType(), ov.getState());
		// Inherited step; this class's doGetAfterSet re-reads the override from the device and
		// publishes it.
		getAfterSet();
	}

	public OverrideState getOverride() throws IOException {
		// Same double-checked one-shot pattern as getChangeCounter: the unlocked check keeps later
		// calls cheap, and the locked recheck lets only one caller consume the cached value.
		if (isFirstOverrideGet) {
			synchronized (fsync) {
				if (isFirstOverrideGet) {
					try {
						if (firstScheduleOverrideException != null) {
							throw firstScheduleOverrideException;
						}

						return firstScheduleOverride;
					} finally {
						firstScheduleOverrideException = null;
						isFirstOverrideGet = false;
						firstScheduleOverride = null;
					}
				}
			}
		}

		byte[] override = ccClimateControlSchedule.getOverride();
		// The type byte is masked to 0 to 255, while the state byte is passed on signed.
		return new OverrideState(override[0] & 0xFF, override[1]);
	}

	public int getChangeCounter() throws IOException {
		if (isFirstChangeCounterGet) {
			synchronized (fccsync) {
				if (isFirstChangeCounterGet) {
					try {
						if (firstChangeCounterException != null) {
							throw firstChangeCounterException;
						}

						return firstChangeCounter;
					} finally {
						firstChangeCounterException = null;
						isFirstChangeCounterGet = false;
						firstChangeCounter = -1;
					}
				}
			}
		}

		// Reached once the cached initial counter has been consumed, or when none was ever stored.
		return ccClimateControlSchedule.getChangeCounter();
	}

	public void doInitialRead() {
		try {
			// Separate try blocks, so a failed override read does not skip the counter read; each
			// flag is set in its own finally.
			byte[] ov = ccClimateControlSchedule.getOverride();
			firstScheduleOverride = new OverrideState(ov[0] & 0xFF, ov[1]);
		} catch (IOException ioe) {
			firstScheduleOverrideException = ioe;
		} finally {
			isFirstOverrideGet = true;
		}

		try {
			firstChangeCounter = ccClimateControlSchedule.getChangeCounter();
		} catch (IOException  ioe) {
			firstChangeCounterException = ioe;
		} finally {
			isFirstChangeCounterGet = true;
		}
	}

	/**
	 * Support for sleeping device without initial read.
	 */
	public void doFakeInitialRead() {
		// After this, the first getOverride and the first getChangeCounter each throw once, then
		// read from the device.
		firstScheduleOverrideException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstOverrideGet = true;

		firstChangeCounterException = new IOException("Fake initial read Exception for sleeping device.");
		isFirstChangeCounterGet = true;
	}

	// cmd and version are ignored; the override is always the value read back.
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		byte[] override = ccClimateControlSchedule.getOverride();
		propertyOverrideChanged(override);
	}

	public void poll() throws Exception {
		if (logger.isTraceDebugEnabled()) logger.traceDebug("DeviceClass: %s", getDeviceClassInterface());

		// Plus devices skip the whole poll, including the change counter.
		if (zwNetAccess.getDevice().isPlus()) {
			return;
		}

		byte[] override = ccClimateControlSchedule.getOverride();
		propertyOverrideChanged(override);

		int changeCounter = ccClimateControlSchedule.getChangeCounter();
		// Unlike reports in messagesReceived, this value is not masked, so it is passed on as the
		// command class returns it.
		zwNetAccess.deviceClassObjectPropertyChanged("changeCounter", new Integer(changeCounter));
	}

	public void dispose() {
		super.dispose();
		ccClimateControlSchedule = null;
	}

	public Class<?> getDeviceClassInterface() {
		return ClimateControlSchedule.class;
	}

	public void processWakeUp() {}

	public void processNIF() {}

	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		byte[] ov;
		for (ZWaveMessage msg : messages) {
			if (msg.getCmdClass() == CCClimateControlSchedule.COMMAND_CLASS_CLIMATE_CONTROL_SCHEDULE) {
				if (msg.getParameters() != null) {
					// Override report: the parameters hold the type byte followed by the state
					// byte.
					if (msg.getCmdId() == 0x08) {
						ov = msg.getParameters();
						propertyOverrideChanged(ov);
					} else if (msg.getCmdId() == 0x05) {
						// The first parameter is masked to unsigned, so a byte of 0xC8 is
						// published as 200, not -56.
						zwNetAccess.deviceClassObjectPropertyChanged("changeCounter", new Integer(msg.getParameters()[0] & 0xFF));
					}
				} else {
					logger.trace_warning("ZWaveMessage with null parameters received: %s", msg);
				}
			} else {
				if (logger.isTraceDebugEnabled()) logger.traceDebug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
			}
		}
	}

	private void propertyOverrideChanged(byte[] report) {
		// The report must hold at least two bytes, type then state, as in getOverride.
		OverrideState state = new OverrideState(report[0] & 0xFF, report[1]);
		zwNetAccess.deviceClassObjectPropertyChanged("override", state);
	}

	private void validateInput(OverrideState state) {
		if (state == null) {
			throw new IllegalArgumentException("Override cannot be null!");
		}

		// Only types 0 to 2 are accepted; a type of 3 is rejected before anything is sent.
		if (state.getType() < 0x00 || state.getType() > 0x02) {
			throw new IllegalArgumentException("Invalid type!");
		}

		// Only states 0x7B to 0x7E are rejected: 0x7A and 0x7F pass, while 0x7C fails.
		if (state.getState() >= 0x7B && state.getState() <= 0x7E) {
			throw new IllegalArgumentException("Invalid state!");
		}
	}
}
