/*
 * Closed interval between two comparable bounds; contains is true at both ends and false for null,
 * so Range(1, 10) contains 1 and 10 but not 11.
 */
package com.welvera.easy.common.model;

public class Range<E extends Comparable<E>> {

	private E low;
	private E high;

	public Range(E low, E high) {
		this.low = low;
		this.high = high;
	}

	public E getLow() {
		return low;
	}

	public E getHigh() {
		return high;
	}

	public boolean contains(E number) {
		if (number != null) {
			return number.compareTo(low) >= 0 && number.compareTo(high) <= 0;
		}
		return false;
	}
}
