/*
 * Presents a multilevel sensor as a Sensor whose value is a Quantity with a unit. init takes the
 * sensor type and scale from the command class cache, picks the matching scale table, builds the
 * attribute map and UID postfix from the default scale, and registers for report messages. Values
 * come from three paths. getValue reads the device, or returns a pending initial-read result once.
 * poll and processWakeUp read and publish for non-Plus devices. messagesReceived publishes
 * unsolicited reports of the expected type. Every path converts a Measure through calculateValue,
 * using the scale each report carries.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultilevelSensor;
import com.zalnoren.mbs.services.zwave.commandclasses.Measure;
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
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ScaleInfo;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveSensorTypesUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of ZWave Multilevel Sensor device class
 */
@ZWaveCommandClassId(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL)
@ZWaveRequiredCommandClasses(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL)
@ZWaveCommandClassVersion({1, 2, 3, 4})
@LogSource
public class ZWaveSensor extends ZWaveMetaDeviceClass
                         implements Sensor, MessageListener, ZWaveTypeClassifiable {

    private static final ManagedLoggerV2 logger =
            new ManagedLoggerV2(ZWaveSensor.class);
    /** The format for UIDs */
    private static final String UID_POSTFIX_TEMPLATE = "Sensor(%d:%s%s)";

    /**
    * <p>The reported/set multilevel sensor type. Value of -1 means it is not set</p>
    */
    private int zwType = -1;
    // Initial-read state: doInitialRead or doFakeInitialRead fills firstMeasure or firstException
    // and sets isGetValueFirstCall, and the next getValue returns or rethrows that result under
    // firstSync and clears all three.
    private Quantity firstMeasure = null;
    private IOException firstException = null;
    private boolean isGetValueFirstCall = false;
    private final Object firstSync = new Object();
    private CCMultilevelSensor ccMultiLevelSensor;
    // Scales known for zwType, keyed by the scale number a report carries; defaultScale is the
    // entry for cachedScale and drives the attributes and the UID postfix.
    private Map<Integer, ScaleInfo> scaleInfos;
    private ScaleInfo defaultScale;
    /**
     * The cached scale of the sensor, used to select the default scale. Value of -1 means it is not set.
     */
    private int cachedScale;
    // Filled once in initAttributes and then replaced by an unmodifiable view, so callers of
    // getAttributes cannot change it.
    private Map<String, Object> attributes = new HashMap<String, Object>();
    private String uidPostfix;

    /**
     * {@inheritDoc }
     */
    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
                ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);
        if(logger.enabled) logger.trace_debug("Initializing - ZWaveSensor");

        ccMultiLevelSensor =
                (CCMultilevelSensor) getCommandClass(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL);
        
        zwType = ccMultiLevelSensor.getCachedType();
        cachedScale = ccMultiLevelSensor.getCachedScale();
        if(logger.enabled) logger.trace_debug("Cached type is: %d", zwType);
        
        // Both cache entries are needed, because the type selects the scale table and the scale
        // selects defaultScale; an empty cache fails init instead of querying the device.
        if (zwType == -1 || cachedScale == -1) {
            throw createZWaveInsufficientInformationException(null, 
                    "The MultilevelSensor V1 to V4 Cache is empty.");
        }

        // These lookups must run before initAttributes and initUIDPostfix, which both read
        // defaultScale.
        scaleInfos = ZWaveSensorTypesUtil.typeToScaleInfos.get(zwType);
        defaultScale = scaleInfos.get(cachedScale);

        initAttributes();
        initUIDPostfix();

        // The listener is registered last, only after the checks succeed; it filters command id
        // 0x05, the only command messagesReceived handles.
        msgListenerConfig =
                new MessageListenerConfiguration(getMessageListenerChannels(),
                0x31,
                new int[]{0x05});
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    /**
     * {@inheritDoc }
     *
     * The first call after the initial read returns the value (or error) of that read;
     * later calls read the sensor status from the device.
     */
    @Override
    public Quantity getValue() throws IOException {
        if(logger.enabled) logger.trace_debug("get-VALUE of zwType: %d, isGetValueFirstCall: %b", 
                new Object[]{new Integer(zwType), new Boolean(isGetValueFirstCall)});
        
        // The unlocked test skips the lock when nothing is pending, and the locked test lets only
        // one caller consume the stored result.
        if(isGetValueFirstCall) {
            synchronized (firstSync) {
                if(isGetValueFirstCall) {
                    try {
                        if(firstException != null) {
                            throw firstException;
                        }

                        return firstMeasure;
                    } finally {
                        // Cleared in finally so a stored exception is thrown once; the next call
                        // reads the device.
                        firstException = null;
                        isGetValueFirstCall = false;
                        firstMeasure = null;
                    }
                }
            }
        }

        // A live read whose scale is missing from scaleInfos yields null here and becomes an
        // IOException.
        Quantity res = calculateValue(ccMultiLevelSensor.status());

        if (res == null) {
            throw new IOException("The device reported an unsupported scale!");
        }

        if(logger.enabled) logger.trace_debug("returned value: %s, zwType: %d, isGetValueFirstCall: %b", 
                new Object[]{res, new Integer(zwType), new Boolean(isGetValueFirstCall)});
        return res;
    }

    private Quantity calculateValue(Measure msr) {
        // The unit comes from the reported scale, not from defaultScale, so a report in another
        // known scale of the same type keeps its own unit.
        ScaleInfo si = scaleInfos.get(msr.scale);
        if (si == null) {
            return null;
        }
        return UnitUtil.createQuantity(msr.getDoubleValue(), si.unit);
    }

    /**
     * {@inheritDoc }
     */
    public Range getRange() throws IOException {
        return null;
    }

    /**
     * {@inheritDoc }
     */
    public Class<?> getDeviceClassInterface() {
        return Sensor.class;
    }

    /**
     * {@inheritDoc }
     */
    public void processWakeUp() {
        if(logger.enabled) logger.trace_debug("received wakeup event processing.");
        // Skipped for Z-Wave Plus devices and when full polling is disabled; read errors are only
        // logged, so wake-up handling continues.
        if (!zwNetAccess.getDevice().isPlus() && !zwNetAccess.isFullPollDisabled()) {
            Measure msr;
            try {
                msr = ccMultiLevelSensor.status();
                if(msr != null) {
                    if(logger.enabled) logger.trace_debug("Sending HDM value event after WakeUp received!");
                    zwNetAccess.deviceClassObjectPropertyChanged("value", calculateValue(msr));
                }
            } catch (IOException e) {
                if(logger.enabled) logger.trace_debug(e, "Error getting the Multilevel Sensor status!");
            }
        }
    }

    public void processNIF() {
    }

    /**
     * {@inheritDoc }
     */
    public void doInitialRead() {
        Measure msr;
        try {
            if(logger.enabled) logger.trace_debug("Will read multilevel sensor");
            // Stores the converted value, which is null when the scale is unknown, or the
            // IOException; finally marks the result pending in both cases.
            msr = ccMultiLevelSensor.status();
            firstMeasure = calculateValue(msr);

        } catch (IOException ioe) {
            firstException = ioe;
        } finally {
            isGetValueFirstCall = true;
        }
    }

    public void doFakeInitialRead() {
        // Records an exception instead of reading, so the first getValue fails without contacting
        // the device.
        firstException = new IOException("Fake initial read Exception for sleeping device.");
        isGetValueFirstCall = true;
    }

    /**
     * Reads the sensor value and fires the notification for devices that are not Z-Wave Plus.
     */
    public void poll() throws Exception {
        // Unlike getValue, this path reads the device directly and does not consume a pending
        // initial-read result.
        if(!zwNetAccess.getDevice().isPlus()) {
            if(logger.enabled) logger.trace_debug("polling for DeviceClass: %s", getDeviceClassInterface());
            Quantity value = calculateValue(ccMultiLevelSensor.status());
            zwNetAccess.deviceClassObjectPropertyChanged("value", value);
        }
    }

    /**
     * {@inheritDoc }
     */
    protected void doGetAfterSet(int cmd, int version) throws Exception {
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void dispose() {
        super.dispose();
        ccMultiLevelSensor = null;
    }

    public String getType() {
        return null;
    }

    /**
     * {@inheritDoc }
     */
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            if(msg.getCmdClass() == CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL && msg.getCmdId() == 0x05){
                if(msg.getParameters() != null){
                    // The parser's result may be null; the checks below handle that case.
                    Measure msr = Measure.parseMultilevelSensorReport(msg);

                    // init fails when the cached type is -1, so after a successful init this
                    // branch is the one taken.
                    if(zwType != -1){
                        if(logger.enabled) logger.trace_debug("received type: %d expected zwType: %d", 
                                new Object[]{msr != null ? new Integer(msr.type) : null, new Integer(zwType)});
                        if(logger.enabled) logger.trace_debug("msr: %s", msr);
                        // Reports of any sensor type other than the one fixed at init are ignored.
                        if(msr != null && msr.type == zwType) {
                            Quantity val = calculateValue(msr);
                            if (val != null) {
                                zwNetAccess.deviceClassObjectPropertyChanged(
                                        "value", val);
                            } else {
                                if(logger.enabled) logger.trace_debug("The device reported an unsupported scale!");
                            }
                        }
                    } else {
                        try {
                            getType();
                        } catch (Exception e) {
                            if(logger.enabled) logger.trace_debug(e, "unable to get type");
                        }
                    }
                } else {
                    logger.trace_warning("ZWaveMessage with null parameters received: %s", msg);
                }
            } else {
                if(logger.enabled) logger.trace_debug("Unexpected message with CC: %d, command id: %d, received by listener: %s",
                        new Object[]{new Integer(msg.getCmdClass()), new Integer(msg.getCmdId()), this});
            }
        }
    }

    protected void initAttributes() {
        // Scale attributes go in first and the type entry after them, so the type key overrides a
        // scale attribute of the same name.
        attributes.putAll(defaultScale.generateAttributes());
        attributes.put("zwave.sensor.multilevel.type", new Integer(zwType));
        // From here on the map cannot be modified.
        attributes = Collections.unmodifiableMap(attributes);
    }

    private void initUIDPostfix() {
        Class<? extends Quantity> q = defaultScale.quantity;
        // Example: zwType 5 with a Dimensionless scale and cachedScale 2 gives
        // "Sensor(5:Dimensionless:2)"; for other quantities the suffix is ":" plus
        // daCharacteristic, or nothing when that is null.
        uidPostfix = String.format(UID_POSTFIX_TEMPLATE, new Object[]{
            new Integer(zwType),
            q.getSimpleName(),
            q.equals(Dimensionless.class) ? (":"+cachedScale) :(defaultScale.daCharacteristic != null ? (":"+defaultScale.daCharacteristic) : "")
        });
    }

    public Map<String, ?> getAttributes() {
        return attributes;
    }

    public String getUIDPostfix() {
        return uidPostfix;
    }

}
