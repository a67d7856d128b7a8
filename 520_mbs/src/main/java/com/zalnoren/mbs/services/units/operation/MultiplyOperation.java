package com.zalnoren.mbs.services.units.operation;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.services.units.Operation;

/**
 * Multiplies the operand by the fixed multiplier.
 */
public final class MultiplyOperation extends Operation {

	/**
	 * Creates the operation with the given multiplier.
	 */
	public MultiplyOperation(Number staticOperand) {
		super(staticOperand);
	}

	@Override
	public Number calculate(Number operand) {
		// The inverse divides by the same operand, so a conversion into this unit undoes this
		// step.
		return Calculator.INSTANCE.multiply(operand, staticOperand);
	}

	@Override
	public Operation inverse() {
		// Multiplying and then dividing by the same operand gets back the value passed to
		// calculate.
		return new DivideOperation(staticOperand);
	}
}
