package com.zalnoren.mbs.impl.services.units.color;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

import java.math.BigDecimal;

/**
 * Represents operation that converts XYY quantity value to SRGB one.
 */
public final class XYYtoSRGB extends Operation {

	/**
	 * The only one instance of the <code>XYYtoSRGB</code> class.
	 */
	public static final Operation INSTANCE = new XYYtoSRGB();

	/*
	 * Creates a new convert operation with static operand 0 because it
	 * calculates cannot depend on this operand value.
	 */
	public XYYtoSRGB() {
		super(UnitNumbers.INTEGER_0);
	}

	private static final BigDecimal M00 = new BigDecimal("3.2409699419045213439");

	private static final BigDecimal M01 = new BigDecimal("-1.5373831775700934580");

	private static final BigDecimal M02 = new BigDecimal("-0.49861076029300328366");

	private static final BigDecimal M10 = new BigDecimal("-0.96924363628087982617");

	private static final BigDecimal M11 = new BigDecimal("1.8759675015077206678");

	private static final BigDecimal M12 = new BigDecimal("0.041555057407175612480");

	private static final BigDecimal M20 = new BigDecimal("0.055630079696993608457");

	private static final BigDecimal M21 = new BigDecimal("-0.20397695888897656433");

	private static final BigDecimal M22 = new BigDecimal("1.0569715142428785606");

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.units.Operation#calculate(java.lang.Number)
	 */
	@Override
	public Number calculate(Number dynamicOperand) {
		CompoundNumber xyy = ColorUtil.toColorTriple(dynamicOperand);
		Number xx = xyy.getValue(0);
		Number yy = xyy.getValue(1);

		// Coordinate computation at y == 0 from xyY to XYZ mapping
		Number x, y, z;

		// The XYZ values. Set them to black in case the denominator is zero.
		// (x, y, z will be set to 0 if yy == 0)
		if (Calculator.INSTANCE.isZero(yy)) {
			x = y = z = UnitNumbers.INTEGER_0;
		} else {
			// Compute XYZ from xyY mapping
			y = xyy.getValue(2);
			// X = Y/y * x and Z = Y/y * (1 - x - y); for x 0.3127, y 0.3290 and Y 1 this gives X
			// about 0.9505 and Z about 1.089.
			Number tmp = Calculator.INSTANCE.divide(y, yy);
			x = Calculator.INSTANCE.multiply(tmp, xx);
			Number tmp1 = Calculator.INSTANCE.add(xx, yy);
			Number tmp2 = Calculator.INSTANCE.subtract(UnitNumbers.INTEGER_1, tmp1);
			z = Calculator.INSTANCE.multiply(tmp, tmp2);
		}

		// Map XYZ to RGB
		Number red = Calculator.INSTANCE.multiply(M00, x);
		red = Calculator.INSTANCE.add(red, Calculator.INSTANCE.multiply(M01, y));
		red = Calculator.INSTANCE.add(red, Calculator.INSTANCE.multiply(M02, z));
		Number green = Calculator.INSTANCE.multiply(M10, x);
		green = Calculator.INSTANCE.add(green, Calculator.INSTANCE.multiply(M11, y));
		green = Calculator.INSTANCE.add(green, Calculator.INSTANCE.multiply(M12, z));
		Number blue = Calculator.INSTANCE.multiply(M20, x);
		blue = Calculator.INSTANCE.add(blue, Calculator.INSTANCE.multiply(M21, y));
		blue = Calculator.INSTANCE.add(blue, Calculator.INSTANCE.multiply(M22, z));

		// gamma correct the rgb values
		return new CompoundNumber(fixGamma(red), fixGamma(green), fixGamma(blue));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.units.Operation#inverse()
	 */
	@Override
	public Operation inverse() {
		return SRGBtoXYY.INSTANCE;
	}

	private static Number fixGamma(Number component) {
		// Inverse of the gamma in SRGBtoXYY: above 0.0031308 the curve 1.055 * c^(1/2.4) - 0.055
		// is used, otherwise c * 12.92, so both sides meet near 0.04045.
		if (0 < Calculator.INSTANCE.compare(component, ColorUtil.GF5)) {
			Number n = Calculator.INSTANCE.divide(UnitNumbers.INTEGER_1, ColorUtil.GF3);
			n = Calculator.exp(component, n);
			n = Calculator.INSTANCE.multiply(ColorUtil.GF6, n);
			return Calculator.INSTANCE.subtract(n, ColorUtil.GF2);
		} else {
			return Calculator.INSTANCE.multiply(component, ColorUtil.GF4);
		}
	}
}
