/*
 * Converts a red/green/blue triple into hue/saturation/value as the package-private singleton
 * inverse of HSVtoRGB. Value is the largest component, saturation is (max - min) / max, and the
 * hue offset comes from whichever component is largest, scaled by 60 degrees and wrapped into [0,
 * 360).
 */
package com.zalnoren.mbs.impl.services.units.color;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

/**
 * Represents operation that converts RGB quantity value to HSV one.
 */
final class RGBtoHSV extends Operation {

	/**
	 * The only one instance of the <code>RGBtoHSV</code> class.
	 */
	public static final Operation INSTANCE = new RGBtoHSV();

	/*
	 * Creates a new convert operation with static operand 0 because it
	 * calculates cannot depend on this operand value.
	 */
	private RGBtoHSV() {
		super(UnitNumbers.INTEGER_0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.units.Operation#calculate(java.lang.Number)
	 */
	@Override
	public Number calculate(Number dynamicOperand) {
		CompoundNumber rgb = ColorUtil.toColorTriple(dynamicOperand);
		Number red = rgb.getValue(0);
		Number green = rgb.getValue(1);
		Number blue = rgb.getValue(2);
		Number maxRGB = Calculator.INSTANCE.max(Calculator.INSTANCE.max(red, green), blue);
		Number minRGB = Calculator.INSTANCE.min(Calculator.INSTANCE.min(red, green), blue);

		Number value = maxRGB;
		Number maxMinusMin = Calculator.INSTANCE.subtract(maxRGB, minRGB);
		// A black input (max zero) gets saturation 0 instead of dividing by zero, and then hue 0
		// below.
		Number saturation = Calculator.INSTANCE.isZero(maxRGB) ? UnitNumbers.INTEGER_0 : Calculator.INSTANCE.divide(
				maxMinusMin, maxRGB);

		Number hue;
		if (Calculator.INSTANCE.isZero(saturation)) {
			hue = UnitNumbers.INTEGER_0;
		} else {
			// Checks red first, then green, so on ties red wins over green and green over blue.
			// Example (1, 0, 0.5): red branch gives (0 - 0.5) / 1 = -0.5, times 60 is -30, wrapped
			// to 330; (0, 0, 1) takes the blue branch: 4 + 0 = 4, giving 240.
			if (red == maxRGB) {
				hue = prepareHue(green, blue, maxMinusMin);
			} else if (green == maxRGB) {
				hue = Calculator.INSTANCE.add(UnitNumbers.INTEGER_2, prepareHue(blue, red, maxMinusMin));
			} else {
				hue = Calculator.INSTANCE.add(UnitNumbers.INTEGER_4, prepareHue(red, green, maxMinusMin));
			}
			hue = Calculator.INSTANCE.multiply(UnitNumbers.INTEGER_60, hue);
			hue = ColorUtil.normalizeHue(hue);
		}
		return new CompoundNumber(hue, saturation, value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.units.Operation#inverse()
	 */
	@Override
	public Operation inverse() {
		return HSVtoRGB.INSTANCE;
	}

	private static Number prepareHue(Number firstComponent, Number secondComponent, Number maxMinusMin) {
		// maxMinusMin is nonzero here because this is only called when saturation is nonzero.
		return Calculator.INSTANCE.divide(Calculator.INSTANCE.subtract(firstComponent, secondComponent), maxMinusMin);
	}
}
