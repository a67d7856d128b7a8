/*
 * Builds a time-ordered result of boolean measures of kind VALUE. pushData groups each MeasureItem
 * by the millis of its begin date. It creates an item the first time a date is seen, or reuses a
 * pre-filled slot, and then passes the value to that item. Because BooleanItemDataResultImpl keeps
 * only the latest Boolean, the last pushed value for a date wins. Values that are not Boolean are
 * logged by the item and ignored.
 */
package com.welvera.domovea.statistics.result.impl;

import com.welvera.domovea.statistics.enums.KindAggregateType;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.BooleanDataResult;
import com.welvera.domovea.statistics.result.item.BooleanItemDataResult;
import com.welvera.domovea.statistics.result.item.impl.BooleanItemDataResultImpl;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class BooleanDataResultImpl extends AbstractDataResult<BooleanItemDataResult> implements BooleanDataResult {

	public BooleanDataResultImpl(String measureDataType, PeriodAggregateType period, DateTime beginDate, DateTime endDate, Boolean expandRange) {
		super(measureDataType, KindAggregateType.VALUE, period, beginDate, endDate, expandRange);
	}
	
	@Override
	public void pushData(List<MeasureItem> values) {
		Iterator<MeasureItem> measureItemIterator = values.iterator();
		while (measureItemIterator.hasNext()) {
			MeasureItem measureItem = measureItemIterator.next();
			// A date outside the expanded grid, or off it by even a millisecond, gets its own new
			// entry, which the TreeMap sorts into place.
			if (!dataResult.containsKey(measureItem.getBeginDate().getMillis())) {
				dataResult.put(measureItem.getBeginDate().getMillis(), createItemDataResult(measureItem.getBeginDate()));
			}
			dataResult.get(measureItem.getBeginDate().getMillis()).updateItemResult(measureItem.getValue());
		}
	}

	@Override
	public BooleanItemDataResult createItemDataResult(DateTime date) {
		return new BooleanItemDataResultImpl(date);
	}
	
	public List<BooleanItemDataResult> getData() {
		return getDataInternal();
	}
	
}
