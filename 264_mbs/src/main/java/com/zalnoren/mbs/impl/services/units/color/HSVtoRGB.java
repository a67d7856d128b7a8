/*
 * Converts a hue/saturation/value triple into red/green/blue as a singleton Operation whose
 * inverse is RGBtoHSV. The operand passes through ColorUtil.toColorTriple, so a packed int is also
 * accepted and read as three 0..1 fractions. Zero saturation gives a gray of the value; otherwise
 * the hue is wrapped, split into six 60-degree sextants, and three derived values are placed into
 * red, green and blue by the sextant index.
 */
package com.zalnoren.mbs.impl.services.units.color;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

/**
 * Represents operation that converts HSV quantity value to RGB one.
 */
public final class HSVtoRGB extends Operation {

	/**
	 * The only one instance of the <code>HSVtoRGB</code> class.
	 */
	public static final Operation INSTANCE = new HSVtoRGB();

	/*
	 * Creates a new convert operation with static operand 0 because it
	 * calculates cannot depend on this operand value.
	 */
	private HSVtoRGB() {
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
		CompoundNumber hsb = ColorUtil.toColorTriple(dynamicOperand);
		Number hue = hsb.getValue(0);
		Number saturation = hsb.getValue(1);
		Number value = hsb.getValue(2);

		Number red, green, blue;
		// With no saturation the hue is never read, so an out-of-range hue is harmless here.
		if (Calculator.INSTANCE.isZero(saturation)) {
			red = value;
			green = value;
			blue = value;
		} else {
			// Make sure 0 <= h < 360
			hue = ColorUtil.normalizeHue(hue);
			// h is now in [0, 360)
			Number sextant = Calculator.INSTANCE.divide(hue, UnitNumbers.INTEGER_60);
			Number sextantFloor = Calculator.INSTANCE.floor(sextant);
			Number sextantFraction = Calculator.INSTANCE.subtract(sextant, sextantFloor);
			// Example h=90, s=1, v=1: sextant 1.5, floor 1, fraction 0.5, so first = 0, the
			// product is 0.5, second = 0.5, third = 0.5, and case 1 yields (0.5, 1, 0).
			Number firstColorComponent = Calculator.INSTANCE.multiply(value, Calculator.INSTANCE.subtract(
					UnitNumbers.INTEGER_1, saturation));
			// value * s * sextantFraction
			Number valueSaturationFraction = Calculator.INSTANCE.multiply(value,
					Calculator.INSTANCE.multiply(saturation, sextantFraction));
			Number secondColorComponent = Calculator.INSTANCE.subtract(value, valueSaturationFraction);
			Number thirdColorComponent = Calculator.INSTANCE.add(firstColorComponent, valueSaturationFraction);
			// After normalizeHue the floor is 0 to 5; any other index falls to the default, which
			// throws ArithmeticException.
			switch (sextantFloor.intValue()) {
			case 0:
				red = value;
				green = thirdColorComponent;
				blue = firstColorComponent;
				break;
			case 1:
				red = secondColorComponent;
				green = value;
				blue = firstColorComponent;
				break;
			case 2:
				red = firstColorComponent;
				green = value;
				blue = thirdColorComponent;
				break;
			case 3:
				red = firstColorComponent;
				green = secondColorComponent;
				blue = value;
				break;
			case 4:
				red = thirdColorComponent;
				green = firstColorComponent;
				blue = value;
				break;
			case 5:
				red = value;
				green = firstColorComponent;
				blue = secondColorComponent;
				break;
			default:
				throw new ArithmeticException("Hue value '" + hue + "' value is out of range.");
			}
		}

		return new CompoundNumber(red, green, blue);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.units.Operation#inverse()
	 */
	@Override
	public Operation inverse() {
		return RGBtoHSV.INSTANCE;
	}
}
