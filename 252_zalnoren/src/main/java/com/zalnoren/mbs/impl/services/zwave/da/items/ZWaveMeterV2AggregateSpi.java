/*
 * Splits one meter endpoint into child Sensor devices, each covering one group of scales for one
 * rate type. getChildInstances takes the supported-scales report (cached first, otherwise queried)
 * and derives the rate types from the command class version. It groups the scales by quantity and,
 * except for dimensionless scales, by characteristic, then builds and initialises one ZWaveMeterV2
 * per group and rate type. Each child is stored with its UID postfix in zwaveDCSpiToUIDPostfix, so
 * repeated calls return the same children. init must run first so that ccMeter is available.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMeter;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateSpiBase;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@ZWaveCommandClassId(CCMeter.COMMAND_CLASS_METER)
@ZWaveRequiredCommandClasses(CCMeter.COMMAND_CLASS_METER)
@ZWaveCommandClassVersion({2, Integer.MIN_VALUE})
@LogSource
public class ZWaveMeterV2AggregateSpi   extends ZWaveAggregateSpiBase {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMeterV2AggregateSpi.class);

    // The arguments are meter type, quantity class simple name, an optional ":"-prefixed suffix
    // and the rate string. For example, meter type 1, Dimensionless, scale id 3 and import give
    // "Meter(1:Dimensionless:3:import)".
    protected static final String UID_POSTFIX_TEMPLATE = "Meter(%d:%s%s:%s)";

    protected CCMeter ccMeter;

    @Override
    public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException,
            ZWaveUnsupportedDeviceException {
        if (logger.enabled)
            logger.trace_debug_new("ZWaveMeterV2AggregateSpi.java", 51, 4, "Initializing - ZWaveMeterV2AggregateSpi", new Object[] {});

        super.init(zWaveNetworkAccess);

        ccMeter = (CCMeter)getCommandClass(CCMeter.COMMAND_CLASS_METER);
    }

    @Override
    public Class<?> getDeviceClassInterface() {
        return Sensor.class;
    }

    @Override
    public void dispose() {
        super.dispose();
        ccMeter = null;
    }

    @Override
    public Set<? extends ZWaveDeviceClassSpi> getChildInstances() {
        if (logger.enabled)
            logger.trace_debug_new("ZWaveMeterV2AggregateSpi.java", 78, 2, "CC Meter Creating child instances", new Object[] {});
        // Once children exist, the same instances are returned rather than built again.
        if (zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0) {
            return zwaveDCSpiToUIDPostfix.keySet();
        }
        CCMeter.MeterSupportedReport supportedScales = ccMeter.getCachedSupportedMeterScales();
        if(supportedScales == null){
            try{
                supportedScales = ccMeter.getSupportedMeterScales();
            }
            catch(IOException e){
                if (logger.enabled)
                    logger.trace_debug_new("ZWaveMeterV2AggregateSpi.java", 87, 2, e, "Error while getting supported scales report!", new Object[] {});
            }

            // Without a report no children can be built. The map is left untouched, so a later
            // call tries again.
            if(supportedScales == null){
                return null;
            }
        }

        // versions 2 and 3 use the cached rate type, other versions the supported rate types
        int[] rateTypes = null;
        int ccVersion = zwNetAccess.getCommandClassVersion(CCMeter.COMMAND_CLASS_METER);
        // For versions 2 and 3, only the cached rate type is used. For other versions, a
        // supportedRateTypes value of 3 expands to rates 1 and 2, which doubles the children, and
        // any other value is used as it is.
        if(ccVersion == 2 || ccVersion == 3){
            rateTypes = new int[]{ccMeter.getCachedRateType()};
        }else {
            if(supportedScales.supportedRateTypes == 3)
                rateTypes = new int[]{1, 2};
            else
                rateTypes = new int[]{supportedScales.supportedRateTypes};
        }

        // Filled only on this first successful pass. Later calls return its keys.
        zwaveDCSpiToUIDPostfix = new HashMap<ZWaveDeviceClassSpi, String>();

        // each scale of a dimensionless quantity gets its own child
        Map<Class<? extends Quantity>, TreeMap<MeterScaleId, ScaleInfo>> quantityToScales = ZWaveMeterTypeUtil.getQuantityToScaleInfosMap(supportedScales);
        // Removed from the map so the per-quantity loop below does not handle these scales a
        // second time.
        TreeMap<MeterScaleId, ScaleInfo> dimensionless = quantityToScales.remove(Dimensionless.class);

        Map<String, TreeMap<MeterScaleId, ScaleInfo>> characteristicToScales = null;
        Map<MeterScaleId, ScaleInfo> info = null;
        String rateTypeString = null;
        for(int rateType : rateTypes){
                // Rate type 1 is labelled "import" and every other value "export", and this label
                // ends the UID postfix.
                rateTypeString = rateType == 1 ? "import" : "export";
                ZWaveMeterV2 childSpi = null;
                String uidPostfix = null;
                if(dimensionless != null){
                    // Each dimensionless scale gets a single-entry map. That scale becomes the
                    // child's default scale and its only accepted report scale. An extended scale
                    // adds "#extended" to the postfix.
                    for(MeterScaleId id : dimensionless.keySet()){
                        info = new HashMap<MeterScaleId, ScaleInfo>();
                        info.put(id, dimensionless.get(id));
                        childSpi = new ZWaveMeterV2();
                        uidPostfix = String.format(UID_POSTFIX_TEMPLATE, supportedScales.meterType, Dimensionless.class.getSimpleName(), ":" + id.id + (id.isScale2 ? "#extended" : ""), rateTypeString);
                        childSpi.initType(supportedScales.meterType, rateType, info, uidPostfix);
                        this.zwaveDCSpiToUIDPostfix.put(childSpi, uidPostfix);
                    }
                }
                for(Class<? extends Quantity> cl : quantityToScales.keySet()){
                    // Scales of one quantity are split by characteristic, and each characteristic
                    // gets a child that holds all of its scales. A null characteristic adds no
                    // suffix, which gives a postfix such as "Meter(1:<quantity>:import)".
                    characteristicToScales = ZWaveMeterTypeUtil.getCharacteristicToScaleInfosMap(quantityToScales.get(cl));
                    for(String s : characteristicToScales.keySet()){
                        childSpi = new ZWaveMeterV2();
                        uidPostfix = String.format(UID_POSTFIX_TEMPLATE, supportedScales.meterType, cl.getSimpleName(), s != null ? (":" + s) : "",rateTypeString);
                        childSpi.initType(supportedScales.meterType, rateType, characteristicToScales.get(s), uidPostfix);
                if (logger.enabled)
                    logger.trace_debug_new("ZWaveMeterV2AggregateSpi.java", 151, 2, "adding ChildDeviceSpi: Meter(%d)", new Object[] {supportedScales.meterType});
                        this.zwaveDCSpiToUIDPostfix.put(childSpi, uidPostfix);
                    }
                }
        }
        // Returns null rather than an empty set when no child was created.
        return this.zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0 ? this.zwaveDCSpiToUIDPostfix.keySet() : null;
    }

}
