/*
 * Orders requests for the request queues: priority first, then the product id taken from the
 * group, then priority group, then creation date. Each later step is reached only when all earlier
 * ones tie. At every step a null value sorts after a non-null one, and two nulls tie, so the next
 * step decides.
 */
package com.welvera.knxng.services.requestresponse.queue;

import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

import java.util.Comparator;

public class QueueRequestComparator implements Comparator<Request> {

	/** {@inheritDoc} */
	@Override
	public int compare(Request o1, Request o2) {
		int compare = comparePriority(o1, o2);
		if (compare == 0) {
			compare = compareGroup(o1, o2);
		}
		if (compare == 0) {
			compare = comparePriorityGroup(o1, o2);
		}
		if (compare == 0) {
			compare = compareCreationDate(o1, o2);
		}
		return compare;
	}

	private int comparePriority(Request o1, Request o2) {
		if (o1.getPriority() != null && o2.getPriority() != null) {
			// Uses the priority's own compareTo, so the lower value sorts first.
			return o1.getPriority().compareTo(o2.getPriority());
		} else {
			return compareNullity(o1.getPriority(), o2.getPriority());
		}
	}

	private int compareGroup(Request o1, Request o2) {
		// Reduces each group to its product id so that requests for one product sit together
		// within a priority. Ids compare as strings, e.g. "10" sorts before "9".
		final String firstGroup = EasyGroupFormatter.getIdOf(o1.getGroup(), "product");
		final String secondGroup = EasyGroupFormatter.getIdOf(o2.getGroup(), "product");
		if (firstGroup != null && secondGroup != null) {
			return firstGroup.compareTo(secondGroup);
		} else {
			return compareNullity(firstGroup, secondGroup);
		}
	}

	private int compareCreationDate(Request o1, Request o2) {
		if (o1.getCreationDate() != null && o2.getCreationDate() != null) {
			return o1.getCreationDate().compareTo(o2.getCreationDate());
		} else {
			return compareNullity(o1.getCreationDate(), o2.getCreationDate());
		}
	}

	private int comparePriorityGroup(Request o1, Request o2) {
		if (o1.getPriorityGroup() != null && o2.getPriorityGroup() != null) {
			return o1.getPriorityGroup().compareTo(o2.getPriorityGroup());
		} else {
			return compareNullity(o1.getPriorityGroup(), o2.getPriorityGroup());
		}
	}

	/**
	 * Returns 1 when only o1 is null, -1 when only o2 is null, else 0; e.g. a request without a
	 * creation date sorts after one that has it.
	 */
	private int compareNullity(Object o1, Object o2) {
		int compare = 0;
		if (o1 == null && o2 != null) {
			compare = 1;
		} else if (o1 != null && o2 == null) {
			compare = -1;
		}
		return compare;
	}

}
