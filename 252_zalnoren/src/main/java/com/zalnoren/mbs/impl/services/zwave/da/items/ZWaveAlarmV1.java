/*
 * Exposes a device's alarm command class through the Alarm interface, both by pushing reports as
 * they arrive and by answering explicit status queries. init looks up the CCAlarm instance for the
 * device and registers this object as a message listener. messagesReceived turns each accepted
 * alarm report into an AlarmStatus and publishes it as the "alarm" property, while getStatus asks
 * the device directly through the stored CCAlarm. The wake-up, NIF, initial-read, polling and
 * get-after-set hooks are all empty, so getStatus is the class's only way of reading on demand.
 * dispose clears the stored command class.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.Alarm;
import com.zalnoren.mbs.services.zwave.da.items.data.AlarmStatus;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Set;

@ZWaveCommandClassId(CCAlarm.COMMAND_CLASS_ALARM)
@ZWaveRequiredCommandClasses(CCAlarm.COMMAND_CLASS_ALARM)
@ZWaveCommandClassVersion(1)
@LogSource
public class ZWaveAlarmV1 extends ZWaveMetaDeviceClass implements Alarm, MessageListener {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveAlarmV1.class);

	/* CC hosted by this device class */
	protected CCAlarm ccAlarm;

	// *************************************************************************************************************************************************
	// Device class life cycle implementation
	// *************************************************************************************************************************************************

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess)
			throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);

		if (logger.enabled) {
			logger.trace_debug_new("ZWaveAlarmV1.java", 44, 7, "Initializing - ZWaveAlarmV1", new Object[0]);
		}
		// The cast expects getCommandClass(CCAlarm.COMMAND_CLASS_ALARM) to return a CCAlarm;
		// getStatus relies on this field being set here.
		this.ccAlarm = (CCAlarm) getCommandClass(CCAlarm.COMMAND_CLASS_ALARM);
		// Listener filter is command class 113, command id 5; only messages that pass both this
		// filter and the check in messagesReceived produce an "alarm" property change.
		this.msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
				113, new int[]{5});
		this.zwNetAccess.setListener(this, this.msgListenerConfig);
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return Alarm.class;
	}

	@Override
	public void processWakeUp() {
		// no wake up message
	}

	@Override
	public void processNIF() {
		// no nif
	}

	@Override
	public void doInitialRead() {
		// No initial read
	}

	@Override
	public void doFakeInitialRead() {
		// No fake initial read
	}

	@Override
	public void poll() throws Exception {
		// No polling
	}

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		// No get after set
	}

	@Override
	public void dispose() {
		super.dispose();
		// After dispose, getStatus would dereference a null ccAlarm and throw
		// NullPointerException, so it must not be called on a disposed instance.
		this.ccAlarm = null;
	}

	@Override
	public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
		for (ZWaveMessage msg : messages) {
			if ((msg.getCmdClass() == CCAlarm.COMMAND_CLASS_ALARM) && (msg.getCmdId() == 5)) {
				byte[] params = msg.getParameters();
				// Only a null parameter array is rejected here; a non-null array of any length
				// goes to parseAlarmReport and is always parsed as version 1.
				if (params != null) {
					CCAlarm.AlarmReport rep = CCAlarm.AlarmReport.parseAlarmReport(params, 1);
					AlarmStatus alarm = new AlarmStatus(rep.alarmType, rep.alarmLevel);
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveAlarmV1.java", 118, 8, "AlarmReport received: type: %d, severity: %d",
								new Object[]{rep.alarmType, rep.alarmLevel});
					}
					// Each report is published as its own property change, so a batch with several
					// reports fires one "alarm" update per report, in the set's iteration order.
					this.zwNetAccess.deviceClassObjectPropertyChanged("alarm", alarm);
				} else {
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveAlarmV1.java", 122, 8,
								"Skipped a received AlarmReport that is not Version 1.", new Object[0]);
					}
				}
			} else {
				if (logger.enabled) {
					logger.trace_debug_new("ZWaveAlarmV1.java", 125, 8,
							"Unexpected message with CC: %d, command id: %d, received by listener: %s",
							new Object[]{msg.getCmdClass(), msg.getCmdId(), this});
				}
			}
		}
	}

	// *************************************************************************************************************************************************
	// Device class specific methods
	// *************************************************************************************************************************************************
	@Override
	public AlarmStatus getStatus(int type) throws IOException {
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveAlarmV1.java", 133, 6, "alarmType: %d", new Object[]{type});
        }
        // Queries the device for the given alarm type through the CCAlarm stored by init; an
        // IOException from that call propagates unchanged, and only the type and level of the
        // reply are kept.
        CCAlarm.AlarmReport rep = this.ccAlarm.getAlarmType(type);
        return new AlarmStatus(rep.alarmType, rep.alarmLevel);
	}
}
