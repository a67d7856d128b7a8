/*
 * Exposes a device's battery level as a Sensor of percentages in the range 0 to 100. init fetches
 * the battery command class, freezes the attributes and registers this object as a message
 * listener. Device reads and incoming reports pass the raw level through calculateBatteryLevel,
 * which maps 0xFF to 0%. doInitialRead or doFakeInitialRead arms a one-shot cache that the next
 * getValue call consumes under a lock. Wake-up, poll and incoming reports publish the level as the
 * "value" property.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCBattery;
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
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@LogSource
@ZWaveImplementedCommandClassVersion(1)
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveCommandClassId(CCBattery.COMMAND_CLASS_BATTERY)
@ZWaveRequiredCommandClasses({CCBattery.COMMAND_CLASS_BATTERY})
public class ZWaveBatteryLevel extends ZWaveMetaDeviceClass implements Sensor<Dimensionless>, MessageListener {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveBatteryLevel.class);

    // Static and shared by all instances: 0% to 100%, with null for both decorators.
    private static final Range<Dimensionless> range = new Range<Dimensionless>((Dimensionless)UnitUtil.createQuantity(0, SI.PERCENT),
                                                                                (Dimensionless)UnitUtil.createQuantity(100, SI.PERCENT),null,null);

    private CCBattery ccBatteryLevel;

    // Result of doInitialRead, served to the first getValue call while isFirstBatteryLevelCall is
    // true.
    private Dimensionless firstBatteryLevel = null;
    private IOException firstException = null;
    // Read outside and inside the lock, so only calls made while a cached read is pending
    // synchronize on sync.
    private boolean isFirstBatteryLevelCall = false;
    private final Object sync = new Object();

    private Map<String, Object> attributes = new HashMap<String, Object>();

    // ///////////////////////////////////////////////////////////////////
    // ////////////////// ZWaveDeviceClassSpi implementation /////////////
    // ///////////////////////////////////////////////////////////////////
    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
        throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);
        if (logger.enabled) {
            logger.trace_debug_new("ZWaveBatteryLevel.java", 70, 10, "Initializing - ZWaveBatteryLevel", new Object[] {});
        }

        ccBatteryLevel = (CCBattery) getCommandClass(CCBattery.COMMAND_CLASS_BATTERY);

        // Must run once, because initAttributes replaces the map with an unmodifiable view and a
        // second put would throw.
        initAttributes();

        // Registered with an empty command id array; messagesReceived itself accepts only command
        // id 3 and logs anything else.
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(), 0x80, new int[] {});
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    // ///////////////////////////////////////////////////////////////////
    // ////////////////// Sensor implementation /////////////////////////
    // ///////////////////////////////////////////////////////////////////
    /**
     * Measurement range. For more info {@link Range}.
     * 
     * @return Range containing the minimum and maximum value of the range, with decorators for a
     *         distance from the boundaries, and for overhead.
     */
    public Range getRange() throws IOException {
        return range;
    }

    @Override
    public Dimensionless getValue() throws IOException {
        // One-shot cache: the first call after an initial read returns or rethrows the cached
        // outcome. The finally block then clears the flag and exception, so the next call reads
        // the device.
        if(isFirstBatteryLevelCall){
            synchronized (this.sync) {
                if(isFirstBatteryLevelCall){
                    try {
                        if(firstException != null){
                            throw firstException;
                        }

                        if (logger.enabled) {
                            logger.trace_debug_new("ZWaveBatteryLevel.java", 105, 9, "ZWaveBatteryLevel", new Object[] {
                                "getValue", "firstBatteryLevel: %d", firstBatteryLevel});
                        }
                        return firstBatteryLevel;
                    } finally {
                        isFirstBatteryLevelCall = false;
                        firstException = null;
                    }
                } 
            }
        } 

        // Raw level from the device, converted to a percentage below.
        int batteryLevel = ccBatteryLevel.get();

        if (logger.enabled) {
            logger.trace_debug_new("ZWaveBatteryLevel.java", 116, 9, "ZWaveBatteryLevel", new Object[] {
                "getBatteryLevel", "batteryLevel: %d", batteryLevel});
        }

        return calculateBatteryLevel(batteryLevel);
    }

    // ///////////////////////////////////////////////////////////////////
    // ////////////////// ZWaveDeviceClassSPI implementation /////////////
    // ///////////////////////////////////////////////////////////////////
    public Class<?> getDeviceClassInterface() {
        return Sensor.class;
    }

    /* NODE_PROC - When wake up we query the battery for the only supported value */
    public void processWakeUp() {
        if(logger.enabled) logger.trace_debug_new("ZWaveBatteryLevel.java", 131, 15, "received wakeup event processing.", new Object[] {});
        // zw plus devices or disabled full poll -> skip processing
        if(zwNetAccess.getDevice().isPlus() || zwNetAccess.isFullPollDisabled()){
            if(logger.enabled) logger.trace_debug_new("ZWaveBatteryLevel.java", 142, 15, "skipped wake up processing for zwave plus device", new Object[] {});
            return;
        }
        try {
            // getValue may return the cached initial value here. The result is already in percent
            // and is passed through calculateBatteryLevel again before publishing.
            int batteryLevel = getValue().intValue();
            
            zwNetAccess.deviceClassObjectPropertyChanged("value", calculateBatteryLevel(batteryLevel));
        } catch (IOException e) {
            if(logger.enabled){
                logger.trace_debug_new("ZWaveBatteryLevel.java", 139, 15, e, "Error geting the current battery level!", new Object[] {});
            }
        }
    }

    public void processNIF() {
    }

    public void doInitialRead() {
        try {
            int batteryLevel = ccBatteryLevel.get();
            firstBatteryLevel = calculateBatteryLevel(batteryLevel);

        } catch (IOException ioe) {
            // The failure is kept so that the first getValue rethrows it instead of querying the
            // device.
            firstException = ioe;
        } finally{
            // Set in finally, so the cache is armed whether the read succeeded or failed.
            isFirstBatteryLevelCall = true;
        }
    }

    public void doFakeInitialRead() {
        // For a sleeping device, the first getValue fails immediately; later calls query the
        // device.
        firstException = new IOException("Fake initial read Exception for sleeping device.");
        isFirstBatteryLevelCall = true;
    }
    /* NODE_PROC - polls the battery level and notifies listeners */
    public void poll() throws Exception {
        // get battery level
        if(logger.enabled) logger.trace_debug_new("ZWaveBatteryLevel.java", 177, 13, "ZWaveBatteryLevel", new Object[] {"poll", "DeviceClass: %s", getDeviceClassInterface()} );
        // An IOException from getValue propagates to the caller of poll.
        int batteryLevel = getValue().intValue();

        // notify listeners for the new value
        zwNetAccess.deviceClassObjectPropertyChanged("value", calculateBatteryLevel(batteryLevel));
    }

    protected void doGetAfterSet(int cmd, int version) throws Exception{
        // battery level cannot be set, nothing to read back
    }

    @Override
    public void dispose() {
        super.dispose();

        this.ccBatteryLevel = null;
    }

    // ///////////////////////////////////////////////////////////////////
    // ////////////////// MessageListener implementation /////////////////
    // ///////////////////////////////////////////////////////////////////
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            if (msg.getCmdClass() == CCBattery.COMMAND_CLASS_BATTERY
                && msg.getCmdId() == 3) {

                if (msg.getParameters() != null) {
                    // The first parameter byte is sign-extended, so 0xFF arrives as -1;
                    // calculateBatteryLevel masks it back to 255 and maps it to 0%.
                    int batteryLevel = msg.getParameters()[0];
                    zwNetAccess.deviceClassObjectPropertyChanged("value", calculateBatteryLevel(batteryLevel));
                } else{
                    // This warning is logged without the logger.enabled check used elsewhere.
                    logger.trace_warning_new("ZWaveBatteryLevel.java", 209, 12, "ZWaveMessage with null parameters received: %s", new Object[] { msg });
                }
            } else{
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveBatteryLevel.java", 212, 12, "Unexpected message with CC: %d, command id: %d, received by listener: %s",
                        new Object[] {Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
                }
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // ///////////////////////// Helper methods //////////////////////////
    // ///////////////////////////////////////////////////////////////////
    private void initAttributes() {
        // Attributes describe the sensor medium and the quantity class name.
        attributes.put("da.sensor.medium", "battery");
        attributes.put("da.quantity", Dimensionless.class.getName());

        attributes = Collections.unmodifiableMap(attributes);
    }

    public Map<String, ?> getAttributes() {
        return attributes;
    }

    private Dimensionless calculateBatteryLevel(int value){
        // a reported level of 0xFF is mapped to 0%
        if(0xFF == (0xFF & value)){
            value = 0;
        }

        return (Dimensionless)UnitUtil.createQuantity(value, SI.PERCENT);
    }
}
