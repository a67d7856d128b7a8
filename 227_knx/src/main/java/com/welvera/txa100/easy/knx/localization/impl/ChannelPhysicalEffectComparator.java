/*
 * Orders channels by product individual address and then by channel index. In both comparisons a
 * null value sorts after any non-null one. When both addresses are null the comparison falls
 * through to the index.
 */
package com.welvera.txa100.easy.knx.localization.impl;

import com.welvera.easy.channel.model.Channel;

import java.util.Comparator;

public class ChannelPhysicalEffectComparator implements Comparator<Channel> {

	@Override
	public int compare(Channel o1, Channel o2) {
		int compare = compareIndividualAddress(o1, o2);
		if(compare == 0) {
			compare = compareIndex(o1, o2);
		}
		return compare;
	}

	private int compareIndividualAddress(Channel o1, Channel o2) {
		if(o1.getProductIndividualAddress() != null && o2.getProductIndividualAddress() != null) {
			return o1.getProductIndividualAddress().compareTo(o2.getProductIndividualAddress());
		}
		return compareNullity(o1.getProductIndividualAddress(), o2.getProductIndividualAddress());
	}

	private int compareIndex(Channel o1, Channel o2) {
		if(o1.getIndex() != null && o2.getIndex() != null) {
			return o1.getIndex().compareTo(o2.getIndex());
		}
		return compareNullity(o1.getIndex(), o2.getIndex());
	}

	/**
	 * Only meaningful when at least one value is null: null versus non-null gives 1, placing the
	 * null after; both null gives 0.
	 */
	private int compareNullity(Object o1, Object o2) {
		if(o1 == null && o2 != null) {
			return 1;
		}
		if(o1 != null && o2 == null) {
			return -1;
		}
		return 0;
	}

}
