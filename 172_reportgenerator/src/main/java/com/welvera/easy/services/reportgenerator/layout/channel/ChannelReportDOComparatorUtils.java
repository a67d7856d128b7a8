/*
 * Holds comparators for ChannelReportDO. The default one puts linked channels before unlinked ones
 * and then orders by numbered name. The other three order by a string key (translated locations
 * path, use or function, or commercial reference). They put a null key first and fall back to the
 * default comparator when keys are equal. getChannelComparator picks one of them from a
 * ReportLayoutStrategy.
 */
package com.welvera.easy.services.reportgenerator.layout.channel;

import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.layout.ReportDOComparatorUtils;

import java.util.Comparator;

public class ChannelReportDOComparatorUtils {

	private ChannelReportDOComparatorUtils() {
		super();
	}
	
	/**
	 * Example: a linked channel "2" comes before an unlinked channel "1". Between two linked
	 * channels, "1-2" comes before "1-10" because numeric parts are compared as integers.
	 */
	protected static final Comparator<ChannelReportDO> DEFAULT_CHANNEL_COMPARATOR= new Comparator<ChannelReportDO>() {
		@Override
		public int compare(ChannelReportDO o1, ChannelReportDO o2) {
			int result = ReportDOComparatorUtils.compareBoolean(o1.isLinked(), o2.isLinked());
			if(result == 0){
				result = ReportDOComparatorUtils.compareNumberedNames(o1.getName(), o2.getName());
			} 
			return result;			
		}
	};
	
	public static final Comparator<ChannelReportDO> TOPOLOGY_CHANNEL_COMPARATOR = new Comparator<ChannelReportDO>() {
		@Override
		public int compare(ChannelReportDO o1, ChannelReportDO o2) {
			// A null path sorts before a non-null one. When both paths are null the result is 0
			// and the default comparator is not consulted.
			if (o1.getCompleteTranslatedLocationsPath() == null
					|| o2.getCompleteTranslatedLocationsPath() == null) {
				// one is null
				return ReportDOComparatorUtils.compareNullParameters(o1.getCompleteTranslatedLocationsPath(),
						o2.getCompleteTranslatedLocationsPath());
			}
			// String.compareTo is case sensitive, so a path starting with "B" sorts before one
			// starting with "a".
			int result = o1.getCompleteTranslatedLocationsPath().compareTo(o2.getCompleteTranslatedLocationsPath());
			if (result == 0) {
				// same path
				return DEFAULT_CHANNEL_COMPARATOR.compare(o1, o2);
			} else {
				return result;
			}
		}
	};
	public static final Comparator<ChannelReportDO> FUNCTION_USE_CHANNEL_COMPARATOR = new Comparator<ChannelReportDO>() {
		@Override
		public int compare(ChannelReportDO o1, ChannelReportDO o2) {
			if (o1.getDisplayUseOrFunction() == null
					|| o2.getDisplayUseOrFunction() == null) {
				// one is null
				return ReportDOComparatorUtils.compareNullParameters(o1.getDisplayUseOrFunction(), o2
						.getDisplayUseOrFunction());
			}
			// Same null-first rule and tie fallback as the topology comparator, applied to the use
			// or function text.
			int result = o1.getDisplayUseOrFunction().compareTo(o2.getDisplayUseOrFunction());
			if (result == 0) {
				// same function/use
				return DEFAULT_CHANNEL_COMPARATOR.compare(o1, o2);
			} else {
				return result;
			}
		}
	};
	
	public static final Comparator<ChannelReportDO> CHANNEL_REFERENCE_COMPARATOR = new Comparator<ChannelReportDO>() {
		@Override
		public int compare(ChannelReportDO o1, ChannelReportDO o2) {
			if(o1.getProductCommercialReference() == null || o2.getProductCommercialReference() == null){
				//one is null
				return ReportDOComparatorUtils.compareNullParameters(o1.getProductCommercialReference(), o2.getProductCommercialReference());
			}
			// References are compared lexically, so "R10" sorts before "R9".
			int result = o1.getProductCommercialReference().compareTo(o2.getProductCommercialReference());
			if(result == 0){
				//same reference
				return DEFAULT_CHANNEL_COMPARATOR.compare(o1, o2);
			} else {
				return result;
			}			
		}
	};

	/**
	 * Return a comparator in function of the report layout strategy.
	 */
	public static final Comparator<ChannelReportDO> getChannelComparator(ReportLayoutStrategy reportLayoutStrategy){
		// A null strategy gives the default comparator.
		Comparator<ChannelReportDO> result = DEFAULT_CHANNEL_COMPARATOR;
		if(reportLayoutStrategy != null){
			switch (reportLayoutStrategy) {
				case TOPOLOGY:
					result = TOPOLOGY_CHANNEL_COMPARATOR;
					break;
				case USAGE:
					result = FUNCTION_USE_CHANNEL_COMPARATOR;
					break;
				case REFERENCE:
					result = CHANNEL_REFERENCE_COMPARATOR;
					break;
				// Enum values other than the three listed also get the default ordering.
				default:
					result = DEFAULT_CHANNEL_COMPARATOR;
					break;
			}
		}
		return result;
	}
}
