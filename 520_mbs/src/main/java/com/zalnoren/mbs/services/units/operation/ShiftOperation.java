package com.zalnoren.mbs.services.units.operation;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.services.units.Operation;

/**
 * Adds the fixed offset to the operand.
 */
public final class ShiftOperation extends Operation {

	/**
	 * Creates the operation with the given offset.
	 */
	public ShiftOperation(Number staticOperand) {
		super(staticOperand);
	}

	@Override
	public Number calculate(Number operand) {
		// The inverse adds the negated offset, so a conversion into this unit undoes the shift.
		return Calculator.INSTANCE.add(operand, staticOperand);
	}

	@Override
	public Operation inverse() {
		// Example: an offset of 5 gives an inverse that adds -5.
		return new ShiftOperation(Calculator.INSTANCE.negate(staticOperand));
	}
}
