package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.quantity.ParticulateMatter;

/**
 * Contains units that are used outside the SI: counts, indexes, water
 * measures and particulate matter.
 * 
 */
public final class NonSI {
	/** The name of the system of units. */
	public static final String NAME = "Non-SI";

	/** {@value #NAME}/pulse count. */
	public static final Unit<Dimensionless> PULSE_COUNT;
	/** {@value #NAME}/RSSI. */
	public static final Unit<Dimensionless> RSSI;
	/** {@value #NAME}/BMI. */
	public static final Unit<Dimensionless> BODY_MASS_INDEX;
	/** {@value #NAME}/UVI. */
	public static final Unit<Dimensionless> ULTRAVIOLET_INDEX;
	/** {@value #NAME}/aw. */
	public static final Unit<Dimensionless> WATER_ACTIVITY;
	/** {@value #NAME}/&#952;. */
	public static final Unit<Dimensionless> VOLUMETRIC_WATER_CONTENT;
	/**
	 * {@value #NAME}/PM2.5.
	 * 
	 * @see #PARTICULATE_MATTER_10
	 */
	public static final Unit<ParticulateMatter> PARTICULATE_MATTER_2_5;
	/**
	 * {@value #NAME}/PM10.
	 * 
	 * @see #PARTICULATE_MATTER_2_5
	 */
	public static final Unit<ParticulateMatter> PARTICULATE_MATTER_10;

	/**
	 * Initialises the constants.
	 */
	static {
		// Every unit here is created as a base unit with no conversion, so none of them can be
		// converted to another.
		UnitFactory factory = new UnitFactory(NAME);

		// #1+ counts.
		PULSE_COUNT = factory.create("pulse count", Dimensionless.class);
		RSSI = factory.create("RSSI", Dimensionless.class);

		// #2+ index(es).
		BODY_MASS_INDEX = factory.create("BMI", Dimensionless.class);
		ULTRAVIOLET_INDEX = factory.create("UVI", Dimensionless.class);

		// #3+ water(s).
		WATER_ACTIVITY = factory.create("aw", Dimensionless.class);
		// The symbol is the Greek theta, the same character as the &#952; in the field's doc
		// comment.
		VOLUMETRIC_WATER_CONTENT = factory.create("\u03B8", Dimensionless.class);

		// #4+ particulate(s).
		PARTICULATE_MATTER_2_5 = factory.create("PM2.5",
				ParticulateMatter.class);
		// Both PM units share the ParticulateMatter quantity but stay separate units with no
		// conversion between them.
		PARTICULATE_MATTER_10 = factory.create("PM10", ParticulateMatter.class);
	}

	// Prevents instantiation.
	private NonSI() {
		// Never runs from outside; the class only serves as a holder of static constants.
		super();
	}

}
