package com.zalnoren.mbs.services.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.units.Quantity;

import java.util.Collections;
import java.util.List;

/**
 * Represents a range for an {@link Actuator} or {@link Setpoint}.
 * 
 * @param <Q>
 *            the quantity of the actuator value or setpoint value
 */
@Version("1.0.0")
public final class Range<Q extends Quantity<Q>> {

	private final Q min;

	private final Q max;

	private final Q step;

	private final List<Q> possibleValues;

	/**
	 * Creates a new range.
	 * 
	 * @param min
	 *            the minimum value, may be <code>null</code> if at least one
	 *            possible value exists
	 * @param max
	 *            the maximum value, may be <code>null</code> if at least one
	 *            possible value exists
	 * @param step
	 *            the step in which the value can be changed inside the range
	 * @param possibleValues
	 *            the possible values, may only contain certain values from the
	 *            given range
	 * 
	 * @throws IllegalArgumentException
	 *             if the minimum, maximum, step and possible values are all
	 *             <code>null</code>, or if possible values are empty
	 */
	@Constructor({ "min", "max", "step", "possibleValues" })
	public Range(final Q min, final Q max, final Q step, List<Q> possibleValues) {		
		// A null list is accepted if at least one of min, max or step is set. For example, new
		// Range(null, null, step, null) passes.
		if (null == possibleValues) {
			if (null == min && null == max && null == step) {
				throw new IllegalArgumentException("Min, max, step and possible values cannot be null together");
			}
		} else if (possibleValues.isEmpty()) {
			throw new IllegalArgumentException("The possible values cannot be empty");
		} else {
			// Wraps rather than copies; callers cannot modify the list through getPossibleValues.
			possibleValues = Collections.unmodifiableList(possibleValues);
		}
		
		this.min = min;
		this.max = max;
		this.step = step;
		this.possibleValues = possibleValues;
	}

	/**
	 * @return the minimum value; may be <code>null</code> when possible values
	 *         are provided
	 */
	@Description("Represents the minimum value.")
	public Q getMin() {
		return min;
	}

	/**
	 * @return the maximum value; may be <code>null</code> when possible values
	 *         are provided
	 */
	@Description("Represents the maximum value.")
	public Q getMax() {
		return max;
	}

	/**
	 * @return the step
	 */
	@Description("Represents the step.")
	public Q getStep() {
		return step;
	}

	/**
	 * @return the possible values
	 */
	@Description("Represents the possible values.")
	public List<Q> getPossibleValues() {
		return possibleValues;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		// Q is erased at run time, so the cast is unchecked and only the field values decide
		// equality.
		if (obj instanceof Range) {
			final Range<Q> another = (Range<Q>) obj;
			return areEqual(min, another.min) && areEqual(max, another.max) && areEqual(step, another.step)
					&& areEqual(possibleValues, another.possibleValues);
		}

		return false;
	}

	/**
	 * Each non-null field folds in as acc = acc * 31 + hash, starting at 1, and null fields are
	 * skipped. For example, min hash 5, max hash 7 and no other fields give 1*31+5 = 36, then
	 * 36*31+7 = 1123.
	 */
	@Override
	public int hashCode() {
		int hashCode = 31;
		int multiplier = 1;
		if (null != min) {
			multiplier = multiplier * hashCode + min.hashCode();
		}
		if (null != max) {
			multiplier = multiplier * hashCode + max.hashCode();
		}
		if (null != step) {
			multiplier = multiplier * hashCode + step.hashCode();
		}
		if (null != possibleValues) {
			multiplier = multiplier * hashCode + possibleValues.hashCode();
		}
		return multiplier;
	}

	/**
	 * Null-safe equality, so optional fields compare equal when both are null.
	 */
	private static boolean areEqual(final Object firstObject, final Object secondObject) {
		if (null == firstObject) {
			return null == secondObject;
		}

		return firstObject.equals(secondObject);
	}

}
