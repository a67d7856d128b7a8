package com.zalnoren.mbs.services.units.operation;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.services.units.Operation;

/**
 * Raises the fixed base to the power of the operand; its inverse takes the logarithm to that base.
 */
public final class ExponentiationOperation extends Operation {

	/**
	 * Creates the operation with the given base.
	 */
	public ExponentiationOperation(Number staticOperand) {
		super(staticOperand);
	}

	@Override
	public Number calculate(Number operand) {
		// The operand is the exponent; the fixed operand is the base.
		return Calculator.exp(staticOperand, operand);
	}

	@Override
	public Operation inverse() {
		// Kept so that the inverse of the inverse is this same instance, not a new one.
		final ExponentiationOperation exponentiation = this;
		return new Operation(staticOperand) {
			@Override
			public Number calculate(Number operand) {
				// The logarithm to the same base undoes calculate.
				return Calculator.log(staticOperand, operand);
			}

			@Override
			public Operation inverse() {
				return exponentiation;
			}
		};
	}
}
