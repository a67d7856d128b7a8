package com.zalnoren.mbs.impl.services.cm;

import java.util.Comparator;

import org.osgi.framework.ServiceReference;

/**
 * Compares two ConfigurationPlugin ServiceReferences using their ranking values. In case when plugins are compared
 * it returns int value <=0 if the first plugin has < or = ranking than the second one. 
 */
class PluginComparator implements Comparator<ServiceReference<?>> {
	/**
	 * Ranking property; missing or non-Integer values count as 0.
	 */
	private static final String CM_RANK = "service.cmRanking";
	
	/**
	 * @return -1 is the first obect has less ranking than the second, 0 if they have equal rankings and 1 otherwise.
	 */
	public int compare(ServiceReference<?> o1, ServiceReference<?> o2) {
		int rank1 = getRanking(o1);
		int rank2 = getRanking(o2);
		
		// Ascending order, so lower ranking sorts first. Comparing explicitly avoids the overflow
		// that subtraction would hit, e.g. Integer.MIN_VALUE minus 1.
		return rank1 < rank2 ? -1 : rank1 == rank2 ? 0 : 1;
	}
	
	private static int getRanking(ServiceReference<?> obj) {
		try {
			Integer temp = (Integer) obj.getProperty(CM_RANK);
			return (temp == null ? 0 : temp.intValue());
		} catch (ClassCastException cce) {
			return 0;
		}
	}
}
