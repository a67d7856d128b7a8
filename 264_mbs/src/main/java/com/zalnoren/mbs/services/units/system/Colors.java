package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.impl.services.units.color.HSVtoRGB;
import com.zalnoren.mbs.impl.services.units.color.XYYtoSRGB;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.Color;

/**
 * Contains definitions of colour units.
 * 
 */
public final class Colors {
	/** The name of the system of units. */
	public static final String NAME = "Colors";

	/** {@value #NAME}/RGB. */
	public static final Unit<Color> RGB;
	/** {@value #NAME}/HSV - Derived from {@link #RGB}. */
	public static final Unit<Color> HSV;
	/** {@value #NAME}/XYY - Derived from {@link #RGB}. */
	public static final Unit<Color> XYY;

	/**
	 * Initialises the constants in dependency order.
	 */
	static {
		// Every unit below is created by the same factory, so all of them carry this system's
		// NAME.
		UnitFactory factory = new UnitFactory(NAME);

		// #1 colour(s).
		RGB = factory.create("RGB", Color.class);

		// #2+ colour(s).
		HSV = factory.transform(RGB, "HSV", new String[] { "HSB" },
				HSVtoRGB.INSTANCE);
		// The empty alias array makes XYY reachable only by its own symbol, while HSV is also
		// reachable as "HSB".
		XYY = factory.transform(RGB, "XYY", new String[0],
				XYYtoSRGB.INSTANCE);
	}

	// Prevents instantiation.
	private Colors() {
		// Never runs from outside; the class only serves as a holder of static constants.
		super();
	}

}
