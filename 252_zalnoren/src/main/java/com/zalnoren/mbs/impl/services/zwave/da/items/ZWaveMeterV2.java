/*
 * Exposes a single meter reading (one meter type, one rate type and one group of scales) as a
 * Sensor child device. The owning aggregate builds it and calls initType, which fills the scale
 * map, default scale and attributes that getStatus, calculateValue and messagesReceived depend on.
 * init looks up the meter command class and registers this object as a listener for meter reports.
 * Readings reach callers in two ways: getValue pulls them, while poll, processWakeUp and
 * messagesReceived push them through deviceClassObjectPropertyChanged. doInitialRead or
 * doFakeInitialRead stores a first result or error, and the next getValue hands it out exactly
 * once under fsync0.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMeter;
import com.zalnoren.mbs.services.zwave.commandclasses.Measure;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.MeterScaleId;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ScaleInfo;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@ZWaveCommandClassId(CCMeter.COMMAND_CLASS_METER)
@ZWaveRequiredCommandClasses(CCMeter.COMMAND_CLASS_METER)
@ZWaveCommandClassVersion({2, Integer.MIN_VALUE})
@LogSource
public class ZWaveMeterV2 extends ZWaveMetaDeviceClass implements Sensor, MessageListener {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMeterV2.class);
    
    // Set in init and cleared in dispose, so getStatus works only between those two calls.
    protected CCMeter ccMeter;

    // Each stays -1 until initType runs, and incoming reports are compared against type and
    // rateType.
    int type = -1;
    int version = -1;
    int rateType = -1;

    // One-shot cache of the initial read. firstCurrentCall marks a pending value or exception, and
    // fsync0 makes sure only one getValue caller takes it.
    private Quantity firstCurrentVal;
    private IOException firstCurrentValException;
    private boolean firstCurrentCall = false;
    private final Object fsync0 = new Object();

    // Sorted by MeterScaleId ordering, and defaultScale is its first entry. That entry is the
    // scale that getStatus asks the device for.
    private TreeMap<MeterScaleId, ScaleInfo> scales;
    private Map.Entry<MeterScaleId, ScaleInfo> defaultScale;
    private String uidPostfix;

    // initAttributes replaces this with an unmodifiable view once the entries are filled in.
    private Map<String, Object> attributes = new HashMap<String, Object>();

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
            ZWaveUnsupportedDeviceException {
        super.init(zWaveNetworkAccess);

        if (logger.enabled)
            logger.trace_debug_new("ZWaveMeterV2.java", 74, 12, "Initializing - ZWaveMeterV4", new Object[]{});

        ccMeter = (CCMeter)getCommandClass(CCMeter.COMMAND_CLASS_METER);
        version = zwNetAccess.getCommandClassVersion(CCMeter.COMMAND_CLASS_METER);

        // Subscribes to meter reports with command id 2, which is the same id that
        // messagesReceived filters on.
        msgListenerConfig = new MessageListenerConfiguration(getMessageListenerChannels(),
                50, new int[]{2});
        zwNetAccess.setListener(this, msgListenerConfig);
    }

    // Copies the given scales into a sorted map, so the lowest-ordered key becomes the default
    // scale. The map must not be empty, because initAttributes reads the default entry's value
    // straight away.
    void initType(int type, int rateType, Map<MeterScaleId, ScaleInfo> scales, String uidPostfix){
        this.type = type;
        this.rateType = rateType;

        this.scales = new TreeMap<MeterScaleId, ScaleInfo>();
        this.scales.putAll(scales);
        this.defaultScale = this.scales.firstEntry();
        this.uidPostfix = uidPostfix;
        initAttributes();
    }

    // This sensor reports no value range.
    public Range getRange() throws IOException{
        return null;
    }

    // the first call after the initial read returns its cached result or error
    public Quantity getValue() throws IOException{
        // The outer check skips the lock on the usual path. The inner check makes sure only one
        // thread consumes the cached result.
        if(firstCurrentCall){
            synchronized(fsync0){
                if(firstCurrentCall){
                    try{
                        if(firstCurrentValException != null){
                            throw firstCurrentValException;
                        }
                        return firstCurrentVal;
                    }
                    finally{
                        // Runs after the return and after the throw alike. It clears the cache so
                        // every later call falls through to a live getStatus.
                        firstCurrentCall = false;
                        firstCurrentVal = null;
                        firstCurrentValException = null;
                    }
                }
            }
        }
        // Live query of the device for the default scale and rate type.
        return getStatus();
    }

    public Class<?> getDeviceClassInterface() {
        return Sensor.class;
    }

    @Override
    public void processWakeUp(){
        // Plus devices, and networks with full polling disabled, get no read on wake-up.
        if (zwNetAccess.getDevice().isPlus() || zwNetAccess.isFullPollDisabled()) return;

        if (logger.enabled)
            logger.trace_debug_new("ZWaveMeterV2.java", 143, 18, "wakeup event processing", new Object[]{});

        Quantity val = null;

            if (logger.enabled)
                logger.trace_debug_new("ZWaveMeterV2.java", 146, 18, "wakeup event - get Total meter status.", new Object[] {});
            try{
                if (logger.enabled)
                    logger.trace_debug_new("ZWaveMeterV2.java", 148, 18, "wakeup event - get Current meter status.", new Object[] {});
                val = getStatus();
                // getStatus returns null when the reported scale is not one of this child's
                // scales. Such a reading is not published.
                if(val != null){
                    zwNetAccess.deviceClassObjectPropertyChanged("value", val);
                }
            }
            catch(IOException e){
                if (logger.enabled)
                    logger.trace_debug_new("ZWaveMeterV2.java", 155, 18, e, "Error getting the current value!", new Object[] {});
            }

    }

    @Override
    public void processNIF() {
    }

    @Override
    public void doInitialRead() {
        if (logger.enabled) logger.trace_debug_new("ZWaveMeterV2.java", 168, 5, "START MeterReset initialization", new Object[] {});
        // Cleared first, so a failed read leaves only the exception cached.
        this.firstCurrentVal = null;
        try{
            this.firstCurrentVal = getStatus();
        }
        catch(IOException e){
            if (logger.enabled)
                logger.trace_debug_new("ZWaveMeterV2.java", 174, 5, e, "IOError while getting first current meter state.", new Object[] {});
            this.firstCurrentValException = e;
        }
        finally{
            // Set even when the read failed, so the next getValue rethrows the stored IOException
            // rather than querying again.
            this.firstCurrentCall = true;
        }
        if (logger.enabled) logger.trace_debug_new("ZWaveMeterV2.java", 180, 5, "FINISH MeterReset initialization", new Object[] {});
    }

    @Override
    public void doFakeInitialRead() {
        // The next getValue throws this exception instead of reaching the device. The flag is set
        // after the exception, so a caller who sees the flag also sees the exception.
        firstCurrentValException = new IOException("Fake initial read Exception for sleeping device.");
        firstCurrentCall = true;
    }

    @Override
    public void poll() throws Exception {
        // Plus devices are skipped here, just as they are in processWakeUp.
        if (zwNetAccess.getDevice().isPlus()) return;

        if (logger.enabled) logger.trace_debug_new("ZWaveMeterV2.java", 194, 16, "DeviceClass: %s", new Object[] {getDeviceClassInterface()});
        Quantity value = getStatus();

        if(value != null)
            zwNetAccess.deviceClassObjectPropertyChanged("value", value);
    }

    @Override
    protected void doGetAfterSet(int a_cmdClass, int a_version) throws Exception{
    }


    @Override
    public void dispose() {
        super.dispose();
        ccMeter = null;
    }

    public void messagesReceived(Set<ZWaveMessage> messages, Object context) {
        for (ZWaveMessage msg : messages) {
            // Only meter reports (command id 2) are handled, and all other messages are just
            // logged.
            if(msg.getCmdClass() == CCMeter.COMMAND_CLASS_METER && msg.getCmdId() == 2) {
                Measure msr = Measure.parseMeterReport(msg, 2);
                if (logger.enabled)
                    logger.trace_debug_new("ZWaveMeterV2.java", 227, 15, "meter received type: %d expected zwType: %d, msr: %s",
                            new Object[]{msr != null ? Integer.valueOf(msr.type) : null, type, msr});
                // A report counts only if its type, its scale key and its rate match this child.
                // For example, with type 1, rateType 1 and a scale key (false, 0), a report of
                // type 1, rate 1, non-extended scale 0 is published, while the same report with
                // rate 2 is ignored because a sibling child owns it.
                if (msr != null && msr.type == type && this.scales.containsKey(new MeterScaleId(msr.isExtendedScale, msr.scale))
                        && msr.rate == rateType) {
                    Quantity value = calculateValue(msr);
                    if(value != null){
                        zwNetAccess.deviceClassObjectPropertyChanged("value", value);
                    }
                    else{
                        if (logger.enabled)
                            logger.trace_debug_new("ZWaveMeterV2.java", 236, 15, "Could not parse returned measure %s ", new Object[] {msr});
                    }
                }
            }else {
                if (logger.enabled)
                    logger.trace_debug_new("ZWaveMeterV2.java", 241, 15, "Unexpected message with CC: %d, command id: %d, received by listener: %s",
                            new Object[]{msg.getCmdClass(), msg.getCmdId(), this});
            }
        }
    }

    protected Quantity getStatus() throws IOException{
        // The default scale's id and isScale2 flag select the scale to request, and rateType
        // selects import or export.
        Measure measure = ccMeter.status(defaultScale.getKey().id, defaultScale.getKey().isScale2, rateType);
        return calculateValue(measure);
   }

    private void initAttributes() {
        // Starts from the default scale's own attributes and then adds the meter type and
        // direction.
        this.attributes.putAll(defaultScale.getValue().generateAttributes());
        this.attributes.put("zwave.meter.type", type);
        // A rate type of 1 maps to "consumption" and any other value maps to "production", so rate
        // 2 gives "production".
        this.attributes.put("da.characteristic", rateType == 1 ? "consumption" : "production");
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    private Quantity calculateValue(Measure msr) {
        // Looks up the unit by the report's scale key. It returns null for a scale this child does
        // not hold, so callers must handle null.
        ScaleInfo si = scales.get(new MeterScaleId(msr.isExtendedScale, msr.scale));
        if (si == null)
            return null;

        // Wraps the raw double reading in a Quantity of that scale's unit.
        return UnitUtil.createQuantity(msr.getDoubleValue(), si.unit);

    }

    // Built by the aggregate, for example "Meter(1:Dimensionless:3:import)", and kept unchanged
    // after initType.
    public String getUIDPostfix() {
        return this.uidPostfix;
    }

    @Override
    public Map<String, ?> getAttributes() {
        return this.attributes;
    }

}
