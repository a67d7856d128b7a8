/*
 * Layout strategy for TXA100 reports requested with the productorder order, selected by exact,
 * case-sensitive string matches in doMatch. renderData sorts the report's products with the
 * comparator chosen from the report's own product layout strategy.
 */
package com.welvera.easy.services.reportgenerator.layout.product;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.hg.osgi.fwk.services.reportgenerator.LayoutStrategyService;

public class TXA100ProductOrderLayoutStrategyServiceImpl implements LayoutStrategyService<TXA100ReportData> {

	@Override
	public boolean doMatch(String reportType, String order) {
		return "TXA100".equals(reportType)
				&& "productorder".equals(order);
	}

	@Override
	public void renderData(TXA100ReportData reportData) {
		reportData.sortProducts(ProductReportDOComparatorUtils.getProductComparator(reportData.getProductLayoutStrategy()));
	}

}
