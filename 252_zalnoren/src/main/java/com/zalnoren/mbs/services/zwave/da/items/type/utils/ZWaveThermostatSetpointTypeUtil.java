/*
 * Maps thermostat set point type numbers to Celsius (scale 0) and Fahrenheit (scale 1) entries,
 * and converts a reported set point into a Temperature. The static initializer fills
 * typeToScaleInfos once, and calculateValue looks up the set point's type and scale in it. It
 * divides the raw value by ten to the power of the precision and then builds the quantity with the
 * unit found.
 */
package com.zalnoren.mbs.services.zwave.da.items.type.utils;

import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetPoint;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Util used for resolving Z-Wave thermostat set point parameters.
 */

@LogSource
public final class ZWaveThermostatSetpointTypeUtil {
	
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveThermostatSetpointTypeUtil.class);
	
	/**
	 * Outer keys are set point types 1, 2 and 7 to 15; types 3 to 6 have no entry, so a lookup of
	 * them returns null.
	 */
	public static final Map<Integer, Map<Integer, ScaleInfo>> typeToScaleInfos 
			= new HashMap<Integer, Map<Integer, ScaleInfo>>();
	static {				
		// Heating
		HashMap<Integer, ScaleInfo> scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "heating", null));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "heating", null));
		typeToScaleInfos.put(1, scaleToInfo);
		
		// Cooling
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "cooling", null));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "cooling", null));
		typeToScaleInfos.put(2, scaleToInfo);
		
		// Furnace
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "furnace", null));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "furnace", null));
		typeToScaleInfos.put(7, scaleToInfo);
		
		// Dry air
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "dry-air", null));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "dry-air", null));
		typeToScaleInfos.put(8, scaleToInfo);
		
		// Moist air
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "moist-air", null));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "moist-air", null));
		typeToScaleInfos.put(9, scaleToInfo);
		
		// Auto changeover
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "auto-changeover", null));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "auto-changeover", null));
		typeToScaleInfos.put(10, scaleToInfo);
		
		// Energy save heating
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		// Types 11 to 14 share a third argument with types 1 and 2 and differ only by the fourth
		// argument, such as "energy-save" or "away".
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "heating", 
				"energy-save"));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "heating", 
				"energy-save"));
		typeToScaleInfos.put(11, scaleToInfo);
		
		// Energy save cooling
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "cooling", 
				"energy-save"));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "cooling", 
				"energy-save"));
		typeToScaleInfos.put(12, scaleToInfo);
		
		// Away heating
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "heating", 
				"away"));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "heating", 
				"away"));
		typeToScaleInfos.put(13, scaleToInfo);
		
		// Away cooling
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "cooling", 
				"away"));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "cooling", 
				"away"));
		typeToScaleInfos.put(14, scaleToInfo);
		
		// Full power
		scaleToInfo = new HashMap<Integer, ScaleInfo>();
		scaleToInfo.put(0, new ScaleInfo(SI.DEGREE_CELSIUS,
				null, "full-power", null));
		scaleToInfo.put(1, new ScaleInfo(Imperial.DEGREE_FAHRENHEIT,
				null, "full-power", null));
		typeToScaleInfos.put(15, scaleToInfo);
	}
	
	/**
	 * Works only for types and scales in the table; an unknown type or scale makes a get return
	 * null and throws NullPointerException.
	 */
	public static final Temperature calculateValue(CCThermostatSetPoint.SetPoint sp) {
		double value = sp.value;			
		// Applies the decimal shift: value 215 with precision 2 gives 215 / 100 = 2.15. A
		// precision of zero or less leaves the raw value unchanged.
		if (sp.precision > 0) {
			// Math.pow returns a double, so the division is done in floating point even if the raw
			// value is an integer.
			value = sp.value / (Math.pow(10, sp.precision)); 								
		}
		Double result = value;
		// The unit comes from the table entry for the point's type and scale; the cast relies on
		// createQuantity returning a Temperature for these degree units.
		return (Temperature) UnitUtil.createQuantity(result, typeToScaleInfos.get(sp.setPointType).get(sp.scale).unit);
	}
	
}
