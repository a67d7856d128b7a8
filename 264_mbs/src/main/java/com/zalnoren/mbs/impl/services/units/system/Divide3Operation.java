/*
 * Divides each value of a three-element CompoundNumber by the divisor stored in the Operation base
 * class, computing every component through Calculator.INSTANCE. Null input, a compound of any
 * other size and a plain Number all end in IllegalArgumentException. inverse() pairs it with a
 * Multiply3Operation on the same divisor.
 */
package com.zalnoren.mbs.impl.services.units.system;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

/**
 * This operation divides a triple number with the static divisor.
 * 
 */
public final class Divide3Operation extends Operation {

    /**
     * Creates new <code>Divide3Operation</code> with known divisor.
     * 
     * @param staticOperand the divisor
     */
    public Divide3Operation(Number staticOperand) {
        super(staticOperand);
    }

    /**
     * {@inheritDoc}
     */
    public Number calculate(Number operand) {
        if (null == operand) {
            throw new IllegalArgumentException(
                    "The operand is null"); //$NON-NLS-1$
        } else if (operand instanceof CompoundNumber) {
            // Only exactly three components are accepted, and the size is checked before any
            // component is read, so a two- or four-element compound fails here.
            if (3 != ((CompoundNumber) operand).size()) {
                throw new IllegalArgumentException(
                        "3 elements compound number is expected, but was: " //$NON-NLS-1$
                                + ((CompoundNumber) operand).size() + '.');
            }
            // The three quotients keep their positions, so with divisor 1000 the triple (5000,
            // 2000, 1000) yields (5, 2, 1).
            return new CompoundNumber(Calculator.INSTANCE.divide(
                    ((CompoundNumber) operand).getValue(0), staticOperand),
                    Calculator.INSTANCE.divide(
                            ((CompoundNumber) operand).getValue(1),
                            staticOperand),
                    Calculator.INSTANCE.divide(
                            ((CompoundNumber) operand).getValue(2),
                            staticOperand));
        }
        // Reached only for a non-null Number that is not a CompoundNumber.
        throw new IllegalArgumentException(
                "Compound number is expected, but was: " + operand.getClass() //$NON-NLS-1$
                        + '.');
    }

    /**
     * {@inheritDoc}
     * 
     * Returns {@link Multiply3Operation}.
     */
    public Operation inverse() {
        return new Multiply3Operation(staticOperand);
    }
}
