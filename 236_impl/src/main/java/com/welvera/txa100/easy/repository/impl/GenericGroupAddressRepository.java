/*
 * Wraps one ContinuousTreeSetWithRange of group addresses and forwards generation, removal,
 * clearing and range checks to it, returning null or doing nothing when that set is null.
 * Addresses gathered with addToInitList reach the set only when initialize runs, so callers fill
 * the list first and call initialize afterwards.
 */
package com.welvera.txa100.easy.repository.impl;

import com.welvera.easy.common.model.ContinuousTreeSetWithRange;
import com.welvera.easy.common.model.Range;

import java.util.ArrayList;
import java.util.List;

public class GenericGroupAddressRepository {

	/**
	 * Pending addresses for initialize; initialize does not empty this list, only clearInitList
	 * does, so entries carry over to the next initialize.
	 */
	private List<Integer> listInitAddress = new ArrayList<Integer>();
	private ContinuousTreeSetWithRange continuousTreeSetWithRange;

	public GenericGroupAddressRepository(final ContinuousTreeSetWithRange continuousTreeSetWithRange) {
		this.continuousTreeSetWithRange = continuousTreeSetWithRange;
	}

	public ContinuousTreeSetWithRange getContinuousTreeSetWithRange() {
		return this.continuousTreeSetWithRange;
	}

	/**
	 * @return the range of the underlying set, or null if there is none.
	 */
	public Range<Integer> getRange() {
		if (this.continuousTreeSetWithRange != null) {
			return this.continuousTreeSetWithRange.getRange();
		}
		return null;
	}

	/**
	 * Returns null when the set is null or yields nothing; GroupAddressRepositoryImpl turns that
	 * null into NO_FREE_ADDRESS.
	 */
	public Integer generateNewAddress() {
		if (this.getContinuousTreeSetWithRange() != null) {
			return this.getContinuousTreeSetWithRange().generateNewItem();
		}
		return null;
	}

	public void remove(int addressInt) {
		if (this.getContinuousTreeSetWithRange() != null) {
			this.getContinuousTreeSetWithRange().remove(addressInt);
		}
	}

	public void clear() {
		if (this.getContinuousTreeSetWithRange() != null) {
			this.getContinuousTreeSetWithRange().clear();
		}
	}

	public void initialize(boolean clearRepository) {
		this.continuousTreeSetWithRange.initItems(this.listInitAddress, clearRepository);
	}

	public void addToInitList(Integer address) {
		this.listInitAddress.add(address);
	}

	public void clearInitList() {
		this.listInitAddress.clear();
	}

	public boolean isInRange(Integer groupAddress) {
		return this.continuousTreeSetWithRange != null && this.continuousTreeSetWithRange.isInRange(groupAddress);
	}
}
