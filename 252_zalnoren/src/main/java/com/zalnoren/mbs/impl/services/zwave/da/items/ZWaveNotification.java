/*
 * Exposes one notification type of a node's Alarm command class as a Notification device class
 * object. initType sets the type, and init then uses it to load supported events, so the type must
 * be set before init. init also registers this object for incoming alarm reports. Reads and writes
 * all query the node with getAlarmType(0, type) and publish "active" and/or "status" property
 * changes through zwNetAccess. Incoming reports of the same type publish both properties.
 * doInitialRead or doFakeInitialRead arm a one-shot cached result, so the first getStatus and the
 * first isActive each answer without a fresh network read.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAlarm;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveTypeClassifiable;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.Notification;
import com.zalnoren.mbs.services.zwave.da.items.data.NotificationStatus;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@ZWaveCommandClassId(CCAlarm.COMMAND_CLASS_ALARM)
@ZWaveRequiredCommandClasses({CCAlarm.COMMAND_CLASS_ALARM})
@ZWaveCommandClassVersion({3, Integer.MIN_VALUE})
@ZWaveImplementedCommandClassVersion(6)
@LogSource
public class ZWaveNotification extends ZWaveMetaDeviceClass implements Notification, MessageListener, ZWaveTypeClassifiable {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveNotification.class);
    
    // Guards the one-shot status cache below. doInitialRead fills it, and the first getStatus call
    // after that consumes and clears it.
    protected final Object stateSync = new Object();    
    protected NotificationStatus firstStatus = null;
    protected IOException firstGetStatusException = null;
    protected boolean isFirstGetStatusCall = false;
    
    // Guards the one-shot isActive cache below. It is filled by the same initial read as the
    // status cache but consumed on its own.
    protected final Object activeSync = new Object();   
    protected boolean firstIsActive = false;
    protected IOException firstGetActiveException = null;
    protected boolean isFirstIsActiveCall = false;
    
    // Stays null until initializeSupportedEvents succeeds, and getSupportedEvents retries the load
    // while it is null.
    protected Set<Integer> supportedEvents = null;
    
    /**
     * The CC the given class represents
     */
    protected CCAlarm ccAlarm;        
    
    /**
     * The type of notification and device.
     */
    protected int type;

    /**
     * The version of the CC Alarm supported by the node.
     */
    protected int version;
    
    // Set by initType. When the aggregate creates this object it has the form
    // "NotificationState(<type>)", for example "NotificationState(7)".
    private String uidPostfix;

    /**
     * A map representing Device Class Object attributes
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ZWaveNetworkAccess zwNetAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        if(logger.enabled) {
            logger.trace_debug("Initializing - ZWaveNotification");
        }
        super.init(zwNetAccess);
        ccAlarm = (CCAlarm)getCommandClass(CCAlarm.COMMAND_CLASS_ALARM);
        // The node's Alarm CC version, needed later to parse reports received by messagesReceived.
        version = this.zwNetAccess.getCommandClassVersion(CCAlarm.COMMAND_CLASS_ALARM);
        
        // Subscribes to command id 5 on class 113, the same command id that messagesReceived
        // filters for.
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 113, new int[] { 5 });
        this.zwNetAccess.setListener(this, msgListenerConfig);
        
        // A failed supported-events query does not fail init. supportedEvents stays null and
        // getSupportedEvents retries on demand.
        try {
            initializeSupportedEvents();
        } catch(IOException ioe) {
            if(logger.enabled) {
                logger.trace_debug(ioe, "Could not initialize supported event types for CC Alarm type %d ", type);
            }
        }
    }

    /**
     * Set the notification type for this instance.
     * 
     * @param type
     *            the alarm type to be distributed by this instance.
     * @param uidPostfix
     *            the UID postfix of this instance.
     */
    void initType(int type, String uidPostfix) {
        if(logger.enabled) {
            logger.trace_debug("alarmType: %d", type);
        }
        this.type = type;
        this.uidPostfix = uidPostfix;
        
        // initAttributes replaces the map with an unmodifiable view, so a second initType call
        // would throw UnsupportedOperationException on put.
        initAttributes();
    }

    /**
     * {@inheritDoc}
     */
    public NotificationStatus getStatus() throws IOException {
        // The unsynchronized check is a fast path. The recheck under the lock lets only one caller
        // consume the cached value, and later callers fall through to a live read.
        if (isFirstGetStatusCall) {
            synchronized (stateSync) {
                if (isFirstGetStatusCall) {
                    try {
                        if (firstGetStatusException != null) {
                            throw firstGetStatusException;
                        } else {
                            return firstStatus;
                        }
                    } finally {
                        // reset initial read fields state
                        firstGetStatusException = null;
                        firstStatus = null;
                        isFirstGetStatusCall = false;
                    }
                }
            }
        }
        
        // This live path publishes only the "active" property. isActive, in turn, publishes only
        // "status".
        CCAlarm.AlarmReport report = ccAlarm.getAlarmType(0, type);
        propertyIsActiveChanged(report);
        
        // A sequence number of -1 means the report carried none.
        return new NotificationStatus(report.zwaveAlarmType, report.zwaveAlarmStatus, report.zwaveAlarmEvent, report.eventParams, report.sequenceNumberAvailable ? report.sequenceNumber : -1);
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isActive() throws IOException {
        if(isFirstIsActiveCall) {
            synchronized(activeSync) {
                if(isFirstIsActiveCall) {
                    try {
                        if(firstGetActiveException != null) {
                            throw firstGetActiveException;
                        } else {
                            return firstIsActive;
                        }
                    } finally {
                        // reset initial read fields state
                        firstGetActiveException = null;
                        isFirstIsActiveCall = false;
                        firstIsActive = false;
                    }
                }
            }
        }
        
        CCAlarm.AlarmReport report = ccAlarm.getAlarmType(0, type);
        propertyStatusChanged(report);
        
        // Only a status byte of 0xFF counts as active. For example, 0x00 or 0x01 both return
        // false.
        return (report.zwaveAlarmStatus == 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void activate() throws IOException {
        // Writes 0xFF for this type to enable it. deactivate writes 0x00, and both then call the
        // inherited getAfterSet.
        ccAlarm.setAlarmType(type, 0xff);
        getAfterSet();
    }

    /**
     * {@inheritDoc}
     */
    public void deactivate() throws IOException {
        ccAlarm.setAlarmType(type, 0x00);
        getAfterSet();
    }
    
    /**
     * {@inheritDoc}
     */
    public Set<Integer> getSupportedEvents() throws IOException {
        // If the load throws, the IOException reaches the caller. If Util returns null, the field
        // stays null and so does the result.
        if(supportedEvents == null) {
            initializeSupportedEvents();
        }
        return supportedEvents;
    }

    /**
     * {@inheritDoc}
     */
    public Class<?> getDeviceClassInterface() {
        if(logger.enabled) {
            logger.trace_debug("Getting device class interface.");
        }
        return Notification.class;
    }

    /**
     * {@inheritDoc}
     */
    public void messagesReceived(Set<ZWaveMessage> msgSet, Object context) {
        // Each message in the set is checked. Alarm reports of other types are dropped silently,
        // and any other command is only logged.
        Iterator<ZWaveMessage> iterator = msgSet.iterator();
        
        while(iterator.hasNext()) {
            ZWaveMessage msg = iterator.next();
            
            if(msg.getCmdClass() == CCAlarm.COMMAND_CLASS_ALARM && msg.getCmdId() == 5) {
                // Parsed with the node's CC version so the report layout matches what the node
                // sends.
                final CCAlarm.AlarmReport report = CCAlarm.AlarmReport.parseAlarmReport(msg.getParameters(), this.version);
                // The aggregate creates one ZWaveNotification per type on a node, so each instance
                // keeps only reports for its own type.
                if(report.zwaveAlarmType == type) {
                    propertyIsActiveChanged(report);
                    propertyStatusChanged(report);
                }
            } else {
                if(logger.enabled) {
                    logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s", msg.getCmdClass(), msg.getCmdId(), this);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getType() {
        if(logger.enabled) {
            logger.trace_debug("Type is %d", type);
        }
        return null;
    }

    @Override
    public void processWakeUp() {
    }

    @Override
    public void processNIF() {
    }

    /**
     * {@inheritDoc}
     */
    public void doInitialRead() {
        // Runs without taking either lock. On success both caches hold values from the same
        // report. On IOException both hold that same exception instance.
        try {
            CCAlarm.AlarmReport report = ccAlarm.getAlarmType(0, type);
            firstStatus = new NotificationStatus(report.zwaveAlarmType, report.zwaveAlarmStatus, report.zwaveAlarmEvent, report.eventParams, report.sequenceNumberAvailable ? report.sequenceNumber : -1);
            firstIsActive = (report.zwaveAlarmStatus == 0xFF);
        } catch(IOException ioe) {
            firstGetStatusException = ioe;
            firstGetActiveException = ioe;
        } finally {
            // Set in finally so the flags are armed whether the read succeeded or failed, and each
            // of the two getters consumes exactly one cached outcome.
            isFirstGetStatusCall = true;
            isFirstIsActiveCall = true;
        }
    }

    // Arms both caches with exceptions and no network read, so the first getStatus and the first
    // isActive each throw. Later calls query the node.
    public void doFakeInitialRead() {
        firstGetStatusException = new IOException("Fake initial read Exception for sleeping device.");
        isFirstGetStatusCall = true;

        firstGetActiveException = new IOException("Fake initial read Exception for sleeping device.");
        isFirstIsActiveCall = true;
    }

    /**
     * {@inheritDoc}
     */
    public void poll() throws Exception {
        // Does nothing when the device reports isPlus(). Otherwise it reads the node and publishes
        // both properties.
        if(zwNetAccess.getDevice().isPlus()) {
            return;
        }
        CCAlarm.AlarmReport report = ccAlarm.getAlarmType(0, type);
        propertyIsActiveChanged(report);
        propertyStatusChanged(report);
    }

    @Override
    public void dispose() {
        super.dispose();
        // After dispose, any method that uses ccAlarm throws NullPointerException.
        ccAlarm = null;
    }

    /**
     * Reads the current alarm state after a set command was performed and
     * raises the property change events for it.
     */
    protected void doGetAfterSet(final int parameter, final int version) throws Exception {
        // Both parameters are ignored; the read always targets this instance's type.
        CCAlarm.AlarmReport report = ccAlarm.getAlarmType(0, type);
        propertyIsActiveChanged(report);
        propertyStatusChanged(report);
    }
    
    /**
     * Raise a new event for a change of property 'active'.
     * 
     * @param report an instance of {@link CCAlarm.AlarmReport}.
     */
    protected void propertyIsActiveChanged(final CCAlarm.AlarmReport report) {
        // For example, a report with zwaveAlarmStatus 0xFF publishes active=true, and 0x00
        // publishes active=false.
        boolean isActive = (report.zwaveAlarmStatus == 0xff);

        if(logger.enabled) {
            logger.trace_debug("AlarmReport received: %s. Will send event for property active changed: %b !", report, isActive);
        }
        zwNetAccess.deviceClassObjectPropertyChanged("active", isActive);
    }
    
    /**
     * Raise a new event for a change of property 'status'.
     * 
     * @param report an instance of {@link CCAlarm.AlarmReport}.
     */
    protected void propertyStatusChanged(final CCAlarm.AlarmReport report) {
        NotificationStatus alarmEvent = new NotificationStatus(report.zwaveAlarmType, report.zwaveAlarmStatus, report.zwaveAlarmEvent, report.eventParams,
        										               report.sequenceNumberAvailable  ? report.sequenceNumber : -1);
        
        if(logger.enabled) {
            logger.trace_debug("AlarmReport received: %s. Will send event for property status changed : %s !", report, alarmEvent);
        }
        zwNetAccess.deviceClassObjectPropertyChanged("status", alarmEvent);
    }
    
    private void initializeSupportedEvents() throws IOException {
        // If possible get event types from cache
        byte[] suppEventsBitmask = ccAlarm.getCachedSupportedEvents(type);
        if(suppEventsBitmask == null) {
            suppEventsBitmask = ccAlarm.getSupportedEvents(type).supportedEventsBitmask;
        }
        // Each set bit in the bitmask becomes one event number in the resulting set.
        int[] res = CCAlarm.SupportedAlarmTypesReport.parseBitmask(suppEventsBitmask);
        Set<Integer> res1 = Util.intArrayToSetOfIntegers(res);
        // If the conversion yields null, supportedEvents keeps its previous value.
        if(res1 != null) {
            supportedEvents = Collections.unmodifiableSet(res1);
        }
    }

    public String getUIDPostfix() {
        return this.uidPostfix;
    }

    private void initAttributes() {
        attributes.put("zwave.notification.type", type);
        // From here on, getAttributes hands out a read-only map holding only the notification
        // type.
        attributes = Collections.unmodifiableMap(attributes);
    }

    @Override
    public Map<String, ?> getAttributes() {
        return attributes;
    }
}
