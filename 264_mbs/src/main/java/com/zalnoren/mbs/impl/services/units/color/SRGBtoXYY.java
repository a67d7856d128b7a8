package com.zalnoren.mbs.impl.services.units.color;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

import java.math.BigDecimal;

/**
 * Represents operation that converts SRGB quantity value to XYY one.
 */
public final class SRGBtoXYY extends Operation {

	/**
	 * The only one instance of the <code>SRGBtoXYY</code> class.
	 */
	public static final Operation INSTANCE = new SRGBtoXYY();

	/*
	 * Creates a new convert operation with static operand 0 because it
	 * calculates cannot depend on this operand value.
	 */
	public SRGBtoXYY() {
		super(UnitNumbers.INTEGER_0);
	}

	private static final BigDecimal M00 = new BigDecimal("0.41239079926595948126");

	private static final BigDecimal M01 = new BigDecimal("0.35758433938387796370");

	private static final BigDecimal M02 = new BigDecimal("0.18048078840183428751");

	private static final BigDecimal M10 = new BigDecimal("0.21263900587151035753");

	private static final BigDecimal M11 = new BigDecimal("0.71516867876775592740");

	private static final BigDecimal M12 = new BigDecimal("0.072192315360733715004");

	private static final BigDecimal M20 = new BigDecimal("0.019330818715591850684");

	private static final BigDecimal M21 = new BigDecimal("0.11919477979462598790");

	private static final BigDecimal M22 = new BigDecimal("0.95053215224966058089");

	/**
	 * Zero luminance has no defined chromaticity, so x 0.3127 and y 0.3290 with Y 0 are returned.
	 */
	private static final CompoundNumber BLACK = new CompoundNumber(new BigDecimal("0.3127"), new BigDecimal("0.3290"),
			UnitNumbers.INTEGER_0);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.mbs.services.units.Operation#calculate(java.lang.Number)
	 */
	@Override
	public Number calculate(Number dynamicOperand) {
		CompoundNumber rgb = ColorUtil.toColorTriple(dynamicOperand);
		Number red = fixGamma(rgb.getValue(0));
		Number green = fixGamma(rgb.getValue(1));
		Number blue = fixGamma(rgb.getValue(2));

		// Rows of the M matrix give X, Y and Z from linear red, green and blue; for white (1, 1,
		// 1) the Y row sums to 1.
		Number x = Calculator.INSTANCE.multiply(M00, red);
		x = Calculator.INSTANCE.add(x, Calculator.INSTANCE.multiply(M01, green));
		x = Calculator.INSTANCE.add(x, Calculator.INSTANCE.multiply(M02, blue));

		Number y = Calculator.INSTANCE.multiply(M10, red);
		y = Calculator.INSTANCE.add(y, Calculator.INSTANCE.multiply(M11, green));
		y = Calculator.INSTANCE.add(y, Calculator.INSTANCE.multiply(M12, blue));

		Number z = Calculator.INSTANCE.multiply(M20, red);
		z = Calculator.INSTANCE.add(z, Calculator.INSTANCE.multiply(M21, green));
		z = Calculator.INSTANCE.add(z, Calculator.INSTANCE.multiply(M22, blue));

		// After this point: 0 <= x, y, z <= 1

		// Compute the common denominator of the coordinates, as it changes with
		// each XYZ value, and we have to rescale x and y: x = X/(X+Y+Z), y =
		// Y/(X+Y+Z)
		Number nn = Calculator.INSTANCE.add(x, Calculator.INSTANCE.add(y, z));
		if (Calculator.INSTANCE.isZero(nn)) {
			// All values are zero, then return black.
			return BLACK;
		} else {
			// The third component is the luminance Y itself, not a normalised value.
			return new CompoundNumber(Calculator.INSTANCE.divide(x, nn), Calculator.INSTANCE.divide(y, nn), y);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalnoren.mbs.services.units.Operation#inverse()
	 */
	@Override
	public Operation inverse() {
		return XYYtoSRGB.INSTANCE;
	}

	private static Number fixGamma(Number component) {
		// Above 0.04045 the curve ((c + 0.055) / 1.055) ^ 2.4 is used; at or below it the linear
		// segment c / 12.92, e.g. 0.02 gives about 0.00155.
		if (0 < Calculator.INSTANCE.compare(component, ColorUtil.GF1)) {
			Number n = Calculator.INSTANCE.add(component, ColorUtil.GF2);
			return Calculator.exp(Calculator.INSTANCE.divide(n, ColorUtil.GF6), ColorUtil.GF3);
		} else {
			return Calculator.INSTANCE.divide(component, ColorUtil.GF4);
		}
	}
}
