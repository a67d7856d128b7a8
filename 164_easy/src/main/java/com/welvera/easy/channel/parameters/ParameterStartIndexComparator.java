/*
 * Orders parameters by start index and then by bit offset, placing parameters without a start
 * index first.
 */
package com.welvera.easy.channel.parameters;

import com.welvera.easy.channel.model.Parameter;

import java.util.Comparator;

public class ParameterStartIndexComparator implements Comparator<Parameter>
{
	@Override
	public int compare(final Parameter o1, final Parameter o2)
	{

		if ((o1.getStartIndex() != null) && (o2.getStartIndex() != null))
		{
			int result = o1.getStartIndex().compareTo(o2.getStartIndex());

			if (result == 0)
			{
				// Reached only with equal start indexes, where both bit offsets must be non-null;
				// (start 2, bit 3) sorts before (start 2, bit 5).
				result = o1.getBitOffset().compareTo(o2.getBitOffset());
			}
			
			return result;
		}
		else
		{
			return compareNullity(o1.getStartIndex(), o2.getStartIndex());
		}
	}

	/**
	 * Called only when at least one start index is null: null sorts before non-null, and two nulls
	 * compare equal without looking at bit offsets.
	 */
	private int compareNullity(final Object o1, final Object o2)
	{
		int compare = 0;
		if ((o1 == null) && (o2 != null))
		{
			compare = -1;
		}
		else
		{
			if ((o1 != null) && (o2 == null))
			{
				compare = 1;
			}
		}
		return compare;
	}

}
