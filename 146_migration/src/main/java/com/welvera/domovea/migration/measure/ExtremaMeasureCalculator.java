/*
 * Routes each timed value of ExtremaDataV1 days into the inherited period buckets and into
 * measureItem keyed by its exact instant; other DataV1 types are ignored.
 */
package com.welvera.domovea.migration.measure;

import com.welvera.domovea.migration.domov1.ddb.measure.data.DataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.extrema.ExtremaDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.extrema.ExtremaDayDataV1;

import java.text.ParseException;
import java.util.Map;
import java.util.NavigableMap;

import org.joda.time.DateTime;

public class ExtremaMeasureCalculator extends MinMaxMeasureCalculator {

	public ExtremaMeasureCalculator(String measureDataType) {
		super(measureDataType);
	}

	@Override
	public void addDataV1(DataV1 contentDataV1) {
		if (contentDataV1 instanceof ExtremaDataV1) {
			ExtremaDataV1 extremaContentData = (ExtremaDataV1) contentDataV1;
			for (ExtremaDayDataV1 extremaDayData : extremaContentData.getDaysData()) {
				DateTime dayBegin = extremaContentData.getMonthDate().withDayOfMonth(extremaDayData.getDayNumber());
				try {
					NavigableMap<Long, Number> items = extremaDayData.getValues();
					if (items != null) {
						// Keys are second offsets from dayBegin: key 3600 sends the value to the
						// hour one hour after dayBegin. The day, week, month and year buckets all
						// use dayBegin.
						for (Map.Entry<Long, Number> entry : items.entrySet()) {
							addDayItem(dayBegin, entry.getValue());
							addMonthItem(dayBegin, entry.getValue());
							addWeekItem(dayBegin, entry.getValue());
							addYearItem(dayBegin, entry.getValue());
							addHourItem(dayBegin.plusSeconds(entry.getKey().intValue()), entry.getValue());
							measureItem.put(dayBegin.plusSeconds(entry.getKey().intValue()).getMillis(),
									entry.getValue());
						}
					}
				} catch (ParseException e) {
					// A ParseException from getValues skips only that day; the loop continues with
					// the next day.
					logger.error("[ExtremaMeasureCalculator] parse error", e);
				}

			}
		}
	}
}
