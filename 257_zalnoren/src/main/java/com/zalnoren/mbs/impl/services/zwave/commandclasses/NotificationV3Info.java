package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.commandclasses.CCNotificationV3;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Map;

/**
 * Shares all caching, storage and failure handling with AlarmInfo; only the command class number
 * and the three-byte notification get differ.
 */
@LogSource
public class NotificationV3Info extends AlarmInfo
		implements CCNotificationV3, ClassInfoProvider {

	/**
	 * The logger associated with this class.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(
			NotificationV3Info.class);
	
	/**
	 * Creates an instance of this supporting class.
	 * 
	 * @param ctrl
	 *            The associated controller instance.
	 * @param dev
	 *            The associated node instance.
	 * @param instance
	 *            The endpoint associated with this command class instance.
	 * @param isSecure
	 *            <code>true</code> if this is a Secure CC instance.
	 * @param buggyCmdsInfo
	 *            The buggy commands info.
	 */
	public NotificationV3Info(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure, Map buggyCmdsInfo) {
		super(ctrl, dev, instance, isSecure, buggyCmdsInfo);
	}

	public int getCommandClass() {
        return COMMAND_CLASS_NOTIFICATION_V3;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// API
	// ////////////////////////////////////////////////////////////////////////


	/**
	 * Sends a <i>NOTIFICATION_GET</i> command to the node and returns data
     * contained in the received response.
	 */
	public CCAlarm.AlarmReport getNotification(int alarmTypeV1, int notificationType, int event) throws IOException {
        // Each argument is truncated to one byte, in the order the Get frame expects: the v1 alarm
        // type, then the notification type, then the event.
        byte[] params = new byte[]{(byte) alarmTypeV1, (byte) notificationType, (byte) event};
		ZWaveMessage [] resp = new ZWaveMessage[1]; 
        sendMayBeMultiChannel(COMMAND_CLASS_NOTIFICATION_V3, 4, params, resp);
		if(checkExpectedReport(COMMAND_CLASS_NOTIFICATION_V3, 5, resp[0])){
			// The 3 passed to the parser is assumed here to be the report layout version, which
			// matches this class's V3 naming; this should be checked against CCAlarm.AlarmReport.
			CCAlarm.AlarmReport rep = CCAlarm.AlarmReport.parseAlarmReport(resp[0].getParameters(), 3);
			return rep;
		}
		throw handleUnexpectedMessageAndException(resp[0]);
	}

}
