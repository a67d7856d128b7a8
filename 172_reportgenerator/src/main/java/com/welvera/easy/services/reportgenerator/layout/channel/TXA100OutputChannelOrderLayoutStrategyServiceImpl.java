/*
 * Layout strategy that applies only to report type "TXA100" with order "outputchannelorder". It
 * sorts the report's output channels with the comparator chosen from the output channel layout
 * strategy.
 */
package com.welvera.easy.services.reportgenerator.layout.channel;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.hg.osgi.fwk.services.reportgenerator.LayoutStrategyService;

public class TXA100OutputChannelOrderLayoutStrategyServiceImpl implements LayoutStrategyService<TXA100ReportData> {

	@Override
	public boolean doMatch(String reportType, String order) {
		// A null argument does not match, because equals is called on the literals.
		return "TXA100".equals(reportType) && "outputchannelorder".equals(order);
	}

	@Override
	public void renderData(TXA100ReportData reportData) {
		reportData.sortOutputChannels(ChannelReportDOComparatorUtils.getChannelComparator(reportData.getOutputChannelLayoutStrategy()));
	}
}
