/*
 * Builds and caches the child device class objects for a node's Alarm command class. init must run
 * first because it fetches ccAlarm. getChildInstances reads only the cached supported-types
 * report. It creates one ZWaveAlarmV1 child when proprietary types are flagged, plus one
 * ZWaveNotification per certified type, and records each in zwaveDCSpiToUIDPostfix under its UID
 * postfix. Once that map is non-empty, later calls return its key set unchanged.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateSpiBase;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.Notification;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.HashMap;
import java.util.Set;

@ZWaveCommandClassId(CCAlarm.COMMAND_CLASS_ALARM)
@ZWaveRequiredCommandClasses({CCAlarm.COMMAND_CLASS_ALARM})
@ZWaveCommandClassVersion({3, Integer.MIN_VALUE})
@ZWaveImplementedCommandClassVersion(6)
@LogSource
public class ZWaveNotificationAggregateSpi extends ZWaveAggregateSpiBase {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveNotificationAggregateSpi.class);
	
    // Postfix for each child, where %d is the notification type. For example, type 6 gives
    // "NotificationState(6)".
    protected static final String UID_POSTFIX_TEMPLATE = "NotificationState(%d)";
    
    protected CCAlarm ccAlarm;
    
    @Override
    public void init(final ZWaveNetworkAccess zwNetAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
    	if(logger.enabled) {
            logger.trace_debug("Initializing - ZWaveNotificationAggregateSpi");
        }
        super.init(zwNetAccess);
        ccAlarm = (CCAlarm)getCommandClass(CCAlarm.COMMAND_CLASS_ALARM);
        
    }
    
    @Override
    public Class<?> getDeviceClassInterface() {
        return Notification.class;
    }

    @Override
    public void dispose() {
        super.dispose();
        ccAlarm = null;
    }
    
    @Override
    public Set<? extends ZWaveDeviceClassSpi> getChildInstances() {
    	if (logger.enabled) {
    		logger.trace_debug("CCNotification creating child instances");
    	}
    	
        // Returning the existing keys makes repeated calls yield the same child objects instead of
        // new ones.
        if(zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0) {
            return zwaveDCSpiToUIDPostfix.keySet();
        }
        
        // Only the cached report is consulted here; no query is sent. A missing cache returns
        // null, and a later call tries again.
        CCAlarm.SupportedAlarmTypesReport suppTypesRep = ccAlarm.getCachedSupportedAlarmTypes();
        if(suppTypesRep == null) {
        	if(logger.enabled) {
                logger.trace_debug("Missing supported types cache. Not created any Alarm DCO.");
            }
            return null;
        }
        
        // 1. Check for AlarmV1 devices
        if(suppTypesRep.hasProprietaryAlarmTypes) {
            zwaveDCSpiToUIDPostfix = new HashMap<>();
            
            ZWaveAlarmV1 alarmV1ChildDCSpi = new ZWaveAlarmV1();
            // The proprietary child is given type 0 in its postfix, since it does not stand for
            // one certified type.
            zwaveDCSpiToUIDPostfix.put(alarmV1ChildDCSpi, String.format("NotificationState(%d)", 0));
        }
        
        // 2. Create a child for each supported notification type
        int[] types = CCAlarm.SupportedAlarmTypesReport.parseBitmask(suppTypesRep.zwaveCertifiedAlarmTypesBitmask);
        if(types != null) {
            if(zwaveDCSpiToUIDPostfix == null) {
                zwaveDCSpiToUIDPostfix = new HashMap<>();
            }
            for (int i = 0; i < types.length; i++) {
                ZWaveNotification notificationChildDCSpi = new ZWaveNotification();
                String uidPostfix = String.format(UID_POSTFIX_TEMPLATE, types[i]);
                // initType runs before the child is stored, so its type, postfix and frozen
                // attributes are set before anyone receives it.
                notificationChildDCSpi.initType(types[i], uidPostfix);
                zwaveDCSpiToUIDPostfix.put(notificationChildDCSpi, uidPostfix);
                
                if(logger.enabled) {
                    logger.trace_debug("adding ChildDeviceSpi: NotificationState(%d)", types[i]);
                }
            }
        }
        // An empty or absent map gives null rather than an empty set, so callers must check for
        // null.
        return (zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0) ? zwaveDCSpiToUIDPostfix.keySet() : null;
    }
}
