/*
 * Models one alarm type of a device's alarm command class as a device class object with an
 * "active" and a "status" property. ZWaveAlarmV2AggregateSpi creates one instance per supported
 * type and sets its type with initType. init fetches the command class and registers this object
 * for incoming report messages. Reads and polls query the device for the stored type and publish
 * property changes through zwNetAccess. Unsolicited reports arrive in messagesReceived and are
 * filtered by type. doInitialRead or doFakeInitialRead arms a one-shot cache that the first
 * getStatus and the first isActive call each consume under their own lock.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm.AlarmReport;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveTypeClassifiable;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.AlarmV2;
import com.zalnoren.mbs.services.zwave.da.items.data.AlarmV2Status;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@LogSource
@ZWaveCommandClassVersion(2)
@ZWaveCommandClassId(CCAlarm.COMMAND_CLASS_ALARM)
@ZWaveRequiredCommandClasses({CCAlarm.COMMAND_CLASS_ALARM})
public class ZWaveAlarmV2
    extends ZWaveMetaDeviceClass implements AlarmV2, MessageListener, ZWaveTypeClassifiable {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveAlarmV2.class);

    // cached initial read; the sync objects are locked only while the corresponding
    // isFirst...Call flag is true. This reduces some locking.
    protected final Object stateSync = new Object();
    // Status captured by doInitialRead; handed out once by the first getStatus and then cleared.
    protected AlarmV2Status firstStatus = null;
    protected IOException firstGetStatusException = null;
    // Read outside the lock and again inside it, so only calls made while a cached read is pending
    // pay for synchronization.
    protected boolean isFirstGetStatusCall = false;

    // A separate lock lets isActive consume its cached value independently of getStatus.
    protected final Object activeSync = new Object();
    protected boolean firstIsActive = false;
    protected IOException firstGetActiveException = null;
    protected boolean isFirstIsActiveCall = false;

    protected CCAlarm ccAlarm;
    // Alarm type number taken from the device's supported-types bitmask; it selects the type in
    // every getAlarmType request and filters incoming reports.
    protected int type;

    // Postfix built by the aggregate from its template, e.g. type 3 gives "AlarmState(3)".
    protected String uidSuffix;

    // Replaced by an unmodifiable view in initAttributes, so a second initType call would throw
    // UnsupportedOperationException on put.
    private Map<String, Object> attributes = new HashMap<String, Object>();

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
        throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveAlarmV2.java", 68, 12, "Initializing - ZWaveAlarmV2", new Object[] {});
        }
        super.init(zWaveNetworkAccess);

        // The cast relies on getCommandClass returning the CCAlarm instance registered for this
        // command class id.
        ccAlarm = (CCAlarm) getCommandClass(CCAlarm.COMMAND_CLASS_ALARM);
        // Listens on command class 0x71 for command id 5 only, the same command id that
        // messagesReceived accepts.
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 0x71, new int[] {5});
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    // Called by the aggregate on each newly created child; until it runs, type is 0 and uidSuffix
    // is null.
    void initType(int type, String uidSuffix) {
        if (logger.enabled) logger.trace_debug_new("ZWaveAlarmV2.java", 87, 14, "alarmType: %d", new Object[] { type });

        this.type = type;
        this.uidSuffix = uidSuffix;
        initAttributes();
    }

    private void initAttributes() {
        attributes.put("zwave.notification.type", type);
        attributes = Collections.unmodifiableMap(attributes);
    }

    // ///////////////////////////////////////////////////////////////////
    // ////////////////// AlarmV2 implementation /////////////////////////
    // ///////////////////////////////////////////////////////////////////
    public AlarmV2Status getStatus() throws IOException {
        // On the first call after an initial read, the cached result is returned or rethrown. In
        // both cases the finally block clears the cache, so exactly one caller sees it and later
        // calls query the device.
        if (isFirstGetStatusCall) {
            synchronized (this.stateSync) {
                if (isFirstGetStatusCall) {
                    try {
                        if (firstGetStatusException != null) {
                            throw firstGetStatusException;
                        }

                        return firstStatus;
                    } finally {
                        // clean first status cache
                        firstGetStatusException = null;
                        firstStatus = null;
                        isFirstGetStatusCall = false;
                    }
                }
            }
        }

        // Live path: reads the current report for this type and publishes an event before
        // returning the status built from the same report.
        AlarmReport report = ccAlarm.getAlarmType(0,this.type);
        // notify listeners for the given value
        propertyIsActiveChanged(report);
        return new AlarmV2Status(report.zwaveAlarmType, report.zwaveAlarmStatus, report.zwaveAlarmEvent, report.eventParams);
    }

    public boolean isActive() throws IOException {
        if (isFirstIsActiveCall) {
            synchronized (this.activeSync) {
                // Same one-shot pattern as getStatus, guarded by activeSync and its own flag.
                if (isFirstIsActiveCall) {
                    try {
                        if (firstGetActiveException != null) {
                            throw firstGetActiveException;
                        }

                        return firstIsActive;
                    } finally {
                        firstGetActiveException = null;
                        isFirstIsActiveCall = false;
                        firstIsActive = false;
                    }
                }
            }
        }

        AlarmReport report = ccAlarm.getAlarmType(0,this.type);
        // notify listeners for the given value
        propertyStatusChanged(report);

        // Only status 255 counts as active; 0 or any other value gives false.
        return report.zwaveAlarmStatus == 255;
    }

    public void activate() throws IOException {
        // Writes 255, the same value isActive treats as active, then runs the inherited
        // getAfterSet; doGetAfterSet below supplies the read-back for this class.
        ccAlarm.setAlarmType(this.type, 255);

        getAfterSet();
    }

    public void deactivate() throws IOException {
        // Writes 0, which isActive reports as inactive.
        ccAlarm.setAlarmType(this.type, 0);

        getAfterSet();
    }

    // /////////////////////////////////////////////////////////////////////
    // ///////////////// ZWaveDeviceClassSPI implementation /////////////
    // /////////////////////////////////////////////////////////////////////

    public Class<?> getDeviceClassInterface() {
        return AlarmV2.class;
    }

    /*
     * NODE_PROC - nothing is scheduled on wake up
     */
    public void processWakeUp() {

    }

    public void processNIF() {

    }

    // A single device read fills both caches. On IOException both first calls rethrow the same
    // exception. The flags are set in finally, so the caches are armed on success and on failure.
    public void doInitialRead() {
        try {
            AlarmReport report = ccAlarm.getAlarmType(0, this.type);

            firstStatus = new AlarmV2Status(report.zwaveAlarmType, report.zwaveAlarmStatus, report.zwaveAlarmEvent, report.eventParams);
            firstIsActive = report.zwaveAlarmStatus == 255;

        } catch (IOException ioe) {
            firstGetStatusException = ioe;
            firstGetActiveException = ioe;
        } finally {
            isFirstGetStatusCall = true;
            isFirstIsActiveCall = true;
        }
    }

    public void doFakeInitialRead() {
        // For a sleeping device, the first getStatus and isActive calls fail immediately instead
        // of reaching the device; calls after that query it normally.
        firstGetStatusException = new IOException("Fake initial read Exception for sleeping device.");
        isFirstGetStatusCall = true;
        firstGetActiveException = new IOException("Fake initial read Exception for sleeping device.");
        isFirstIsActiveCall = true;
    }

    /*
     * NODE_PROC - polls the alarm state of non-plus devices
     */
    public void poll() throws Exception {
        // Plus devices are skipped; for other devices both properties are published from one read.
        if(zwNetAccess.getDevice().isPlus()){
            return;
        }
        AlarmReport report = ccAlarm.getAlarmType(0,this.type);
        // notify listeners for the given value
        propertyIsActiveChanged(report);
        propertyStatusChanged(report);
    }

    // cmd and version are not used; the state is always re-read for this type.
    protected void doGetAfterSet(int cmd, int version) throws Exception {
        // get the state after set
        AlarmReport report = ccAlarm.getAlarmType(0, this.type);

        // notify listeners for the given value
        propertyIsActiveChanged(report);
        propertyStatusChanged(report);
    }

    @Override
    public void dispose() {
        super.dispose();

        // Methods that use ccAlarm must not be called after dispose.
        this.ccAlarm = null;
    }

    // ///////////////////////////////////////////////////////////////////
    // ////////////////// MessageListener implementation /////////////////
    // ///////////////////////////////////////////////////////////////////
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        // One delivery may hold several messages. Each one with the alarm class, command id 5 and
        // non-null parameters is parsed. Events fire only when the report's type equals this.type,
        // so sibling children for other types ignore it.
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == CCAlarm.COMMAND_CLASS_ALARM) {
                if (msg.getCmdId() == 5) {

                    byte[] params = msg.getParameters();

                    if (params != null) {
                        // Parsing starts at index 2 of the parameter bytes.
                        AlarmReport report = AlarmReport.parseAlarmReport(params, 2);
                        if (report.zwaveAlarmType == this.type) {
                            propertyIsActiveChanged(report);
                            propertyStatusChanged(report);
                        }
                    }
                }
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////// Helper methods //////////////////////////
    // ///////////////////////////////////////////////////////////////////

    /**
     * Fires a change of the "active" property.
     * 
     * @param report the received alarm report
     */
    protected void propertyIsActiveChanged(AlarmReport report) {
        boolean isActive = report.zwaveAlarmStatus == 255;

        if (logger.enabled) {
            logger.trace_debug_new("ZWaveAlarmV2.java", 280, 20, "AlarmReport received: %s. Will send event for property active changed: %b !", new Object[] {
                report, isActive});
        }
        // Publishes a boolean under the property name "active".
        zwNetAccess.deviceClassObjectPropertyChanged("active", isActive);
    }

    /**
     * Fires a change of the "status" property.
     * 
     * @param report the received alarm report
     */
    protected void propertyStatusChanged(AlarmReport report) {
        // build the status event from the reported parameters

        AlarmV2Status alarmEvent =
            new AlarmV2Status(report.zwaveAlarmType, report.zwaveAlarmStatus, report.zwaveAlarmEvent, report.eventParams);

        if (logger.enabled) {
            logger.trace_debug_new("ZWaveAlarmV2.java", 293, 21, "AlarmReport received: %s. Will send event for property status changed : %s !", new Object[] {
                report, alarmEvent});
        }
        // Publishes the full AlarmV2Status under the property name "status".
        zwNetAccess.deviceClassObjectPropertyChanged("status", alarmEvent);
    }

    public String getType() {
        return null;
    }

    public String getUIDPostfix() {
        // Null until initType has run.
        return uidSuffix;
    }

    public Map<String, ?> getAttributes() {
        return attributes;
    }
}
