/*
 * Acts as the parent device class for the alarm command class and exposes one ZWaveAlarmV2 child
 * per alarm type the device reports as supported. getChildInstances builds the children once. It
 * prefers the cached supported-types report and falls back to a device query. Each child is stored
 * in the inherited map zwaveDCSpiToUIDPostfix, keyed by the child with its UID postfix as the
 * value. Later calls return the same children.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm.SupportedAlarmTypesReport;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateSpiBase;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.AlarmV2;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

@LogSource
@ZWaveCommandClassId(CCAlarm.COMMAND_CLASS_ALARM)
@ZWaveRequiredCommandClasses({CCAlarm.COMMAND_CLASS_ALARM})
@ZWaveCommandClassVersion(2)
public class ZWaveAlarmV2AggregateSpi extends ZWaveAggregateSpiBase{
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveAlarmV2AggregateSpi.class);

    // Formatted with the alarm type number; type 7 yields "AlarmState(7)".
    protected static final String UID_POSTFIX_TEMPLATE = "AlarmState(%d)";

    protected CCAlarm ccAlarm;

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
        throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveAlarmV2AggregateSpi.java", 44, 4, "Initializing - ZWaveAlarmV2AggregateSpi", new Object[] {});
        }
        super.init(zWaveNetworkAccess);

        ccAlarm = (CCAlarm) getCommandClass(CCAlarm.COMMAND_CLASS_ALARM);
    }

    // ///////////////////////////////////////////////////////////////////
    // ////////////////// ZWaveDeviceClassSPI implementation /////////////
    // ///////////////////////////////////////////////////////////////////
    public Class<?> getDeviceClassInterface() {
        return AlarmV2.class;
    }

    @Override
    public void dispose() {
        super.dispose();

        this.ccAlarm = null;
    }

    public Set<? extends ZWaveDeviceClassSpi> getChildInstances() {

        if (logger.enabled) logger.trace_debug_new("ZWaveAlarmV2AggregateSpi.java", 71, 2, "CCAlarm Creating child instances", new Object[] {});

        /*
         * reuse the child instances if they already exist
         */
        if (zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0) {
            return zwaveDCSpiToUIDPostfix.keySet();
        }

        // The cached report avoids a device round trip. Only when it is absent is the device
        // queried.
        SupportedAlarmTypesReport suppTypesRep = ccAlarm.getCachedSupportedAlarmTypes();
        if (suppTypesRep == null) {
            if (logger.enabled) logger.trace_debug_new("ZWaveAlarmV2AggregateSpi.java", 79, 2, "Missing supported types cache. Not created any Alarm DCO.", new Object[] {});
    
            try {
                suppTypesRep = ccAlarm.getSupportedAlarmTypes();
            } catch (IOException e) {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveAlarmV2AggregateSpi.java", 83, 2, e, "Could not get supported alarm types from the device. Not created any Alarm DCO.", new Object[] {});
                }
    
                // No children are created and the map stays empty, so the next call tries again.
                return null;
            }
        }

        // one child per supported alarm type
        int types[] = SupportedAlarmTypesReport.parseBitmask(suppTypesRep.zwaveCertifiedAlarmTypesBitmask);
        // A null result from parseBitmask leaves the map untouched and leads to a null return
        // below.
        if (types != null) {
            if (zwaveDCSpiToUIDPostfix == null) {
                zwaveDCSpiToUIDPostfix = new HashMap<ZWaveDeviceClassSpi, String>();
            }

            for (int i = 0; i < types.length; i++) {
                // Each child gets only its type and postfix here; its init with network access is
                // not called in this method.
                ZWaveAlarmV2 alarmV2ChildDCSpi = new ZWaveAlarmV2();
                String uidSuffix = String.format(UID_POSTFIX_TEMPLATE, types[i]);
                alarmV2ChildDCSpi.initType(types[i], uidSuffix);
                zwaveDCSpiToUIDPostfix.put(alarmV2ChildDCSpi, uidSuffix);

                if (logger.enabled) logger.trace_debug_new("ZWaveAlarmV2AggregateSpi.java", 103, 2, "adding ChildDeviceSpi: Alarm(%d)", new Object[] { types[i] });
            }
        }

        // Returns null rather than an empty set when no alarm types were found.
        return zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0 ? zwaveDCSpiToUIDPostfix.keySet() : null;
    }

}
