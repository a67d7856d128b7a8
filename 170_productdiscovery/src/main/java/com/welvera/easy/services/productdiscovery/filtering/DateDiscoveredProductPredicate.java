/*
 * Accepts a discovered product only when its discovery date falls within an inclusive range, from
 * the first constructor date to the second.
 */
package com.welvera.easy.services.productdiscovery.filtering;

import com.google.common.base.Predicate;
import com.welvera.easy.product.model.DiscoveredProduct;

import org.joda.time.DateTime;

public class DateDiscoveredProductPredicate implements Predicate<DiscoveredProduct>{

	private final DateTime beforeDate;
	private final DateTime afterDate;

	public DateDiscoveredProductPredicate(DateTime start, DateTime end){
		this.beforeDate = start;
		this.afterDate= end;
	}
	
	@Override
	public boolean apply(DiscoveredProduct input) {
		// Both bounds are inclusive: with start 10:00 and end 12:00, products found at exactly
		// 10:00 or 12:00 pass.
		return !input.getDiscoveredDate().isBefore(beforeDate) && !input.getDiscoveredDate().isAfter(afterDate); 
	}
}
