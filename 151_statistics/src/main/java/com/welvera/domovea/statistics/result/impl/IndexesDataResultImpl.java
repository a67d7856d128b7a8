/*
 * Builds a time-ordered result of index maps with kind SUBTRACT. pushData looks up the item for
 * each MeasureItem's begin-date millis, creating it if absent, and hands it the value.
 * IndexesItemDataResultImpl merges each map into its own, so several measures on one date combine,
 * and a later value for the same index overwrites an earlier one. Values that are not maps are
 * logged and skipped.
 */
package com.welvera.domovea.statistics.result.impl;

import com.welvera.domovea.statistics.enums.KindAggregateType;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.IndexesDataResult;
import com.welvera.domovea.statistics.result.item.IndexesItemDataResult;
import com.welvera.domovea.statistics.result.item.impl.IndexesItemDataResultImpl;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class IndexesDataResultImpl extends AbstractDataResult<IndexesItemDataResult> implements IndexesDataResult {

	public IndexesDataResultImpl(String measureDataType, PeriodAggregateType period, DateTime beginDate, DateTime endDate, Boolean expandRange) {
		super(measureDataType, KindAggregateType.SUBTRACT, period, beginDate, endDate, expandRange);
	}
	
	@Override
	public void pushData(List<MeasureItem> values) {
		Iterator<MeasureItem> measureItemIterator = values.iterator();
		while (measureItemIterator.hasNext()) {
			MeasureItem measureItem = measureItemIterator.next();
			// Reuses a slot pre-filled by range expansion when the millis match exactly; otherwise
			// a new, sorted entry is added.
			if (!dataResult.containsKey(measureItem.getBeginDate().getMillis())) {
				dataResult.put(measureItem.getBeginDate().getMillis(), createItemDataResult(measureItem.getBeginDate()));
			}
			dataResult.get(measureItem.getBeginDate().getMillis()).updateItemResult(measureItem.getValue());
		}
	}
	
	@Override
	public IndexesItemDataResult createItemDataResult(DateTime date) {
		return new IndexesItemDataResultImpl(date);
	}
	
	public List<IndexesItemDataResult> getData() {
		return getDataInternal();
	}
	
}
