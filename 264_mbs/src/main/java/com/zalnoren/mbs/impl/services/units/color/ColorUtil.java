/*
 * Turns a color number into a three-component color triple and wraps hues into [0, 360) for the
 * color operations in this package. toColorTriple accepts either a CompoundNumber with exactly
 * three components or any other non-null Number, whose int value is unpacked by toRGB into red,
 * green and blue fractions. The package-private GF constants are shared by the fixGamma steps of
 * SRGBtoXYY and XYYtoSRGB.
 */
package com.zalnoren.mbs.impl.services.units.color;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

import java.math.BigDecimal;

/**
 * Contains convenience methods and fields that are used as utilities by several
 * classes in the package.
 */
public final class ColorUtil {

	static final BigDecimal GF1 = new BigDecimal("0.04045");

	static final BigDecimal GF2 = new BigDecimal("0.055");

	static final BigDecimal GF3 = new BigDecimal("2.4");

	static final BigDecimal GF4 = new BigDecimal("12.92");

	static final BigDecimal GF5 = new BigDecimal("0.0031308");

	static final BigDecimal GF6 = new BigDecimal("1.055");

	/**
	 * Reads bits 16-23 as red, 8-15 as green and 0-7 as blue, each scaled to 0..1; for example
	 * 0xFF8000 gives (1, 128/255, 0).
	 */
	public static CompoundNumber toRGB(int rgbHex) {
		return new CompoundNumber(extractRGBComponent(rgbHex, 16), extractRGBComponent(rgbHex, 8),
				extractRGBComponent(rgbHex, 0));
	}

	/**
	 * Hues already in [0, 360) come back unchanged; others lose whole turns via the floor, e.g.
	 * -30 gives floor(-1/12) = -1, so -30 + 360 = 330, and 450 gives 450 - 360 = 90.
	 */
	static Number normalizeHue(Number hue) {
		if ((0 > Calculator.INSTANCE.compare(hue, UnitNumbers.INTEGER_360))
				&& !Calculator.INSTANCE.isNegative(hue)) {
			return hue;
		}
		Number rotationCount = Calculator.INSTANCE.divide(hue, UnitNumbers.INTEGER_360);
		Number rotationCountFloor = Calculator.INSTANCE.floor(rotationCount);
		Number hueFloor = Calculator.INSTANCE.multiply(rotationCountFloor, UnitNumbers.INTEGER_360);
		return Calculator.INSTANCE.subtract(hue, hueFloor);
	}

	static CompoundNumber toColorTriple(Number number) {
		if (number instanceof CompoundNumber) {
			CompoundNumber compoundNumber = (CompoundNumber) number;
			if (3 != compoundNumber.size()) {
				throw new IllegalArgumentException("3 color components are expected, but were: "
						+ compoundNumber.size() + '.');
			}
			return compoundNumber;
		} else if (null == number) {
			throw new IllegalArgumentException("The color number cannot be null.");
		} else {
			return toRGB(number.intValue());
		}
	}

	private static Number extractRGBComponent(int rgbHex, int shiftCount) {
		// The 0xFF mask keeps only one byte, so sign bits brought in by the right shift never
		// reach the component.
		Integer rgbComponent = new Integer((rgbHex >> shiftCount) & 0xFF);
		return Calculator.INSTANCE.divide(rgbComponent, UnitNumbers.INTEGER_255);
	}

	private ColorUtil() {
		// Class is not designed for instantiation.
	}
}
