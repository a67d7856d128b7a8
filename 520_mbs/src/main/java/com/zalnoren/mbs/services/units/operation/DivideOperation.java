package com.zalnoren.mbs.services.units.operation;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.services.units.Operation;

/**
 * Divides the operand by the fixed divisor.
 */
public final class DivideOperation extends Operation {

	/**
	 * Creates the operation with the given divisor.
	 */
	public DivideOperation(Number staticOperand) {
		super(staticOperand);
	}

	@Override
	public Number calculate(Number operand) {
		// The inverse multiplies by the same operand, so a conversion into this unit undoes this
		// step.
		return Calculator.INSTANCE.divide(operand, staticOperand);
	}

	@Override
	public Operation inverse() {
		// Dividing and then multiplying by the same operand gets back the value passed to
		// calculate.
		return new MultiplyOperation(staticOperand);
	}
}
