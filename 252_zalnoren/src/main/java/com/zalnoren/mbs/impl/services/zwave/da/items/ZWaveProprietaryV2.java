/*
 * Narrows the alarm meta device class to devices whose supported alarm types report has the
 * proprietary types flag set. init runs the parent init and then checks that report, using the
 * cached copy and asking the device only when none is cached. A failed query marks the device as
 * having insufficient information, and a report without proprietary types rejects it as
 * unsupported.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

/**
 * This meta device class introduces support for proprietary alarm types
 * (used in the CC 0x71 in Z-Wave device's messages). Devices that do not
 * report proprietary alarm types are rejected.
 */
@ZWaveCommandClassId(CCAlarm.COMMAND_CLASS_ALARM)
@ZWaveRequiredCommandClasses(CCAlarm.COMMAND_CLASS_ALARM)
@ZWaveCommandClassVersion({ 2 })
@LogSource
public class ZWaveProprietaryV2 extends ZWaveAlarmV1 {
	
	@Override
	public void init(ZWaveNetworkAccess zwNetAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		// The parent init runs before ccAlarm is used below.
		super.init(zwNetAccess);
		CCAlarm.SupportedAlarmTypesReport cachedAlarmTypes = ccAlarm
				.getCachedSupportedAlarmTypes();

		if (cachedAlarmTypes == null) {
			try {
				cachedAlarmTypes = ccAlarm.getSupportedAlarmTypes();
			} catch (IOException e) {
				// The IOException is wrapped as insufficient information, not as unsupported, and
				// kept as the cause.
				throw new ZWaveInsufficientInformationException(this,
						zwNetAccess, e,
						"Could not get alarm supported types report");
			}
		}

		// Only the proprietary-types flag decides; the other supported alarm types are not checked
		// here.
		if (!cachedAlarmTypes.hasProprietaryAlarmTypes) {
			throw new ZWaveUnsupportedDeviceException(this, zwNetAccess, null,
					"Unsupported device");
		}
	}
}
