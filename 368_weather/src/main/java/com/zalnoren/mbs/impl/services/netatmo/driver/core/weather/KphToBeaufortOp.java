/*
 * Converts wind speed from km/h to Beaufort as cbrt(v²/9) and back as 3·B^1.5; each direction's
 * inverse() builds the other.
 */
package com.zalnoren.mbs.impl.services.netatmo.driver.core.weather;

import com.zalnoren.mbs.services.units.Operation;

public class KphToBeaufortOp extends Operation {
	public KphToBeaufortOp() {
		super(0);
	}

	@Override
	public Number calculate(Number dynamicOperand) {
		// km/h to beaufort
		double beaufort = Math.cbrt(Math.pow(dynamicOperand.doubleValue(), 2.0) / 9.0);
		return beaufort;
	}

	@Override
	public Operation inverse() {
		return new InverseOp();
	}

	public class InverseOp extends Operation {
		public InverseOp() {
			super(0);
		}

		@Override
		public Number calculate(Number dynamicOperand) {
			// km/h from beaufort
			double kph = 3.0 * Math.pow(dynamicOperand.doubleValue(), 1.5);
			return kph;
		}

		@Override
		public Operation inverse() {
			return new KphToBeaufortOp();
		}
	}
}
