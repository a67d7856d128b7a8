package com.zalnoren.mbs.services.units;

/**
 * One step of a unit transformation: calculates a value from a dynamic operand and a fixed
 * (static) operand, and knows the operation that undoes it.
 */
public abstract class Operation {

	/** The fixed operand of the operation. */
	protected final Number staticOperand;

	/**
	 * Creates the operation with the given fixed operand.
	 */
	protected Operation(Number staticOperand) {
		// Fixed for the life of the operation. Only the dynamic operand varies from one calculate
		// call to the next.
		this.staticOperand = staticOperand;
	}

	/**
	 * Applies the operation to the operand.
	 */
	public abstract Number calculate(Number operand);

	/**
	 * Returns the operation that undoes this one.
	 */
	public abstract Operation inverse();
}
