/*
 * Builds the imperial units once, in a static initializer, from SI units taken from the `SI`
 * class. Each constant is made by passing an SI base unit, a symbol, optional aliases and one or
 * more scaling or shifting operations to a single `UnitFactory`. Many symbols are built from
 * earlier constants' symbols, such as "nmi" from `MILE` and "lbf/in²" from `POUND_FORCE` and
 * `INCH`, so the assignments must stay in dependency order. One multiply operation for the cubic
 * foot is shared by two units. The private constructor only ensures the class is never
 * instantiated.
 */
package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.impl.services.units.Util;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.operation.DivideOperation;
import com.zalnoren.mbs.services.units.operation.MultiplyOperation;
import com.zalnoren.mbs.services.units.operation.ShiftOperation;
import com.zalnoren.mbs.services.units.quantity.Area;
import com.zalnoren.mbs.services.units.quantity.Energy;
import com.zalnoren.mbs.services.units.quantity.Force;
import com.zalnoren.mbs.services.units.quantity.Illuminance;
import com.zalnoren.mbs.services.units.quantity.Length;
import com.zalnoren.mbs.services.units.quantity.Mass;
import com.zalnoren.mbs.services.units.quantity.Power;
import com.zalnoren.mbs.services.units.quantity.Precipitation;
import com.zalnoren.mbs.services.units.quantity.Pressure;
import com.zalnoren.mbs.services.units.quantity.Speed;
import com.zalnoren.mbs.services.units.quantity.Temperature;
import com.zalnoren.mbs.services.units.quantity.Volume;
import com.zalnoren.mbs.services.units.quantity.VolumetricFlowRate;

import java.math.BigDecimal;

/**
 * Contains imperial units, each defined as a transformation of an SI unit.
 * 
 */
public final class Imperial {
	/** The name of the system of units. */
	public static final String NAME = "Imperial";

	/** {@value #NAME}/length/in. */
	public static final Unit<Length> INCH;
	/** {@value #NAME}/length/h. */
	public static final Unit<Length> HAND;
	/** {@value #NAME}/length/ft. */
	public static final Unit<Length> FOOT;
	/** {@value #NAME}/length/yd. */
	public static final Unit<Length> YARD;
	/** {@value #NAME}/length/fth. */
	public static final Unit<Length> FATHOM;
	/** {@value #NAME}/length/ch. */
	public static final Unit<Length> CHAIN;
	/** {@value #NAME}/length/fur. */
	public static final Unit<Length> FURLONG;
	/** {@value #NAME}/length/mi. */
	public static final Unit<Length> MILE;
	/** {@value #NAME}/length/nmi. */
	public static final Unit<Length> NAUTICAL_MILE;

	/** {@value #NAME}/area/sq in. */
	public static final Unit<Area> SQUARE_INCH;
	/** {@value #NAME}/area/sq ft. */
	public static final Unit<Area> SQUARE_FOOT;
	/** {@value #NAME}/area/sq yd. */
	public static final Unit<Area> SQUARE_YARD;
	/** {@value #NAME}/area/rood. */
	public static final Unit<Area> ROOD;
	/** {@value #NAME}/area/ac. */
	public static final Unit<Area> ACRE;
	/** {@value #NAME}/area/sq mi. */
	public static final Unit<Area> SQUARE_MILE;

	/** {@value #NAME}/volume/fl oz. */
	public static final Unit<Volume> FLUID_OUNCE;
	/** {@value #NAME}/volume/gi. */
	public static final Unit<Volume> GILL;
	/** {@value #NAME}/volume/pt. */
	public static final Unit<Volume> PINT;
	/** {@value #NAME}/volume/qt. */
	public static final Unit<Volume> QUART;
	/** {@value #NAME}/volume/gal. */
	public static final Unit<Volume> GALLON;

	/** {@value #NAME}/pressure/inH2O. */
	public static final Unit<Pressure> INCH_OF_WATER;
	/** {@value #NAME}/pressure/psi. */
	public static final Unit<Pressure> POUND_FORCE_PER_SQUARE_INCH;

