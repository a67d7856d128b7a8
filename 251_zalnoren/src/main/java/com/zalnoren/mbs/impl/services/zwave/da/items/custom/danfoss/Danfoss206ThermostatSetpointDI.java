/*
 * Exposes a thermostat heating setpoint (setpoint type 1) as a temperature Setpoint item, reading
 * and writing it through the thermostat setpoint command class. init fixes the type, fetches the
 * command class, builds the attributes and UID postfix, and registers for setpoint reports.
 * doInitialRead or doFakeInitialRead stores one outcome that the first getValue hands back, and
 * later getValue calls query the device. New values reach listeners as "value" property changes
 * from incoming reports, from the read after a set and from wake-ups of Plus devices.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Setpoint;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetPoint;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveTypeClassifiable;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveManufacturerId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveProductTypeId;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ScaleInfo;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveThermostatSetpointTypeUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@LogSource
@ZWaveManufacturerId(2)
@ZWaveProductTypeId(0x8005)
@ZWaveProductId(0x0001)
public class Danfoss206ThermostatSetpointDI extends ZWaveMetaDeviceClass implements Setpoint<Temperature>,
        ZWaveTypeClassifiable, MessageListener {
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Danfoss206ThermostatSetpointDI.class);

    /**
     * Setpoint type used for every read, write, attribute and UID postfix; it is assigned in init,
     * so it is 0 until then.
     */
    private int type;
    /**
     * Result of the initial read, handed out once by the first getValue and then cleared.
     */
    private Temperature firstValue;
    /**
     * True while the next getValue should answer from the initial read instead of the device; both
     * initial-read methods set it, and the first getValue clears it.
     */
    private boolean isFirstGet = true;
    /**
     * Failure from the initial read, rethrown once by the first getValue.
     */
    private IOException firstException = null;
    
    private CCThermostatSetPoint ccThermostatSetpoint;
    
    /**
     * Lock that lets only one caller consume the initial-read outcome in getValue.
     */
    private final Object fsync = new Object();
    
    /**
     * Formatted with the setpoint type, so type 1 gives "ThermostatSetpointMLC(1)".
     */
    private static final String UID_POSTFIX_TEMPLATE = "ThermostatSetpointMLC(%d)";
    private String uidPostfix;
    /**
     * Filled by initAttributes and then replaced with an unmodifiable view.
     */
    private Map<String, Object> attributes = new HashMap<>();
    
    public Danfoss206ThermostatSetpointDI() {
        super();
    }
    
    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
            throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
        // Must run first because zwNetAccess, getCommandClass and the listener channels used below
        // come from the base class.
        super.init(zWaveNetworkAccess);
        
        if (logger.enabled)
            logger.trace_debug_new("Danfoss206ThermostatSetpointDI.java", 77, 12,
                    "Initializing - Danfoss206ThermostatSetpointDI", new Object[0]);
        
        // setpoint type 1 (heating)
        type = 1;
        
        // command class 67: thermostat setpoint
        ccThermostatSetpoint = (CCThermostatSetPoint)getCommandClass(67);
        // Both helpers read type, so they must run after it is assigned.
        initAttributes();
        initUIDPostfix();
        // listen for thermostat setpoint reports (command 3)
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                67,
                new int[] {3});
        // From here on, setpoint reports for this device arrive in messagesReceived.
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    @Override
    public void doInitialRead() {
        // Reads the device now and keeps either the temperature or the IOException for the first
        // getValue call.
        try {
            firstValue = getSetpoint();
        } catch (IOException ioe) {
            firstException = ioe;
        } finally {
            // Re-arms the one-shot whether the read succeeded or failed, so the stored outcome is
            // used either way.
            isFirstGet = true;
        }
    }

    /**
     * Records a fake failure for the first read instead of querying the device.
     */
    @Override
    public void doFakeInitialRead() {
        // With this stored, the first getValue throws this exception, and only later calls query
        // the device.
        firstException = new IOException("Fake initial read Exception for sleeping device.");
        isFirstGet = true;
    }

    @Override
    public void poll() throws Exception {
        // Nothing to poll. The set point is read immediately after each set value
        // command, see doGetAfterSet(int, int).
    }
    
    /**
     * Refreshes the published value on wake-up, but only for Plus devices and only when full
     * polling is not disabled; a read failure is logged and not passed on.
     */
    public void processWakeUp() {
        if (zwNetAccess.getDevice().isPlus()) {
            if (!zwNetAccess.isFullPollDisabled()) {
                try {
                    Temperature val = getSetpoint();
                    if (logger.enabled) logger.trace_debug_new("Danfoss206ThermostatSetpointDI.java", 165, 18,
                            "temperature: %f", new Object[] {val});
                    zwNetAccess.deviceClassObjectPropertyChanged("value", val);
                } catch (IOException e) {
                    if (logger.enabled) logger.trace_debug_new("Danfoss206ThermostatSetpointDI.java", 169, 18, e,
                            "Error while getting the setpoint temperature!", new Object[0]);
                }
            }
        }
    }

    /**
     * Reads the setpoint of the configured type and publishes it only when the report carries that
     * same type, so a report for another type is dropped; cmd and version are not used.
     */
    protected void doGetAfterSet(int cmd, int version) throws Exception {
        CCThermostatSetPoint.SetPoint report = ccThermostatSetpoint.getSetPoint(type);
        if (type == report.setPointType) {
            Temperature resVal = ZWaveThermostatSetpointTypeUtil.calculateValue(report);
            zwNetAccess.deviceClassObjectPropertyChanged("value", resVal);
        }
    }

    @Override
    public void processNIF() {
        // Nothing to do.
    }

    @Override
    public void dispose() {
        super.dispose();
        // Drops the command class obtained in init; getValue and setValue both depend on it.
        ccThermostatSetpoint = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        // No type string is given for this item; callers get null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        // Each message is handled on its own; only setpoint reports (class 67, command 3) are
        // decoded, and anything else is only logged.
        for (ZWaveMessage msg : messages) {
            if ((msg.getCmdClass() == 67)
                    && (msg.getCmdId() == 3)) {
                if (logger.enabled) logger.trace_debug_new("Danfoss206ThermostatSetpointDI.java", 225, 15,
                        "Message: %s", new Object[] {msg});

                byte[] frames = msg.getParameters();
                // Unlike doGetAfterSet, the setpoint type in the report is not compared with type
                // before the value is published.
                CCThermostatSetPoint.SetPoint report = new CCThermostatSetPoint.SetPoint(frames);
                
                Temperature val = ZWaveThermostatSetpointTypeUtil.calculateValue(report);
                zwNetAccess.deviceClassObjectPropertyChanged("value", val);
            } else {
                if (logger.enabled) logger.trace_debug_new("Danfoss206ThermostatSetpointDI.java", 232, 15,
                        "Unexpected message with CC: %d, command id: %d, received by listener: %s",
                        new Object[] {Integer.valueOf(msg.getCmdClass()), Integer.valueOf(msg.getCmdId()), this});
            }
        }
    }

    @Override
    public Temperature getValue() throws IOException {
        // Double-checked: the unlocked test keeps later calls off the lock, and the second test
        // inside lets only the first of several concurrent callers take the stored outcome.
        if (isFirstGet) {
            synchronized(fsync) {
                if (isFirstGet) {
                    try {
                        // check whether any exception has been
                        // previously occurred during the first
                        // attempt for getting a value.
                        if (firstException != null) {
                            throw firstException;
                        }
                        
                        if (logger.enabled) logger.trace_debug_new("Danfoss206ThermostatSetpointDI.java", 108, 11,
                                "firstVal: %f", new Object[] {firstValue});
                        
                        return firstValue;
                    } finally {
                        // Runs after the return value or exception is taken, so the stored outcome
                        // is given out once and the next call reads the device.
                        isFirstGet = false;
                        firstException = null;
                        firstValue = null;
                    }
                }
            }
        }
        
        // Normal path once the one-shot outcome is used: a live read through the command class.
        Temperature value = getSetpoint();
        if (logger.enabled) logger.trace_debug_new("Danfoss206ThermostatSetpointDI.java", 120, 11,
                "currVal: %s ", new Object[] {value});
        return value;
    }
    
    /**
     * Requests the setpoint of the configured type and converts the report to a Temperature; an
     * IOException from the request reaches the caller.
     */
    private Temperature getSetpoint() throws IOException {
        CCThermostatSetPoint.SetPoint sp = ccThermostatSetpoint.getSetPoint(type);
        return ZWaveThermostatSetpointTypeUtil.calculateValue(sp);
    }

    @Override
    public void setValue(Temperature level) throws IOException {
        if (logger.enabled) logger.trace_debug_new("Danfoss206ThermostatSetpointDI.java", 127, 19,
                "targetTemp: %s", new Object[] {level});
        
        // It is recommended to set the number of decimals in such a way that
        // will not lead to loss of a precision.
        Temperature celsius = level.to(SI.DEGREE_CELSIUS);
        double targetValue = celsius.doubleValue();
        int val = (int)targetValue;
        // Picks as many decimals as the integer part leaves room for. For 21.5 °C, val is 21, so
        // the multiplier is 100 and precision 2, giving 2150; for 150.0 °C, the multiplier is 10
        // and precision 1, giving 1500. The cast below drops any remaining fraction toward zero.
        int multiplier = val < 100 ? 100 : val < 10000 ? 10 : 1;
        int precision = val < 100 ? 2 : val < 10000 ? 1 : 0;
        
        val = (int)(targetValue * multiplier);
        
        ccThermostatSetpoint.setSetPoint(type,
                precision,
                // currently only DEGREE_CELSIUS is supported unit
                /*SCALE_CELSIUS*/0,
                2, // size in bytes
                val // the new set point value of the device
            );
        getAfterSet();
    }

    /**
     * Always null, so callers must cope without a range for this item.
     */
    @Override
    public Range<Temperature> getRange() throws IOException {
        // no way to get a range
        // of supported values by the device
        // of the specified scale and type
        // for the cc
        
        return null;
    }

    @Override
    public Class<?> getDeviceClassInterface() {
        return Setpoint.class;
    }
    
    private void initAttributes() {
        attributes.put("da.quantity", Temperature.class.getName());
        // units
        ScaleInfo si = ZWaveThermostatSetpointTypeUtil.typeToScaleInfos.get(type).get(0);
        attributes.putAll(si.generateAttributes());
        attributes.put("zwave.thermostat.setpoint.type", type);
        // After this the map cannot change, so a second call would fail on its first put with
        // UnsupportedOperationException; getAttributes hands out this view.
        attributes = Collections.unmodifiableMap(attributes);
    }
    
    private void initUIDPostfix() {
        uidPostfix = String.format(UID_POSTFIX_TEMPLATE, type);
    }
    
    @Override
    public Map<String, ?> getAttributes() {
        return attributes;
    }
    
    @Override
    public String getUIDPostfix() {
        return uidPostfix;
    }

}
