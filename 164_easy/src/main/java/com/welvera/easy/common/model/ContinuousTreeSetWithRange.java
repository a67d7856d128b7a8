/*
 * Hands out integer identifiers from a Range and reuses released values first. The set itself
 * holds the values in use, and freeItems holds gaps below the highest one. generateNewItem takes
 * the lowest gap, otherwise last() + 1 if that is still in range, otherwise the lowest unused
 * value found by scanning the whole range, and then adds its result to the set. remove(Integer)
 * moves a value into freeItems, and initItems rebuilds the gaps from scratch.
 */
package com.welvera.easy.common.model;

import java.util.Collection;
import java.util.TreeSet;

public class ContinuousTreeSetWithRange extends TreeSet<Integer> {

	private static final long serialVersionUID = -434521161663030523L;
	private TreeSet<Integer> freeItems = new TreeSet<>();
	private Range<Integer> range;

	public ContinuousTreeSetWithRange(Range<Integer> range) {
		this.range = range;
	}

	public Range<Integer> getRange() {
		return range;
	}

	public boolean remove(Integer value) {
		if (super.remove(value)) {
			return freeItems.add(value);
		} else {
			return false;
		}
	}

	@Override
	public void clear() {
		freeItems.clear();
		super.clear();
	}

	/**
	 * Example: with range 1..10 holding {1, 2, 3} and no gaps, it returns 4; with 10 in use and no
	 * gaps, it scans up from 1; it returns null when every value is taken.
	 */
	public Integer generateNewItem() {
		Integer generatedItem = null;
		if (this.isEmpty() && this.freeItems.isEmpty()) {
			generatedItem = this.range.getLow();
		} else {
			if (this.freeItems.isEmpty()) {
				Integer tempValue = this.last() + 1;
				if (this.range.contains(tempValue)) {
					generatedItem = tempValue;
				}
			} else {
				generatedItem = this.freeItems.first();
				this.freeItems.remove(generatedItem);
			}
		}

		if (generatedItem == null) {
			generatedItem = browseAllItems();
		}
		if (generatedItem != null) {
			this.add(generatedItem);
		}

		return generatedItem;
	}

	private Integer browseAllItems() {

		for (int i = this.range.getLow(); i <= this.range.getHigh(); i++) {
			if (!this.contains(i)) {
				return i;
			}
		}
		return null;
	}

	public void initItems(Collection<Integer> items, boolean clearRepository) {
		if (clearRepository) {
			super.clear();
		}
		this.addAll(items);
		fillFreeItems();
	}

	/**
	 * Fill the freeItem set
	 */
	private void fillFreeItems() {
		this.freeItems.clear();
		if (!this.isEmpty()) {
			// Only gaps below the current highest value are recorded, because values above it come
			// from last() + 1.
			for (int i = this.range.getLow(); i < this.last(); i++) {
				if (!this.contains(i)) {
					this.freeItems.add(i);
				}
			}
		}
	}

	public boolean isInRange(Integer groupAddress) {
		return range != null && range.contains(groupAddress);
	}

}