	/** {@value #NAME}/mass/gr. */
	public static final Unit<Mass> GRAIN;
	/** {@value #NAME}/mass/dr. */
	public static final Unit<Mass> DRAM;
	/** {@value #NAME}/mass/oz. */
	public static final Unit<Mass> OUNCE;
	/** {@value #NAME}/mass/oz tr. */
	public static final Unit<Mass> TROY_OUNCE;
	/** {@value #NAME}/mass/lb. */
	public static final Unit<Mass> POUND;
	/** {@value #NAME}/mass/st. */
	public static final Unit<Mass> STONE;
	/** {@value #NAME}/mass/qr. */
	public static final Unit<Mass> QUARTER;
	/** {@value #NAME}/mass/sh cwt. */
	public static final Unit<Mass> CENTAL;
	/** {@value #NAME}/mass/cwt. */
	public static final Unit<Mass> HUNDREDWEIGHT;
	/** {@value #NAME}/mass/t. */
	public static final Unit<Mass> TON;

	/** {@value #NAME}/force/lbf. */
	public static final Unit<Force> POUND_FORCE;
	/** {@value #NAME}/force/tf. */
	public static final Unit<Force> TON_FORCE;

	/** {@value #NAME}/volume/cu in. */
	public static final Unit<Volume> CUBIC_INCH;
	/** {@value #NAME}/volume/cran. */
	public static final Unit<Volume> CRAN;
	/** {@value #NAME}/volume/cu ft. */
	public static final Unit<Volume> CUBIC_FOOT;
	/** {@value #NAME}/volume/bu. */
	public static final Unit<Volume> BUSHEL;
	/** {@value #NAME}/volume/cu yd. */
	public static final Unit<Volume> CUBIC_YARD;

	/** {@value #NAME}/power/hp. */
	public static final Unit<Power> HORSEPOWER;
	/** {@value #NAME}/power/BTU/h. */
	public static final Unit<Power> BRITISH_THERMAL_UNIT_PER_HOUR;

	/** {@value #NAME}/temperature/&#8457;. */
	public static final Unit<Temperature> DEGREE_FAHRENHEIT;

	/**
	 * {@value #NAME}/energy/ft lbf.
	 */
	public static final Unit<Energy> FOOT_POUND_FORCE;
	/** {@value #NAME}/energy/BTU. */
	public static final Unit<Energy> BRITISH_THERMAL_UNIT;
	/** {@value #NAME}/energy/therm. */
	public static final Unit<Energy> THERM;

	/** {@value #NAME}/illuminance/fc. */
	public static final Unit<Illuminance> FOOT_CANDLE;

	/** {@value #NAME}/speed. Uses the symbol of {@link SI#KNOT}. */
	public static final Unit<Speed> KNOT;
	/** {@value #NAME}/speed/mph. */
	public static final Unit<Speed> MILES_PER_HOUR;

	/** {@value #NAME}/volumetric flow rate/ft&#179;/h. */
	public static final Unit<VolumetricFlowRate> CUBIC_FOOT_PER_HOUR;
	/** {@value #NAME}/volumetric flow rate/ft&#179;/min. */
	public static final Unit<VolumetricFlowRate> CUBIC_FOOT_PER_MINUTE;
	/** {@value #NAME}/volumetric flow rate/gal/h. */
	public static final Unit<VolumetricFlowRate> GALLON_PER_HOUR;

	/** {@value #NAME}/precipitation/in/h. */
	public static final Unit<Precipitation> INCH_PER_HOUR;

	/** Prefix for square units. */
	private static final String PREFIX_SQUARE = "sq ";
	/** Prefix for cubic units. */
	private static final String PREFIX_CUBIC = "cu ";
	/** The common symbol for force -&gt; "f". Example: poundforce. */
	private static final char SYMBOL_FORCE = 'f';

