/*
 * Builds, on the first getter call, the list of layout strategies for TXA100 reports: input
 * channel order, output channel order and product order, in that order. Later calls return the
 * same collection instance without rebuilding it.
 */
package com.welvera.easy.services.reportgenerator.layout;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.layout.channel.TXA100InputChannelOrderLayoutStrategyServiceImpl;
import com.welvera.easy.services.reportgenerator.layout.channel.TXA100OutputChannelOrderLayoutStrategyServiceImpl;
import com.welvera.easy.services.reportgenerator.layout.product.TXA100ProductOrderLayoutStrategyServiceImpl;
import com.hg.osgi.fwk.services.reportgenerator.LayoutStrategyService;

import java.util.ArrayList;
import java.util.Collection;

public class LayoutStrategyFactory {

	/**
	 * Stays null until getLayoutStrategyServices runs init.
	 */
	private Collection<LayoutStrategyService<TXA100ReportData>> layoutStrategyServices;

	/**
	 * @return the layout strategy services for a TXA100Report, created on first call
	 */
	public Collection<LayoutStrategyService<TXA100ReportData>> getLayoutStrategyServices() {
		if(layoutStrategyServices==null){
			init();
		}
		return layoutStrategyServices;
	}

	private void init() {
		// The ArrayList keeps the insertion order, so callers iterate the strategies as added
		// below.
		this.layoutStrategyServices = new ArrayList<LayoutStrategyService<TXA100ReportData>>();
		layoutStrategyServices.add(new TXA100InputChannelOrderLayoutStrategyServiceImpl());
		layoutStrategyServices.add(new TXA100OutputChannelOrderLayoutStrategyServiceImpl());
		layoutStrategyServices.add(new TXA100ProductOrderLayoutStrategyServiceImpl());
	}
}
