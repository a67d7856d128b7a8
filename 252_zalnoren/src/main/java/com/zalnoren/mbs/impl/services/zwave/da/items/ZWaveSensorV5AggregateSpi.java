/*
 * Exposes a multilevel sensor device as a set of child sensor objects, one for each measurable
 * quantity, characteristic or dimensionless scale that it supports. init fetches the Multilevel
 * Sensor command class, and getChildInstances depends on it. getChildInstances reads the supported
 * sensor types from the cache, or from the device when none are cached. For each type it groups
 * the cached supported scales by quantity class and creates one initialised ZWaveSensorV5 per
 * group. Each child is stored in the inherited child-to-UID-postfix map, which later calls return
 * without rebuilding.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultilevelSensor;
import com.zalnoren.mbs.services.zwave.commandclasses.Measure;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateSpiBase;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ScaleInfo;
import com.zalnoren.mbs.services.zwave.da.items.type.utils.ZWaveSensorTypesUtil;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * ZWaveDeviceClassSpi representation of Multi-Level Sensor CC version 5.
 */
@ZWaveCommandClassId(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL)
@ZWaveRequiredCommandClasses(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL)
@ZWaveCommandClassVersion(value={5,-2147483648})
@ZWaveImplementedCommandClassVersion(value=11)
@LogSource
public class ZWaveSensorV5AggregateSpi extends ZWaveAggregateSpiBase {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveSensorV5AggregateSpi.class);
	// Format for a child's UID postfix: sensor type, quantity class simple name, then an optional
	// suffix that starts with ":" for a scale or characteristic; e.g. type 5 with dimensionless
	// scale 2 gives "Sensor(5:Dimensionless:2)".
	private static final String UID_POSTFIX_TEMPLATE = "Sensor(%d:%s%s)";
	
	// Set by init and cleared by dispose; getChildInstances reads it, so it relies on init having
	// run.
	private CCMultilevelSensor ccMultiLevelSensor;
	
	@Override
	public void init(ZWaveNetworkAccess zwNetAccess) throws ZWaveInsufficientInformationException,
			ZWaveUnsupportedDeviceException {
		super.init(zwNetAccess);
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveSensorV5AggregateSpi.java", 56, 4, "Initializing - ZWaveSensorV5AggregateSpi", new Object[0]);
		}
		ccMultiLevelSensor = ((CCMultilevelSensor)getCommandClass(CCMultilevelSensor.COMMAND_CLASS_SENSOR_MULTILEVEL));
	}
	
	@Override
	public void dispose() {
		super.dispose();
		ccMultiLevelSensor = null;
	}
	
	public Set<? extends ZWaveDeviceClassSpi> getChildInstances() {
		// Children are built only once and then served from the map; a call that returns null
		// leaves the map unset or empty, so the next call tries again.
		if (zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0) {	
			return zwaveDCSpiToUIDPostfix.keySet();
		}
		byte[] supportedTypesMask = ccMultiLevelSensor.getCachedSupportedSensorTypes();
		// No cached mask means the device is queried; a failed query is logged and turns into a
		// null result instead of an exception.
		if (supportedTypesMask == null) {
			try {
				supportedTypesMask = ccMultiLevelSensor.getSupportedSensorTypes();
			} catch (IOException e) {
				logger.trace_warning_new("ZWaveSensorV5AggregateSpi.java", 80, 2, "Error while creating the ZWaveSensorV5AggregateSpi child instances.", new Object[]{e});
			}
			if (supportedTypesMask == null) {
				return null;
			}
		}

		int[] types = Measure.parseSupportedSensorTypes(supportedTypesMask);
		
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveSensorV5AggregateSpi.java", 88, 2, "Creating child instances for sensorTypes: %s", new Object[]{Util.toHexString(types)});
		}
		
		if (types != null) {
			zwaveDCSpiToUIDPostfix = new HashMap<ZWaveDeviceClassSpi, String>();
			int[] scales = null;
			for (int i = 0; i < types.length; i++) {
				int type = types[i];
				// Scales for this type come only from the command class cache; the device is not
				// queried here.
				scales = Measure.parseSupportedScales(ccMultiLevelSensor.getCachedSupportedScales(type));
				
				Map<Class<? extends Quantity>, TreeMap<Integer, ScaleInfo>> quantityToSuppScales = ZWaveSensorTypesUtil.getQuantityToScaleInfosMap(type, scales);
				ZWaveSensorV5 childDCSpi = null;
				Map<String, TreeMap<Integer, ScaleInfo>> characteristicToScales = null;
				String uidPostfix = null;
				// Removing the dimensionless group keeps it out of the quantity loop below;
				// instead each dimensionless scale gets its own child with a one-entry scale map.
				TreeMap<Integer, ScaleInfo> dimensionlessQuantities = quantityToSuppScales.remove(Dimensionless.class);
				if (dimensionlessQuantities != null) {
					HashMap<Integer, ScaleInfo> info = null;
					for (Integer scale : dimensionlessQuantities.keySet()) {
						info = new HashMap<Integer, ScaleInfo>(1);
						info.put(scale, dimensionlessQuantities.get(scale));
						childDCSpi = new ZWaveSensorV5();
						uidPostfix = String.format(UID_POSTFIX_TEMPLATE, types[i], Dimensionless.class.getSimpleName(), ":" + scale);
						childDCSpi.initType(type, info, uidPostfix);
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveSensorV5AggregateSpi.java", 120, 2, "adding ChildDeviceSpi: Sensor(%d)", new Object[]{types[i]});
						}
						zwaveDCSpiToUIDPostfix.put(childDCSpi, uidPostfix);
					}
				}
				
				for (Class<? extends Quantity> quantityClass : quantityToSuppScales.keySet()) {
					// Every other quantity is split by characteristic into one child per
					// characteristic holding all of its scales; a null characteristic adds no
					// suffix, giving e.g. "Sensor(5:Name)" for quantity class simple name Name.
					characteristicToScales = ZWaveSensorTypesUtil.getCharacteristicToScaleInfosMap(quantityToSuppScales.get(quantityClass));
					for (String characteristic : characteristicToScales.keySet()) {
						childDCSpi = new ZWaveSensorV5();
						uidPostfix = String.format(UID_POSTFIX_TEMPLATE, types[i], quantityClass.getSimpleName(), characteristic == null ? "" : ':' + characteristic);
						childDCSpi.initType(type, characteristicToScales.get(characteristic), uidPostfix);
						if (logger.enabled) {
							logger.trace_debug_new("ZWaveSensorV5AggregateSpi.java", 138, 2, "adding ChildDeviceSpi: Sensor(%d)", new Object[]{types[i]});
						}
						zwaveDCSpiToUIDPostfix.put(childDCSpi, uidPostfix);
					}
				}
			}
			// When no child was created, for example because the type list is empty, the result is
			// null and not an empty set.
			return (zwaveDCSpiToUIDPostfix != null && zwaveDCSpiToUIDPostfix.size() > 0) ? zwaveDCSpiToUIDPostfix.keySet() : null;
		} else {
			return null;
		}
	}

	public Class<?> getDeviceClassInterface() {
		return Sensor.class;
	}

}