	/**
	 * Initialises the constants in dependency order.
	 */
	static {
		// #1 cubic foot scale,
		Operation multiplyCubicFoot = new MultiplyOperation(new BigDecimal(
				"0.028316846592"));

		// One factory, named after this system, creates every unit below, so each unit is tagged
		// with the same system name; a final field read before its assignment in this block would
		// still be null, which is why every unit whose symbol reuses another's symbol comes after
		// it.
		UnitFactory factory = new UnitFactory(NAME);

		// #2+ length(s).
		INCH = factory.transform(SI.METRE, "in", new String[] { "\u2033" },
				new MultiplyOperation(new BigDecimal("0.0254")));
		// The hand is 4 inches: 4 × 0.0254 = 0.1016 metres, with "hh" as an alias.
		HAND = factory.transform(SI.METRE, "h", new String[] { "hh" },
				new MultiplyOperation(new BigDecimal("0.1016")));
		// The foot is 12 inches: 12 × 0.0254 = 0.3048 metres; its alias is the prime sign, just as
		// the inch uses the double prime.
		FOOT = factory.transform(SI.METRE, "ft", new String[] { "\u2032" },
				new MultiplyOperation(new BigDecimal("0.3048")));
		// The yard is 3 feet: 3 × 0.3048 = 0.9144 metres; this overload takes no alias array.
		YARD = factory.transform(SI.METRE, "yd", new MultiplyOperation(
				new BigDecimal("0.9144")));
		// The fathom is 2 yards: 2 × 0.9144 = 1.8288 metres.
		FATHOM = factory.transform(SI.METRE, "fth", new MultiplyOperation(
				new BigDecimal("1.8288")));
		// The chain is 22 yards: 22 × 0.9144 = 20.1168 metres.
		CHAIN = factory.transform(SI.METRE, "ch", new MultiplyOperation(
				new BigDecimal("20.1168")));
		// The furlong is 10 chains: 10 × 20.1168 = 201.168 metres.
		FURLONG = factory.transform(SI.METRE, "fur", new MultiplyOperation(
				new BigDecimal("201.168")));
		// The mile is 8 furlongs: 8 × 201.168 = 1609.344 metres.
		MILE = factory.transform(SI.METRE, "mi", new MultiplyOperation(
				new BigDecimal("1609.344")));
		// The symbol is char 'n' concatenated with the mile's String symbol, giving "nmi"; it
		// depends on `MILE` being assigned first.
		NAUTICAL_MILE = factory.transform(
				SI.METRE,
				'n' + MILE.getSymbol(),
				new MultiplyOperation(UnitNumbers.INTEGER_1853));

		// #3+ area(s).
		SQUARE_INCH = factory
				.transform(SI.SQUARE_METRE, PREFIX_SQUARE + INCH.getSymbol(),
						new String[] { INCH.getSymbol() + BaseSystemOfUnits.SYMBOL_SQUARE },
						new MultiplyOperation(new BigDecimal("0.00064516")));
		// The factor is the foot squared: 0.3048² = 0.09290304 m², with symbol "sq ft" and alias
		// "ft²".
		SQUARE_FOOT = factory
				.transform(SI.SQUARE_METRE, PREFIX_SQUARE + FOOT.getSymbol(),
						new String[] { FOOT.getSymbol() + BaseSystemOfUnits.SYMBOL_SQUARE },
						new MultiplyOperation(new BigDecimal("0.09290304")));
		// The factor is the yard squared: 0.9144² = 0.83612736 m².
		SQUARE_YARD = factory
				.transform(SI.SQUARE_METRE, PREFIX_SQUARE + YARD.getSymbol(),
						new String[] { YARD.getSymbol() + BaseSystemOfUnits.SYMBOL_SQUARE },
						new MultiplyOperation(new BigDecimal("0.83612736")));
		// The rood is 1210 square yards: 1210 × 0.83612736 = 1011.7141056 m².
		ROOD = factory.transform(SI.SQUARE_METRE, "rood",
				new MultiplyOperation(new BigDecimal("1011.7141056")));
		// The acre is 4 roods: 4 × 1011.7141056 = 4046.8564224 m².
		ACRE = factory.transform(SI.SQUARE_METRE, "ac", new MultiplyOperation(
				new BigDecimal("4046.8564224")));
		// The factor is the mile squared: 1609.344² = 2589988.110336 m².
		SQUARE_MILE = factory.transform(SI.SQUARE_METRE,
				PREFIX_SQUARE + MILE.getSymbol(), new String[] { MILE
						.getSymbol() + BaseSystemOfUnits.SYMBOL_SQUARE },
				new MultiplyOperation(new BigDecimal("2589988.110336")));

		// #4+ vol(s).
		FLUID_OUNCE = factory.transform(SI.LITRE, "fl oz",
				new MultiplyOperation(new BigDecimal("0.0284130625")));
		// Volumes here are scaled from litres; the gill is 5 fluid ounces of 0.0284130625 L each,
		// giving 0.1420653125 L.
		GILL = factory.transform(SI.LITRE, "gi", new MultiplyOperation(
				new BigDecimal("0.1420653125")));
		// The pint is 4 gills: 4 × 0.1420653125 = 0.56826125 L.
		PINT = factory.transform(SI.LITRE, "pt", new MultiplyOperation(
				new BigDecimal("0.56826125")));
		// The quart is 2 pints: 2 × 0.56826125 = 1.1365225 L.
		QUART = factory.transform(SI.LITRE, "qt", new MultiplyOperation(
				new BigDecimal("1.1365225")));
		// The gallon is 4 quarts: 4 × 1.1365225 = 4.54609 L, and the fluid ounce above is one
		// 160th of it.
		GALLON = factory.transform(SI.LITRE, "gal", new MultiplyOperation(
				new BigDecimal("4.54609")));

		// #5+ mass(es).
		GRAIN = factory.transform(SI.KILOGRAM, "gr", new MultiplyOperation(
				new BigDecimal("0.00006479891")));
		// The dram is 1/256 pound: 0.45359237 / 256 = 0.0017718451953125 kg.
		DRAM = factory.transform(SI.KILOGRAM, "dr", new MultiplyOperation(
				new BigDecimal("0.0017718451953125")));
		// The ounce is 1/16 pound: 0.45359237 / 16 = 0.028349523125 kg.
		OUNCE = factory.transform(SI.KILOGRAM, "oz", new MultiplyOperation(
				new BigDecimal("0.028349523125")));
		// The troy ounce is 480 grains: 480 × 0.00006479891 = 0.0311034768 kg; its symbol "oz tr"
		// needs `OUNCE` first.
		TROY_OUNCE = factory.transform(SI.KILOGRAM, OUNCE.getSymbol() + " tr",
				new MultiplyOperation(new BigDecimal("0.0311034768")));
		// The pound is the base for the other avoirdupois masses in this block.
		POUND = factory.transform(SI.KILOGRAM, "lb", new MultiplyOperation(
				new BigDecimal("0.45359237")));
		// The stone is 14 pounds: 14 × 0.45359237 = 6.35029318 kg.
		STONE = factory.transform(SI.KILOGRAM, "st", new MultiplyOperation(
				new BigDecimal("6.35029318")));
		// The quarter is 2 stone: 2 × 6.35029318 = 12.70058636 kg.
		QUARTER = factory.transform(SI.KILOGRAM, "qr", new String[] { "qtr" },
				new MultiplyOperation(new BigDecimal("12.70058636")));
		// The hundredweight is 112 pounds, or 4 quarters: 50.80234544 kg; it is assigned before
		// `CENTAL` because that symbol is built from it.
		HUNDREDWEIGHT = factory.transform(SI.KILOGRAM, "cwt",
				new MultiplyOperation(new BigDecimal("50.80234544")));
		// The symbol becomes "sh cwt"; the factor is 100 pounds: 100 × 0.45359237 = 45.359237 kg.
		CENTAL = factory.transform(SI.KILOGRAM,
				"sh " + HUNDREDWEIGHT.getSymbol(), new MultiplyOperation(
						new BigDecimal("45.359237")));
		// Unlike the other masses, this one is scaled from the tonne: 2240 lb × 0.45359237 =
		// 1016.0469088 kg, which is 1.0160469088 t.
		TON = factory.transform(SI.TONNE, "t", new MultiplyOperation(
				new BigDecimal("1.0160469088")));

		// #6+ force(s).
		POUND_FORCE = factory.transform(SI.NEWTON, POUND.getSymbol()
				+ SYMBOL_FORCE, new MultiplyOperation(new BigDecimal(
				"4.4482216152605")));
		// The symbol "tf" joins `TON`'s symbol and the force suffix; the factor is 2240 ×
		// 4.4482216152605 ≈ 9964.0164 N.
		TON_FORCE = factory.transform(SI.NEWTON, TON.getSymbol()
				+ SYMBOL_FORCE, new MultiplyOperation(new BigDecimal(
				"9964.01641818352")));

		// #7+ pressure(s).
		INCH_OF_WATER = factory.transform(SI.PASCAL, "inH\u2082O",
				new String[] { "inAq" }, new MultiplyOperation(
						new BigDecimal("249.08891")));
		// The symbol "lbf/in²" is built from `POUND_FORCE` and `INCH`, with "psi" as an alias; two
		// operations are passed, a multiply by the pound-force in newtons and a divide by the
		// square inch in m², so together they scale by 4.4482216152605 / 0.00064516 ≈ 6894.76 Pa.
		POUND_FORCE_PER_SQUARE_INCH = factory
				.transform(
						SI.PASCAL,
						POUND_FORCE.getSymbol() + '/' + INCH.getSymbol()
								+ BaseSystemOfUnits.SYMBOL_SQUARE,
						new String[] { "psi" },
						new MultiplyOperation(new BigDecimal("4.4482216152605")),
						new DivideOperation(new BigDecimal("0.00064516")));

		// #8+ volume(s).
		CUBIC_INCH = factory
				.transform(SI.CUBIC_METRE, PREFIX_CUBIC + INCH.getSymbol(),
						new String[] { INCH.getSymbol() + BaseSystemOfUnits.SYMBOL_CUBIC },
						new MultiplyOperation(new BigDecimal("0.000016387064")));
		// The cran is 37.5 gallons: 37.5 × 0.00454609 = 0.170478375 m³.
		CRAN = factory.transform(SI.CUBIC_METRE, "cran",
				new MultiplyOperation(new BigDecimal("0.170478375")));
		// This uses the operation instance created at the top of the block, 0.3048³ =
		// 0.028316846592 m³, which is also reused for `CUBIC_FOOT_PER_HOUR`.
		CUBIC_FOOT = factory
				.transform(SI.CUBIC_METRE, PREFIX_CUBIC + FOOT.getSymbol(),
						new String[] { FOOT.getSymbol() + BaseSystemOfUnits.SYMBOL_CUBIC },
						multiplyCubicFoot);
		// The bushel is 8 gallons: 8 × 0.00454609 = 0.03636872 m³.
		BUSHEL = factory.transform(SI.CUBIC_METRE, "bu",
				new MultiplyOperation(new BigDecimal("0.03636872")));
		// The cubic yard is 27 cubic feet: 27 × 0.028316846592 = 0.764554857984 m³.
		CUBIC_YARD = factory
				.transform(SI.CUBIC_METRE, PREFIX_CUBIC + YARD.getSymbol(),
						new String[] { YARD.getSymbol() + BaseSystemOfUnits.SYMBOL_CUBIC },
						new MultiplyOperation(new BigDecimal("0.764554857984")));

		// #9+ temperature(s).
		DEGREE_FAHRENHEIT = factory.transform(SI.DEGREE_CELSIUS, "\u2109",
				new String[] { "F" },
				new ShiftOperation(
						UnitNumbers.INTEGER_MINUS_32),
				new DivideOperation(
						UnitNumbers.INTEGER_9),
				new MultiplyOperation(
						UnitNumbers.INTEGER_5));

		// #10+ energy(ies).
		FOOT_POUND_FORCE = factory.transform(
				SI.JOULE,
				FOOT.getSymbol() + ' ' + POUND_FORCE.getSymbol(),
				new MultiplyOperation(new BigDecimal("1.3558179483314004")));
		// "Btu" is added as an alias so either capitalisation resolves to this unit.
		BRITISH_THERMAL_UNIT = factory.transform(SI.JOULE, "BTU",
				new String[] { "Btu" }, new MultiplyOperation(new BigDecimal(
						"1055.05585257348")));
		// The therm is 100000 BTU: 100000 × 1055.05585257348 = 105505585.257348 J.
		THERM = factory.transform(SI.JOULE, "therm", new MultiplyOperation(
				new BigDecimal("105505585.257348")));

		// #11+ power(s).
		HORSEPOWER = factory.transform(SI.WATT, "hp", new MultiplyOperation(
				new BigDecimal("745.69987158227022")));

		// #12+ derived power(s).
		String perHour = '/' + SI.TIME_HOUR.getSymbol();
		// The symbol appends `perHour`, which is '/' plus the hour's symbol and is computed once
		// for reuse by the per-hour units further down; the factor is the BTU spread over 3600
		// seconds: 1055.05585257348 / 3600 ≈ 0.2930710701593 W.
		BRITISH_THERMAL_UNIT_PER_HOUR = factory
				.transform(SI.WATT, BRITISH_THERMAL_UNIT.getSymbol() + perHour,
						Util.buildAliases(BRITISH_THERMAL_UNIT, null, perHour),
						new MultiplyOperation(new BigDecimal("0.2930710701593")));

		// #13+ illuminance(s).
		FOOT_CANDLE = factory.transform(SI.LUX, "fc", new MultiplyOperation(
				new BigDecimal("10.763910416709")));

		// #14+ speed(s).
		KNOT = factory.transform(SI.METRE_PER_SECOND, SI.KNOT.getSymbol(),
				new MultiplyOperation(new BigDecimal("0.51477")));
		// The mile per hour is 1609.344 m over 3600 s: 1609.344 / 3600 = 0.44704 m/s.
		MILES_PER_HOUR = factory.transform(SI.METRE_PER_SECOND, "mph",
				new MultiplyOperation(new BigDecimal("0.44704")));

		// #15+ volumetric flow rate(s).
		CUBIC_FOOT_PER_HOUR = factory
				.transform(SI.CUBIC_METRE_PER_HOUR, FOOT.getSymbol()
						+ BaseSystemOfUnits.SYMBOL_CUBIC + perHour, multiplyCubicFoot);
		// The base is cubic metre per hour, so a minute's rate is 60 times the cubic foot: 60 ×
		// 0.028316846592 = 1.69901079552.
		CUBIC_FOOT_PER_MINUTE = factory.transform(
				SI.CUBIC_METRE_PER_HOUR,
				FOOT.getSymbol() + BaseSystemOfUnits.SYMBOL_CUBIC + '/' + SI.TIME_MINUTE.getSymbol(),
				new MultiplyOperation(new BigDecimal("1.69901079552")));
		// The base is cubic metre per hour, so the gallon enters in m³: 4.54609 L / 1000 =
		// 0.00454609.
		GALLON_PER_HOUR = factory.transform(SI.CUBIC_METRE_PER_HOUR,
				GALLON.getSymbol() + perHour, new MultiplyOperation(
						new BigDecimal("0.00454609")));

		// #16+ precipitation(s).
		INCH_PER_HOUR = factory.transform(SI.MILLIMETRE_PER_HOUR,
				INCH.getSymbol() + perHour,
				new MultiplyOperation(
						UnitNumbers.DECIMAL_25_4));
	}

	// Prevents instantiation.
	private Imperial() {
		// Only Object's constructor runs here; all state lives in the static fields that the
		// static initializer sets.
		super();
	}

}
