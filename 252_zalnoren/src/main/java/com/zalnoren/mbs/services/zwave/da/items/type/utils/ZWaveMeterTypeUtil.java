/*
 * Builds fixed tables that map each meter type number to the scale entries it supports, then turns
 * a device's supported-scales report into grouped lookups. The static initializer fills
 * typeToScaleInfos once, keyed first by meter type (1 to 5) and then by MeterScaleId, which pairs
 * a flag with a scale number. getQuantityToScaleInfosMap reads both scale bitmasks of a report,
 * looks each set scale up under the report's meter type, and groups the entries by quantity class
 * into TreeMaps. getCharacteristicToScaleInfosMap can then split one of those TreeMaps by each
 * entry's daCharacteristic.
 */
package com.zalnoren.mbs.services.zwave.da.items.type.utils;

import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.NonSI;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMeter;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Util used for resolving Z-Wave meter parameters.
 */

@LogSource
public final class ZWaveMeterTypeUtil {
	
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMeterTypeUtil.class);
	
	/**
	 * Public and filled only by the static block below, so every caller sees the same shared
	 * entries; an absent meter type or scale yields null on lookup.
	 */
	public static final Map<Integer, Map<MeterScaleId, ScaleInfo>> typeToScaleInfos 
			= new HashMap<Integer, Map<MeterScaleId, ScaleInfo>>();
	static {				
		// Electric meter
		HashMap<MeterScaleId, ScaleInfo> scaleToInfo = new HashMap<MeterScaleId, ScaleInfo>();
		// Entries keyed with a false flag are reached through the report's first bitmask; scale 6
		// carries a null unit.
		scaleToInfo.put(new MeterScaleId(false, 0), new ScaleInfo(SI.KILO(SI.WATT_HOUR),
				"electricity", null, null));
		scaleToInfo.put(new MeterScaleId(false, 1), new ScaleInfo(SI.KILO(SI.VOLT_AMPERE_HOUR),
				"electricity", null, null));
		scaleToInfo.put(new MeterScaleId(false, 2), new ScaleInfo(SI.WATT,
				"electricity", null, null));
		scaleToInfo.put(new MeterScaleId(false, 3), new ScaleInfo(NonSI.PULSE_COUNT,
				"electricity", null, null));
		scaleToInfo.put(new MeterScaleId(false, 4), new ScaleInfo(SI.VOLT,
				"electricity", null, null));
		scaleToInfo.put(new MeterScaleId(false, 5), new ScaleInfo(SI.AMPERE,
				"electricity", null, null));		
		scaleToInfo.put(new MeterScaleId(false, 6), new ScaleInfo(null,
				"electricity", null, null));
		// Entries keyed with a true flag are reached only through supportedScales2Bitmask.
		scaleToInfo.put(new MeterScaleId(true, 0), new ScaleInfo(SI.KILO(SI.VOLT_AMPERE_REACTIVE),
				"electricity", null, null));
		scaleToInfo.put(new MeterScaleId(true, 1), new ScaleInfo(SI.KILO(SI.VOLT_AMPERE_REACTIVE_HOUR),
				"electricity", null, null));
		typeToScaleInfos.put(1, scaleToInfo);
		
		// Gas meter
		scaleToInfo = new HashMap<MeterScaleId, ScaleInfo>();
		scaleToInfo.put(new MeterScaleId(false, 0), new ScaleInfo(SI.CUBIC_METRE, 
				"gas", null, null));
		scaleToInfo.put(new MeterScaleId(false, 1), new ScaleInfo(Imperial.CUBIC_FOOT, 
				"gas", null, null));
		// Gas has no scale 2 entry, so a report setting that bit gives a null lookup.
		scaleToInfo.put(new MeterScaleId(false, 3), new ScaleInfo(NonSI.PULSE_COUNT, 
				"gas", null, null));
		typeToScaleInfos.put(2, scaleToInfo);
		
		// Water meter
		scaleToInfo = new HashMap<MeterScaleId, ScaleInfo>();
		scaleToInfo.put(new MeterScaleId(false, 0), new ScaleInfo(SI.CUBIC_METRE,  
				"water", null, null));	
		scaleToInfo.put(new MeterScaleId(false, 1), new ScaleInfo(Imperial.CUBIC_FOOT, 
				"water", null, null));	
		scaleToInfo.put(new MeterScaleId(false, 2), new ScaleInfo(Imperial.GALLON, 
				"water", null, null));
		scaleToInfo.put(new MeterScaleId(false, 3), new ScaleInfo(NonSI.PULSE_COUNT, 
				"water", null, null));
		typeToScaleInfos.put(3, scaleToInfo);
		
		// Heating meter
		scaleToInfo = new HashMap<MeterScaleId, ScaleInfo>();
		scaleToInfo.put(new MeterScaleId(false, 0), new ScaleInfo(SI.KILO(SI.WATT_HOUR), 
				null, "heating", null));	
		typeToScaleInfos.put(4, scaleToInfo);
		
		// Cooling meter
		scaleToInfo = new HashMap<MeterScaleId, ScaleInfo>();
		scaleToInfo.put(new MeterScaleId(false, 0), new ScaleInfo(SI.KILO(SI.WATT_HOUR), 
				null, "cooling", null));	
		typeToScaleInfos.put(5, scaleToInfo);
		
	}
	
	/**
	 * Returns a new map from quantity class to the supported scales of that class, each TreeMap
	 * ordered by MeterScaleId.
	 */
	public static final Map<Class<? extends Quantity>, TreeMap<MeterScaleId, ScaleInfo>> getQuantityToScaleInfosMap(CCMeter.MeterSupportedReport report) {
		Map<Class<? extends Quantity>, TreeMap<MeterScaleId, ScaleInfo>> quantityToSuppScales = 
				new HashMap<Class<? extends Quantity>, TreeMap<MeterScaleId, ScaleInfo>>();
		TreeMap<MeterScaleId, ScaleInfo> scaleInfoMap = null;
		ScaleInfo si = null;
		Class<? extends Quantity> quantityClass = null;
		
		// Each int returned here is used directly as a scale number with the flag false.
		int[] supportedScales =	Util.parseBitmaskSingle(report.supportedScalesBitmask);
		for (int i = 0; i < supportedScales.length; i++) {
			// An unknown meter type makes the outer get return null and throws
			// NullPointerException; an unlisted scale leaves si null, so the next line throws.
			si = typeToScaleInfos.get(report.meterType).get(new MeterScaleId(false, supportedScales[i]));
			quantityClass = si.quantity;			
			// Creates a group the first time a quantity class appears; HashMap accepts a null key,
			// so null classes share one group.
			if ((scaleInfoMap = quantityToSuppScales.get(quantityClass)) == null) {
				scaleInfoMap = new TreeMap<MeterScaleId, ScaleInfo>();
				quantityToSuppScales.put(quantityClass, scaleInfoMap);
			}
			// A TreeMap built without a comparator needs MeterScaleId to be Comparable, or this
			// put throws ClassCastException.
			scaleInfoMap.put(new MeterScaleId(false, supportedScales[i]), si);
		}
		BitSet supportedScales2 = report.supportedScales2Bitmask;
		if (supportedScales2 != null) {
			// Walks the set bits in ascending order; for bits 0 and 1 set, i takes 0 then 1, and
			// each becomes a flag-true scale.
			for (int i = supportedScales2.nextSetBit(0); i >= 0; i = supportedScales2.nextSetBit(i+1)) {
				si = typeToScaleInfos.get(report.meterType).get(new MeterScaleId(true, i));
				quantityClass = si.quantity;			
				if ((scaleInfoMap = quantityToSuppScales.get(quantityClass)) == null) {
					scaleInfoMap = new TreeMap<MeterScaleId, ScaleInfo>();
					quantityToSuppScales.put(quantityClass, scaleInfoMap);
				}
				scaleInfoMap.put(new MeterScaleId(true, i), si);
			}
		}
		// If no bits are set and the second BitSet is null, the map is empty.
		return quantityToSuppScales;
	}
	
	/**
	 * Regroups the given scales by daCharacteristic; each TreeMap keeps the key order of the
	 * input, and a null characteristic becomes a HashMap key of its own.
	 */
	public static final Map<String, TreeMap<MeterScaleId, ScaleInfo>> getCharacteristicToScaleInfosMap(TreeMap<MeterScaleId, ScaleInfo> scaleInfos) {
		Map<String, TreeMap<MeterScaleId, ScaleInfo>> characteristicToScales = 
				new HashMap<String, TreeMap<MeterScaleId, ScaleInfo>>();
		TreeMap<MeterScaleId, ScaleInfo> scaleInfoMap = null;
		ScaleInfo si = null;
		for (MeterScaleId id : scaleInfos.keySet()) {
			si = scaleInfos.get(id);
			if ((scaleInfoMap = characteristicToScales.get(si.daCharacteristic)) == null) {
				scaleInfoMap = new TreeMap<MeterScaleId, ScaleInfo>();
				characteristicToScales.put(si.daCharacteristic, scaleInfoMap);
			}
			scaleInfoMap.put(id, si);
		}
		return characteristicToScales;
	}
	
}
