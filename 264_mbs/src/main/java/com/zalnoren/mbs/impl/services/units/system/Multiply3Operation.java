/*
 * Multiplies each value of a three-element CompoundNumber by the multiplier stored in the
 * Operation base class, computing every component through Calculator.INSTANCE. Null input,
 * compounds of other sizes and plain Numbers end in IllegalArgumentException. inverse() returns a
 * Divide3Operation on the same multiplier, which SI3Prefix relies on to derive its fractional
 * prefixes.
 */
package com.zalnoren.mbs.impl.services.units.system;

import com.zalnoren.mbs.impl.services.units.Calculator;
import com.zalnoren.mbs.services.units.Operation;
import com.zalnoren.mbs.services.units.data.CompoundNumber;

/**
 * This operation multiplies a triple number with the static multiplier.
 * 
 */
public final class Multiply3Operation extends Operation {

    /**
     * Creates new <code>Multiply3Operation</code> with known multiplier.
     * 
     * @param staticOperand the multiplier
     */
    public Multiply3Operation(Number staticOperand) {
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
            // The size is checked before any component is read, so a wrong-sized compound never
            // reaches getValue.
            if (3 != ((CompoundNumber) operand).size()) {
                throw new IllegalArgumentException(
                        "3 elements compound number is expected, but was: " //$NON-NLS-1$
                                + ((CompoundNumber) operand).size() + '.');
            }
            // Each position is multiplied independently; with multiplier 1000 the triple (2, 3, 4)
            // becomes (2000, 3000, 4000).
            return new CompoundNumber(Calculator.INSTANCE.multiply(
                    ((CompoundNumber) operand).getValue(0), staticOperand),
                    Calculator.INSTANCE.multiply(
                            ((CompoundNumber) operand).getValue(1),
                            staticOperand),
                    Calculator.INSTANCE.multiply(
                            ((CompoundNumber) operand).getValue(2),
                            staticOperand));
        }
        // Any non-null Number other than a CompoundNumber ends here.
        throw new IllegalArgumentException(
                "Compound number is expected, but was: " //$NON-NLS-1$
                        + operand.getClass() + '.');
    }

    /**
     * {@inheritDoc}
     * 
     * Returns {@link Divide3Operation}.
     */
    public Operation inverse() {
        return new Divide3Operation(staticOperand);
    }
}
