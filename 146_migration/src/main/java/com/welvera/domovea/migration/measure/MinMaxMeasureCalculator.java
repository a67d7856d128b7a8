/*
 * Migrates V1 min/max data into minimum and maximum buckets per hour, day, week, month and year,
 * plus a raw record of every timed reading. addDataV1 passes each day's max and min to the
 * inherited day, week, month and year adders, and each timed value to the hour adder and
 * measureItem. addItem keeps one MinMaxCalculator per bucket key, and items are built as integer
 * or double according to measureDataType.
 */
package com.welvera.domovea.migration.measure;

import com.welvera.domovea.measures.enums.MeasureDataType;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.minmax.MinMaxDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.minmax.MinMaxDayDataV1;
import com.hg.osgi.fwk.database.data.DoubleMeasureItem;
import com.hg.osgi.fwk.database.data.IntegerMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.joda.time.DateTime;

public class MinMaxMeasureCalculator extends AbstractMeasureCalculator<MinMaxCalculator> implements MeasureCalculator {

	/**
	 * Raw readings keyed by their exact instant in millis; a later reading at the same instant
	 * replaces the earlier one.
	 */
	protected Map<Long, Number> measureItem = new HashMap<>();

	/**
	 * Compared with MeasureDataType.INTEGER to choose the item type.
	 */
	private String measureDataType;

	public MinMaxMeasureCalculator(String measureDataType) {
		this.measureDataType = measureDataType;
	}

	@Override
	protected MeasureItem createMeasureItem(DateTime beginDate, DateTime endDate, Object value) {
		if (MeasureDataType.INTEGER.equalsMeasureDataType(measureDataType)) {
			// The value is parsed from its string form, so the INTEGER type needs values whose
			// text is a whole number.
			return new IntegerMeasureItem(beginDate, endDate, Integer.valueOf(value.toString()));
		} else {
			return new DoubleMeasureItem(beginDate, endDate, Double.valueOf(value.toString()));

		}
	}

	@Override
	public void addDataV1(DataV1 contentDataV1) {
		if (contentDataV1 instanceof MinMaxDataV1) {
			MinMaxDataV1 minMaxContentData = (MinMaxDataV1) contentDataV1;
			for (MinMaxDayDataV1 minMaxDayData : minMaxContentData.getDaysData()) {
				DateTime dayBegin = minMaxContentData.getMonthDate().withDayOfMonth(minMaxDayData.getDayNumber());
				// The day's max and min go into the same bucket, widening its range.
				addMinMaxDayItem(dayBegin, minMaxDayData.getMax(), minMaxDayData.getMin());
				addMinMaxWeekItem(dayBegin, minMaxDayData.getMax(), minMaxDayData.getMin());
				addMinMaxMonthItem(dayBegin, minMaxDayData.getMax(), minMaxDayData.getMin());
				addMinMaxYearItem(dayBegin, minMaxDayData.getMax(), minMaxDayData.getMin());

				// A parse failure is logged and skips that day's timed readings; its min and max
				// were already filed.
				try {
					NavigableMap<Long, Number> items = minMaxDayData.getValues();
					if (items != null) {
						for (Map.Entry<Long, Number> entry : items.entrySet()) {
							// Keys are seconds from dayBegin, so 3600 files the value one hour
							// later.
							addHourItem(dayBegin.plusSeconds(entry.getKey().intValue()), entry.getValue());
							measureItem.put(dayBegin.plusSeconds(entry.getKey().intValue()).getMillis(),
									entry.getValue());
						}
					}
				} catch (ParseException e) {
					logger.error("[MinMaxMeasureCalculator] parse error", e);
				}
			}
		}
	}

	protected void addMinMaxDayItem(DateTime dayBegin, Number max, Number min) {
		addDayItem(dayBegin, max);
		addDayItem(dayBegin, min);
	}

	protected void addMinMaxMonthItem(DateTime dayBegin, Number max, Number min) {
		addMonthItem(dayBegin, max);
		addMonthItem(dayBegin, min);
	}

	protected void addMinMaxWeekItem(DateTime dayBegin, Number max, Number min) {
		addWeekItem(dayBegin, max);
		addWeekItem(dayBegin, min);
	}

	protected void addMinMaxYearItem(DateTime dayBegin, Number max, Number min) {
		addYearItem(dayBegin, max);
		addYearItem(dayBegin, min);
	}

	protected void addMinMaxHourItem(DateTime dayBegin, Number max, Number min) {
		addHourItem(dayBegin, max);
		addHourItem(dayBegin, min);
	}

	@Override
	public List<MeasureItem> getMeasureItems() {
		// 0 keeps every reading from the epoch on.
		return getMeasureItem(0L);
	}

	@Override
	public List<MeasureItem> getMeasureItems(DateTime since) {
		return getMeasureItem(since.getMillis());
	}

	private List<MeasureItem> getMeasureItem(Long since) {
		List<MeasureItem> result = new ArrayList<>();
		// Iterates a HashMap, so items come out in no time order; each has a null end date and
		// null values are skipped.
		for (Iterator<Map.Entry<Long, Number>> it = measureItem.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Long, Number> mm = it.next();
			if ((mm.getKey() >= since) && mm.getValue() != null) {
				DateTime bd = new DateTime(mm.getKey());
				result.add(createMeasureItem(bd, null, mm.getValue()));
			}
		}
		return result;
	}



	@Override
	protected void addItem(NavigableMap<Long, MinMaxCalculator> map, DateTime beginDate, Object value) {
		MinMaxCalculator minMax = map.get(beginDate.getMillis());
		// Null values are ignored and the first value seeds both bounds; for example 5, 3, 8 leave
		// min 3 and max 8.
		if (value != null) {
			if (minMax != null) {
				minMax.putValue((Number) value);
			} else {
				minMax = new MinMaxCalculator((Number) value);
				map.put(beginDate.getMillis(), minMax);
			}
		}

	}

	@Override
	protected List<MeasureItem> convertCalculatorToMeasureItem(MinMaxCalculator calculator, DateTime beginDate,
			DateTime endDate) {
		List<MeasureItem> result = new ArrayList<>();
		// Max item first, then min.
		result.add(createMeasureItem(beginDate, endDate, calculator.getMax()));
		result.add(createMeasureItem(beginDate, endDate, calculator.getMin()));
		return result;

	}

	@Override
	protected List<MeasureItem> getCurrentPeriodMeasureItem(NavigableMap<Long, MinMaxCalculator> map,
			DateTime beginDate, DateTime endDate) {
		List<MeasureItem> result = new ArrayList<>();
		// Exact millis lookup; the list is empty if no bucket starts at beginDate.
		MinMaxCalculator minMaxCalculator = map.get(beginDate.getMillis());
		if (minMaxCalculator != null) {
			result.addAll(convertCalculatorToMeasureItem(minMaxCalculator, beginDate, endDate));
		}
		return result;
	}

}
