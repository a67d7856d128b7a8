/*
 * Builds a time-ordered result of kind MINMAX. pushData buckets each MeasureItem by its begin-date
 * millis, creating the item on first sight, and feeds the value to MinMaxItemDataResultImpl. That
 * item widens a running minimum and maximum, so all measures sharing a date fold into one range.
 * Double and Integer values count; other types are logged and ignored.
 */
package com.welvera.domovea.statistics.result.impl;

import com.welvera.domovea.statistics.enums.KindAggregateType;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.MinMaxDataResult;
import com.welvera.domovea.statistics.result.item.MinMaxItemDataResult;
import com.welvera.domovea.statistics.result.item.impl.MinMaxItemDataResultImpl;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class MinMaxDataResultImpl extends AbstractDataResult<MinMaxItemDataResult> implements MinMaxDataResult {

	public MinMaxDataResultImpl(String measureDataType, PeriodAggregateType period, DateTime beginDate, DateTime endDate, Boolean expandRange) {
		super(measureDataType, KindAggregateType.MINMAX, period, beginDate, endDate, expandRange);
	}
	
	@Override
	public void pushData(List<MeasureItem> values) {
		Iterator<MeasureItem> measureItemIterator = values.iterator();
		while (measureItemIterator.hasNext()) {
			MeasureItem measureItem = measureItemIterator.next();
			// An expanded slot is reused only on an exact millisecond match; any other date gets a
			// fresh item that the TreeMap sorts in.
			if (!dataResult.containsKey(measureItem.getBeginDate().getMillis())) {
				dataResult.put(measureItem.getBeginDate().getMillis(), createItemDataResult(measureItem.getBeginDate()));
			}
			dataResult.get(measureItem.getBeginDate().getMillis()).updateItemResult(measureItem.getValue());
		}
	}
	
	@Override
	public MinMaxItemDataResult createItemDataResult(DateTime date) {
		return new MinMaxItemDataResultImpl(date);
	}
	
	public List<MinMaxItemDataResult> getData() {
		return getDataInternal();
	}
	
}
