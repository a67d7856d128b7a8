/*
 * Holds one weather reading parsed from a JSON object: a map from data type to a quantity with
 * units, plus the reading's time in seconds. init reads time_utc first and then each requested
 * key. getQuantity turns each raw number into a quantity in the units chosen by the current
 * UserUnits, converting from the metric source values when needed. Conversion happens inside init,
 * so setUserUnits must be called before init for a unit choice to take effect; stored quantities
 * do not change afterwards.
 */
package com.zalnoren.mbs.impl.services.netatmo.driver.core.weather;

import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.WeatherData;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.operation.DivideOperation;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.quantity.Length;
import com.zalnoren.mbs.services.units.quantity.PlaneAngle;
import com.zalnoren.mbs.services.units.quantity.Precipitation;
import com.zalnoren.mbs.services.units.quantity.Pressure;
import com.zalnoren.mbs.services.units.quantity.Speed;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.quantity.Time;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.units.system.UnitFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WeatherDataImpl implements WeatherData
{
	/**
	 * Filled only by init, in insertion order: time_utc first, then the requested types in the
	 * order given. Stays null until then.
	 */
	Map<DashboardData.DataType, Quantity<?>>	data	;
	
	/** UTC time */
	long	timeUTC	;
	
	public Set<DataType> getDataTypes()
	{
		// Returns null rather than an empty set when init has not run yet.
		return data!=null?data.keySet():null;
	}
	
	public Quantity<?> getValue(DataType type)
	{
		// Time is stored under time_utc, so a lookup by the generic Time type is redirected to
		// that key.
		if (type == BasicDataType.Time)
			type	= WeatherDataType.time_utc;
		
		return data.get(type);
	}
	
	public long getTimeUTC()
	{
		return timeUTC;
	}

	/** INTERNALS_____________________________________________________ */

	void init(JSONObject jsoData, String[] types)
	{	
		Long time_utc	= getJSONNumber(jsoData, WeatherDataType.time_utc.name());
		// If the JSON has no usable time_utc, timeUTC keeps its previous value (0 for a fresh
		// object), and that value is still stored below.
		if (time_utc != null)
			timeUTC	= time_utc;

		Quantity<?> timeQuantity	= getQuantity(timeUTC, WeatherDataType.time_utc);
		int typesLen	= types.length;
		// Each call replaces any earlier map rather than merging into it.
		data	= new LinkedHashMap<WeatherData.DataType, Quantity<?>>(typesLen);
		{
			data.put(WeatherDataType.time_utc, timeQuantity);
		}
		for (int i=0; i<typesLen; i++) {
			// Keys that are absent or not numeric give null and are skipped, so the map holds only
			// values present in the JSON.
			Double dval	= getJSONDouble(jsoData, types[i]);
			if (dval != null) {
				DataType	type	= WeatherDataType.value(types[i]);
				// getQuantity returns null for a type it has no case for, and that null is stored
				// as the value.
				data.put(type, getQuantity(dval, type));
			}
		}
	}

	/** INTERNALS*/
	final static Double getJSONDouble(JSONObject json, String key)
	{
		Number	number	= getJSONNumber(json, key);
		// Widens whatever number was read, including the Long returned for time_utc, to a Double.
		return number != null ? Double.valueOf(number.doubleValue()) : null;
	}
	
	@SuppressWarnings("unchecked")
	final static<T extends Number> T	getJSONNumber(JSONObject json, String key)
	{
		Number	result	= null;
		// A null JSON object, a null key or an absent key leaves the result null.
		if (json!=null && key!=null && json.has(key))
		try {
			// time_utc is read as a long so the seconds keep full precision; every other key is
			// read as a double. Any read error is swallowed and also yields null.
			if (WeatherDataType.time_utc.name().equals(key))
				result		= json.getLong(key);
			else
				result	= json.getDouble(key);
		}
		catch (Exception e) {}
		
		// The cast is unchecked, so the caller's target type must match what was read: Long for
		// time_utc and Double otherwise.
		return (T)result;
	}
	
	/**
	 * km/h is defined from m/s with a division by 3.6, matching 1 km/h = 1/3.6 m/s. inHg is
	 * defined from millibar in the same way, and Beaufort from km/h through KphToBeaufortOp.
	 */
	private static Unit<Speed> 			kph	= new UnitFactory("SI").transform(SI.METRE_PER_SECOND, "km/h", new Operation[]{new DivideOperation(3.6)});
	private static Unit<Pressure> 		inHg	= new UnitFactory("SI").transform(SI.MILLI(SI.BAR), "inHg", new Operation[]{new DivideOperation(0.0295333727)});
	private static Unit<Speed> 			bf	= new UnitFactory("SI").transform(kph, "Bft", new Operation[]{new KphToBeaufortOp()});
	
	/**
	 * Takes a raw value in source units (°C for temperatures, mbar for pressure, km/h for speeds,
	 * mm/h for rain rate, mm for rain sums) and converts it where UserUnits asks.
	 */
	final Quantity<?> getQuantity(Number value, DataType type)
	{
		Quantity<?>	quantity	= null;
		
		if (type instanceof BasicDataType) {
			switch ((BasicDataType)type) {
			case Temperature:
				// Any unit code other than METRIC gives Fahrenheit, e.g. 20 °C becomes 68 °F.
				if (userUnits.unit == UserUnits.METRIC)
					quantity	= new Temperature(value, SI.DEGREE_CELSIUS);	// °C
				else
					quantity	= new Temperature(SI.DEGREE_CELSIUS.convert(value, Imperial.DEGREE_FAHRENHEIT), Imperial.DEGREE_FAHRENHEIT);	// °F
				break;
			
			case Pressure:
				// Unknown pressure codes fall back to millibar.
				switch(userUnits.pressureUnit) {
				case UserUnits.PRESSURE_inHg:
					quantity		= new Pressure(SI.MILLI(SI.BAR).convert(value, inHg), inHg);	// inHg
					break;
					
				case UserUnits.PRESSURE_mmHg:
					quantity		= new Pressure(SI.MILLI(SI.BAR).convert(value, SI.MILLIMETRE_OF_MERCURY), SI.MILLIMETRE_OF_MERCURY);	// mmHg
					break;
					
				case UserUnits.PRESSURE_mbar:
				default:
					quantity		= new Pressure(value, SI.MILLI(SI.BAR));	// mbar
				}
				break;
			
			case Noise:
				// Noise stays in decibels with no conversion.
				quantity	= new Dimensionless(value, SI.DECI(SI.BEL));
				break;
				
			case Angle:
				quantity	= new PlaneAngle(value, SI.ANGLE_DEGREE);	// °
				break;
				
			case Speed:
				// Basic speeds follow the metric/imperial switch, whereas WindStrength and
				// GustStrength below use the separate windUnit setting.
				if (userUnits.unit == UserUnits.METRIC)
					quantity		= new Speed(value, kph);	// km/h
				else
					quantity		= new Speed(kph.convert(value, Imperial.MILES_PER_HOUR), Imperial.MILES_PER_HOUR);	// mph	
				break;
				
			case Time:
				quantity	= new Time(value, SI.SECOND);	//s
				break;
				
			default:
				break;
			}
		}
		else if (type instanceof WeatherDataType) {
			switch ((WeatherDataType)type) {
			case Humidity:
				quantity	= new Dimensionless(value, SI.PERCENT);	//%
				break;
				
			case CO2:
				quantity	= new Dimensionless(value, SI.PARTS_PER_MILLION);
				break;

			case min_temp:
			case max_temp:
				if (userUnits.unit == UserUnits.METRIC)
					quantity	= new Temperature(value, SI.DEGREE_CELSIUS);	// °C
				else
					quantity	= new Temperature(SI.DEGREE_CELSIUS.convert(value, Imperial.DEGREE_FAHRENHEIT), Imperial.DEGREE_FAHRENHEIT);	// °F
				break;
				
			case Rain:
				if (userUnits.unit == UserUnits.METRIC)
					quantity	= new Precipitation(value, SI.MILLIMETRE_PER_HOUR);	// mm/h
				else
					quantity	= new Precipitation(SI.MILLIMETRE_PER_HOUR.convert(value, Imperial.INCH_PER_HOUR), Imperial.INCH_PER_HOUR);	// in/h
				break;
			case sum_rain_1:
			case sum_rain_24:
				// Rain sums are lengths, so they become inches rather than a rate.
				if (userUnits.unit == UserUnits.METRIC)
					quantity	= new Length(value, SI.MILLI(SI.METRE));	//mm
				else
					quantity	= new Length(SI.MILLI(SI.METRE).convert(value, Imperial.INCH), Imperial.INCH);	// in
				break;
				
			case WindAngle:
			case GustAngle:
				quantity		= new PlaneAngle(value, SI.ANGLE_DEGREE);	// °
				break;
				
			case WindStrength:
			case GustStrength:
				// Picks one of five target units for a km/h value; for example 36 km/h becomes 10
				// m/s under WIND_mps. Unknown codes keep km/h.
				switch (userUnits.windUnit) {
				case UserUnits.WIND_mph:
					quantity		= new Speed(kph.convert(value, Imperial.MILES_PER_HOUR), Imperial.MILES_PER_HOUR);	// mph
					break;
					
				case UserUnits.WIND_mps:
					quantity		= new Speed(kph.convert(value, SI.METRE_PER_SECOND), SI.METRE_PER_SECOND);	// m/s
					break;
					
				case UserUnits.WIND_beaufort:
					quantity		= new Speed(kph.convert(value, bf), bf);	// bf
					break;	
					
				case UserUnits.WIND_knot:
					quantity		= new Speed(kph.convert(value, SI.KNOT), SI.KNOT);	// kn
					break;
					
				case UserUnits.WIND_kph:
				default:
					quantity		= new Speed(value, kph);
				}
				break;
				
			case time_utc:
				// Uses the same seconds unit as BasicDataType.Time, since that type is looked up
				// under this key.
				quantity	= new Time(value, SI.SECOND);	//s
				break;
				
			default:
				break;
			}
		}
		
		return quantity;
	}

	@Override
	public String	toString()
	{
		StringBuilder	sb	= new StringBuilder();
		
		sb.append("\n      ------ DashboardData >>>>>");
		// Lists entries in map order, so time_utc comes first.
		for (Map.Entry<DataType, Quantity<?>> entry : data.entrySet()) {
			sb.append("\n      " + entry.getKey()+": ").append(entry.getValue());
		}
		sb.append("\n      <<<<<< DashboardData -----");
		
		return sb.toString();
	}
	
	/**
	 * Holds unit preferences as int codes; its fields are package-private and default to metric,
	 * millibar and km/h.
	 */
	public static class UserUnits
	{
		public static final int METRIC	= 0;
		public static final int IMPERIAL	= 1;
		
		public static final int PRESSURE_mbar		= 0;
		public static final int PRESSURE_inHg		= 1;
		public static final int PRESSURE_mmHg		= 2;
		
		public static final int WIND_kph	= 0;
		public static final int WIND_mph	= 1;
		public static final int WIND_mps	= 2;
		public static final int WIND_beaufort	= 3;
		public static final int WIND_knot	= 4;
		
		public static final int FEEL_himidex	= 0;
		public static final int FEEL_heatindex	= 1;
		
		int unit	= METRIC;
		int pressureUnit	= PRESSURE_mbar;
		int windUnit	= WIND_kph;	
		int feelsLikeAlgo = FEEL_himidex;
	}
	/**
	 * Read by every getQuantity call on this object; the default instance gives metric output
	 * unless it is replaced.
	 */
	private UserUnits userUnits	= new UserUnits();	
	
	public void	setUserUnits(UserUnits units)
	{
		// Stores the given reference; only quantities built by later init calls use it.
		userUnits	= units;
	}
}
