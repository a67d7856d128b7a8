/*
 * Exposes a version 1 meter as a read-only sensor whose value is a Quantity built from a meter
 * reading and the unit of its reported scale. init must run first: it takes the meter type and
 * scale from the command class cache, picks the matching scale info, builds the attributes and UID
 * postfix, and registers for meter reports. New values reach the network access through
 * deviceClassObjectPropertyChanged from polling, wake-up handling and incoming reports. getValue
 * normally reads the meter live, but the first call after doInitialRead or doFakeInitialRead
 * returns or throws the stored initial result once.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMeter;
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
import com.zalnoren.mbs.services.zwave.da.items.type.utils.MeterScaleId;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ScaleInfo;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveMeterTypeUtil;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Meter version 1 device class implementation.
 */
@ZWaveCommandClassId(CCMeter.COMMAND_CLASS_METER)
@ZWaveRequiredCommandClasses(CCMeter.COMMAND_CLASS_METER)
@ZWaveCommandClassVersion(1)
@LogSource
public class ZWaveMeterV1 extends ZWaveMetaDeviceClass
                        implements Sensor, MessageListener, ZWaveTypeClassifiable {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMeterV1.class);

    /** This constant is used to create the UID postfix of the meter sensor */
    protected static final String UID_POSTFIX_TEMPLATE = "Meter(%d:%s%s)";

    /**
     * Stays -1 until init copies the cached meter type; init rejects -1 as an empty cache, and
     * incoming reports are only accepted when their type equals this value.
     */
    private int zwType = -1;
    private CCMeter ccMeter;
    
    /**
     * Result of doInitialRead, handed out by the first getValue call and then cleared.
     */
    private Quantity firstTotalValue;
    private IOException firstTotalValException;
    private boolean firstTotalCall = false;
    /**
     * Being static, this lock is shared by every ZWaveMeterV1 instance, not just this one.
     */
    private static final Object firstTotalSync = new Object();
    private ScaleInfo scale;
    /**
     * Scale id taken from the cache; it picks the default scale info and appears in the UID
     * postfix when the quantity is Dimensionless.
     */
    private int cachedScale;
    /**
     * Every scale info for zwType; calculateValue looks up each reading's own scale here, so a
     * reading in a scale other than the cached one still gets its matching unit.
     */
    private Map<MeterScaleId, ScaleInfo> allScales;
    private Map<String, Object> attributes = new HashMap<String,Object>();
    private String uidPostfix = null;

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess)
                                throws ZWaveInsufficientInformationException,
                                ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);
        if (logger.enabled) {
            logger.trace_debug("Initializing - ZWaveMeterV1");
        }

        ccMeter = (CCMeter) getCommandClass(CCMeter.COMMAND_CLASS_METER);

        // For meter v1 the type must be part of the UID of the device
        // Read from cache so we dont have to make blocking call
        // If the cache is empty this will cause exception

        zwType = ccMeter.getCachedType(); 
        cachedScale = ccMeter.getCachedScale();
        // Both values are needed to pick the scale info, so a missing one aborts init before any
        // listener is registered.
        if (zwType == -1 || cachedScale == -1) {
            throw createZWaveInsufficientInformationException(
                    new IOException(), "The meter type cache is empty!");
        }
        // The default scale is the non-extended entry for the cached scale id.
        scale = ZWaveMeterTypeUtil.typeToScaleInfos.get(zwType).get(
                new MeterScaleId(false, cachedScale));
        allScales = ZWaveMeterTypeUtil.typeToScaleInfos.get(zwType);
        
        initAttributes();
        initUIDPostfix();
        // Subscribes to meter command id 2 messages; messagesReceived filters on the same pair
        // before parsing.
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                50, new int[] {2});
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    private void initAttributes() {
        attributes.putAll(scale.generateAttributes());
        attributes.put("zwave.meter.type", zwType);
        // Wrapped only after filling, so getAttributes hands out a read-only view.
        attributes = Collections.unmodifiableMap(attributes);
    }

    private void initUIDPostfix() {
        Class<? extends Quantity> q = scale.quantity;
        // For zwType 1 and a quantity class named Q, the postfix is "Meter(1:Q:c)" where c is the
        // daCharacteristic, or "Meter(1:Q)" when it is null; a Dimensionless quantity with
        // cachedScale 3 always gives "Meter(1:Dimensionless:3)".
        uidPostfix = String.format(UID_POSTFIX_TEMPLATE, zwType, q.getSimpleName(),
                q.equals(Dimensionless.class) ? ":" + cachedScale
                        : (scale.daCharacteristic != null ? ":" + scale.daCharacteristic : ""));
    }
    
    @Override
    public Range getRange() throws IOException {
        return null;
    }

    @Override
    public Quantity getValue() throws IOException {
        // The first call returns the result of the initial read
        if (firstTotalCall) {
            // The flag is read again under the lock so only one concurrent caller consumes the
            // stored result; the others fall through to a live read.
            synchronized (firstTotalSync) {
                if (!firstTotalCall) {
                    // already consumed, read the current value below
                } else {
                    try {
                        if (firstTotalValException != null) { throw firstTotalValException; }
                        return firstTotalValue;
                    } finally {
                        // Runs on both the return and the throw, so the stored value or exception
                        // is delivered at most once.
                        firstTotalCall = false;
                        firstTotalValue = null;
                        firstTotalValException = null;
                    }
                }
            }
        }

        if (logger.enabled) {
            logger.trace_debug("in");
        }
        Measure msr = ccMeter.status();
        if (logger.enabled) {
            logger.trace_debug("out");
        }

        // Returns null when the reported scale has no entry in allScales.
        return calculateValue(msr);
    }


    @Override
    public Class<?> getDeviceClassInterface() {
        return Sensor.class;
    }

    @Override
    public void processWakeUp() {
        // Wake-up reads happen only for non-plus devices and only when full polling is not
        // disabled.
        if (!zwNetAccess.getDevice().isPlus() && !zwNetAccess.isFullPollDisabled()) {
            if (logger.enabled) {
                logger.trace_debug("wakeup event processing");
            }

            // Get meter status on wakeup, only for non plus devices
            if (logger.enabled) {
                logger.trace_debug("wakeup event - get Total meter status.");
            }

            try {
                Measure msr = ccMeter.status();
                // A read failure is logged and dropped; no value change is reported.
                propertyValueChanged(msr);
            } catch (IOException e) {
                if (logger.enabled) {
                    logger.trace_debug(e, "Error getting the total value!");
                }
            }
        }
    }

    @Override
    public void processNIF() {
    }

    @Override
    public void doInitialRead() {
        if (logger.enabled) {
            logger.trace_debug("START Meter initialization");
        }

        // Cleared first so a result from an earlier initial read cannot be returned again.
        firstTotalValue = null;
        firstTotalValException = null;

        // A failure is kept and thrown by the first getValue() call
        try {
            Measure totalMsr = ccMeter.status();
            firstTotalValue = calculateValue(totalMsr);
        } catch (IOException e) {
            if (logger.enabled) {
                logger.trace_debug(e, "IOError while getting first total meter state.");
            }
            firstTotalValException = e;
        } finally {
            // The flag is set even when the read failed, so the first getValue then throws the
            // kept exception.
            firstTotalCall = true;
        }
    }

    @Override
    public void doFakeInitialRead() {
        // For a sleeping device the first getValue throws this exception instead of reading the
        // meter.
        firstTotalValException = new IOException("Fake initial read Exception for sleeping device.");
        firstTotalCall = true;
    }

    @Override
    public void poll() throws Exception {
        // On plus devices poll does nothing.
        if (!zwNetAccess.getDevice().isPlus()) {
            // Only non-plus devices are polled
            Measure msr = ccMeter.status();
            propertyValueChanged(msr);
        }
    }


    @Override
    protected void doGetAfterSet(int cmd, int version) throws Exception {
    }

    @Override
    public void dispose() {
        super.dispose();
        ccMeter = null;
    }


    @Override
    public String getType() {
        return null;
    }


    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        // traverse the messages set and process it
        for (ZWaveMessage msg : messages) {

            // filter out the required messages
            if (msg.getCmdClass() == CCMeter.COMMAND_CLASS_METER &&
                msg.getCmdId() == 2) {

                // Skip messages without parameters
                if (msg.getParameters() != null) {

                    // Parsed as a version 1 report; a null result is skipped.
                    Measure msr = Measure.parseMeterReport(msg, 1);

                    if (logger.enabled && msr != null) {
                        logger.trace_debug("meter received" +
                                " type: " + msr.type +
                                " expected zwType: " + zwType +
                                " msr: " + msr);
                    }

                    // Reports for another meter type are dropped because this instance only
                    // represents zwType.
                    if (msr != null &&
                        msr.type == zwType) {
                        propertyValueChanged(msr);
                    }
                } else {
                    // Logged without checking logger.enabled.
                    logger.trace_warning("ZWaveMessage with null parameters received: " + msg);
                }
            } else {
                if (logger.enabled) {
                    logger.trace_debug("Unexpected message with CC: " + msg.getCmdClass() + ", " +
                                            "command id: " + msg.getCmdId() + ", received by " +
                                            "listener: " + this);
                }
            }
        }
    }

    private Quantity calculateValue(Measure msr){
        // The lookup key is the reading's extended flag plus its scale id.
        ScaleInfo si = allScales.get(new MeterScaleId(msr.isExtendedScale, msr.scale));
        if (si == null) {
            return null;
        }
        return UnitUtil.createQuantity(msr.getDoubleValue(), si.unit);
    }

    private void propertyValueChanged(Measure msr){
        Quantity totalVal = calculateValue(msr);
        // A null quantity means an unknown scale, and no change event is sent for it.
        if (totalVal != null) {
            zwNetAccess.deviceClassObjectPropertyChanged(
                "value", totalVal);
        }
    }

    @Override
    public Map<String, ?> getAttributes() {
        return attributes;
    }

    public String getUIDPostfix(){
        return uidPostfix;
    }

}
