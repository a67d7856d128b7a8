package com.zalnoren.mbs.services.zwave.da.items.type.utils;

/**
 * Identifies a meter scale by its numeric id and whether it belongs to the second scale range.
 * Ids of the first range are ordered before those of the second range.
 */
public class MeterScaleId implements Comparable<MeterScaleId> {

	public final boolean isScale2;
	public final int id;

	public MeterScaleId(boolean isScale2, int id) {
		this.isScale2 = isScale2;
		this.id = id;
	}

	@Override
	public int compareTo(MeterScaleId another) {
		if(isScale2 == another.isScale2) {
			// The subtraction can overflow when ids are far apart; ids within byte range are
			// ordered correctly.
			return id - another.id;
		}
		// Every scale-2 id sorts after every first-range id, whatever the numbers: (true,0) >
		// (false,200).
		if(isScale2) {
			return 1;
		} else {
			return -1;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MeterScaleId)) return false;

		MeterScaleId that = (MeterScaleId) o;

		if (isScale2 != that.isScale2) return false;
		return id == that.id;
	}

	@Override
	public int hashCode() {
		int result = (isScale2 ? 1 : 0);
		result = 31 * result + id;
		return result;
	}
}
