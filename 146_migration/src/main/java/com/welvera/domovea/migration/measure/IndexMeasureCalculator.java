/*
 * Migrates index data from V1 measure records into per-tariff index buckets for hour, day, week,
 * month and year periods. addDataV1 finds each reading's tariff from the tariff history and
 * renames the day's V1 per-tariff indexes to V2 tariff ids. It then files the reading in each
 * period map inherited from AbstractMeasureCalculator, keyed by the millis of the period's first
 * instant. The first reading in a period sets that bucket's start indexes, and the current-period
 * getters read these maps back as start and end index items.
 */
package com.welvera.domovea.migration.measure;

import com.welvera.domovea.measures.result.item.TariffHistoryWithCostItemDataResult;
import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.index.IndexDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.index.IndexDayDataV1;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.hg.osgi.fwk.database.data.IndexMeasureItem;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.joda.time.DateTime;

public class IndexMeasureCalculator extends AbstractMeasureCalculator<IndexCalculator> implements MeasureCalculator {
	/**
	 * Tariff id stored for a reading when there is no tariff history, or when the reading comes
	 * before the history's first entry.
	 */
	public static final int UNKNOWN_TARIFF_ID = -1;

	/**
	 * Tariffs keyed by the millis they apply from; floorEntry picks the entry at or before a
	 * reading's time.
	 */
	private NavigableMap<Long, TariffHistoryWithCostItemDataResult> tariffHistory;
	/**
	 * V2 tariffs keyed by V1 tariff id, used to rename the ids in each day's V1 indexes; may be
	 * null.
	 */
	private Map<Integer, TariffMeasureItem> tariffV2ById;

	public IndexMeasureCalculator(NavigableMap<Long, TariffHistoryWithCostItemDataResult> tariffHistory,
			Map<Integer, TariffMeasureItem> tariffV2ById) {
		this.tariffHistory = tariffHistory;
		this.tariffV2ById = tariffV2ById;
	}

	@Override
	public void addDataV1(DataV1 contentDataV1) {
		if (contentDataV1 instanceof IndexDataV1) {
			IndexDataV1 indexContentData = (IndexDataV1) contentDataV1;
			for (IndexDayDataV1 indexDayData : indexContentData.getDaysData()) {
				DateTime dayBegin = indexContentData.getMonthDate().withDayOfMonth(indexDayData.getDayNumber());
				// A parse failure is logged and skips the rest of that day only; the next day is
				// still processed.
				try {
					NavigableMap<Long, Number> items = indexDayData.getValues();
					if (items != null) {
						for (Map.Entry<Long, Number> entry : items.entrySet()) {
							int index = UNKNOWN_TARIFF_ID;
							// value keys are seconds since the beginning of the day
							DateTime valueDate = dayBegin.plusSeconds(entry.getKey().intValue());
							// Example: with history keys 1000 and 5000, a reading at 3000 ms takes
							// the tariff at 1000, and one at 500 keeps UNKNOWN_TARIFF_ID.
							if (tariffHistory != null && tariffHistory.floorEntry(valueDate.getMillis()) != null) {
								index = tariffHistory.floorEntry(valueDate.getMillis()).getValue()
										.getTariff().getId();
							}
							// A single entry from tariff id to reading, shared by every period
							// bucket below.
							Map<Integer, Double> valueToAdd = new HashMap<>();
							valueToAdd.put(index, entry.getValue().doubleValue());
							// Only used when a bucket is created, where it becomes the start
							// indexes.
							Map<Integer, Double> indexByTariffId = convertTariffIdV1(indexDayData.getIndexesByTariff());
							// Day, week, month and year keys come from dayBegin, since all of a
							// day's readings share those periods; only the hour bucket uses the
							// reading's own time.
							addDayItem(dayItem, dayBegin, valueToAdd, indexByTariffId);
							addMonthItem(monthItem, dayBegin, valueToAdd, indexByTariffId);
							addWeekItem(weekItem, dayBegin, valueToAdd, indexByTariffId);
							addYearItem(yearItem, dayBegin, valueToAdd, indexByTariffId);

							addHourItem(hourItem, dayBegin.plusSeconds(entry.getKey().intValue()), valueToAdd,
									indexByTariffId);
						}
					}
				} catch (ParseException e) {
					logger.error("[IndexMeasureCalculator] parse error", e);
				}
			}

		}
	}

	/**
	 * No per-reading items are kept here, so both overloads return an empty list.
	 */
	@Override
	public List<MeasureItem> getMeasureItems() {
		return Collections.emptyList();
	}

	@Override
	public List<MeasureItem> getMeasureItems(DateTime since) {
		return Collections.emptyList();
	}

	@Override
	protected MeasureItem createMeasureItem(DateTime beginDate, DateTime endDate, Object value) {
		// A non-map value, such as null start indexes, gives an item with an empty index map.
		if (value instanceof Map<?, ?>) {
			return new IndexMeasureItem(beginDate, endDate, (Map) value);
		} else {
			return new IndexMeasureItem(beginDate, endDate, new HashMap<>());
		}
	}

	@Override
	protected List<MeasureItem> convertCalculatorToMeasureItem(IndexCalculator calculator, DateTime beginDate,
			DateTime endDate) {
		List<MeasureItem> result = new ArrayList<>();
		// A period yields one item holding the calculator's values.
		result.add(createMeasureItem(beginDate, endDate, calculator.getValues()));
		return result;

	}

	@Override
	protected void addItem(NavigableMap<Long, IndexCalculator> map, DateTime beginDate, Object value) {
		IndexCalculator indexes = map.get(beginDate.getMillis());
		if (value instanceof Map<?, ?>) {
			Map<Integer, Double> mapValue = (Map<Integer, Double>) value;
			// Buckets reached through addItemToIndexCalculator already exist; a null-start
			// calculator appears only when addItem hits an empty key directly.
			if (indexes == null) {
				indexes = new IndexCalculator(null);
				map.put(beginDate.getMillis(), indexes);
			}
			indexes.putValues(mapValue);
		}

	}

	private void addHourItem(NavigableMap<Long, IndexCalculator> map, DateTime beginDate, Object value,
			Map<Integer, Double> indexes) {
		DateTime bD = DateTimeUtil.getFirstInstantOfHour(beginDate);
		addItemToIndexCalculator(map, bD, value, indexes);
	}

	private void addDayItem(NavigableMap<Long, IndexCalculator> map, DateTime beginDate, Object value,
			Map<Integer, Double> indexes) {
		DateTime bD = DateTimeUtil.getFirstInstantOfDay(beginDate);
		addItemToIndexCalculator(map, bD, value, indexes);
	}

	private void addWeekItem(NavigableMap<Long, IndexCalculator> map, DateTime beginDate, Object value,
			Map<Integer, Double> indexes) {
		DateTime bD = DateTimeUtil.getFirstInstantOfWeek(beginDate);
		addItemToIndexCalculator(map, bD, value, indexes);
	}

	private void addMonthItem(NavigableMap<Long, IndexCalculator> map, DateTime beginDate, Object value,
			Map<Integer, Double> indexes) {
		DateTime bD = DateTimeUtil.getFirstInstantOfMonth(beginDate);
		addItemToIndexCalculator(map, bD, value, indexes);
	}

	private void addYearItem(NavigableMap<Long, IndexCalculator> map, DateTime beginDate, Object value,
			Map<Integer, Double> indexes) {
		DateTime bD = DateTimeUtil.getFirstInstantOfYear(beginDate);
		addItemToIndexCalculator(map, bD, value, indexes);
	}

	private void addItemToIndexCalculator(NavigableMap<Long, IndexCalculator> map, DateTime beginDate, Object value,
			Map<Integer, Double> indexes) {
		// Only a new bucket takes the given indexes, so the first reading filed in a period fixes
		// its start indexes and later ones are ignored.
		IndexCalculator iCalculator = map.get(beginDate.getMillis());
		if (iCalculator == null) {
			iCalculator = new IndexCalculator(indexes);
			map.put(beginDate.getMillis(), iCalculator);
		}
		addItem(map, beginDate, value);
	}

	@Override
	public List<MeasureItem> getCurrentPeriodHourMeasureItems() {
		List<MeasureItem> result = new ArrayList<>();
		// Needs the day bucket for the getDateCalculator date; without it the list is empty.
		IndexCalculator iCCurrentDay = dayItem.get(DateTimeUtil.getFirstInstantOfDay(getDateCalculator()).getMillis());
		if (iCCurrentDay != null) {

			DateTime beginHourDateTime = DateTimeUtil.getFirstInstantOfHour(getDateCalculator());
			// Both begin at the day's start indexes; start then adds earlier hours and end adds
			// every hour.
			Map<Integer, Double> startHourIndex = new HashMap<>(iCCurrentDay.getStartIndexes());
			Map<Integer, Double> endHourIndex = new HashMap<>(iCCurrentDay.getStartIndexes());

			// cumul
			NavigableMap<Long, IndexCalculator> dayDataByHour = hourItem
					.tailMap(DateTimeUtil.getFirstInstantOfDay(getDateCalculator()).getMillis(), true);
			if (dayDataByHour != null && !dayDataByHour.isEmpty()) {
				// Example: day start {1: 100}, hours 00h {1: 2} and 01h {1: 3}, current hour 01h:
				// start {1: 102}, end {1: 105}.
				for (Map.Entry<Long, IndexCalculator> h : dayDataByHour.entrySet()) {
					if (h.getKey() < beginHourDateTime.getMillis()) {
						// additional all previous hour
						h.getValue().getValues().forEach((k, v) -> {
							Double d = startHourIndex.merge(k, v, Double::sum);
						});
					}
					h.getValue().getValues().forEach((k, v) -> {
						Double d = endHourIndex.merge(k, v, Double::sum);
					});
				}
				// Both items span the current hour, start first and end second.
				result.add(createMeasureItem(beginHourDateTime, DateTimeUtil.getLastInstantOfHour(getDateCalculator()),
						startHourIndex));
				result.add(createMeasureItem(beginHourDateTime, DateTimeUtil.getLastInstantOfHour(getDateCalculator()),
						endHourIndex));

			}
		}
		return result;
	}

	@Override
	protected List<MeasureItem> getCurrentPeriodMeasureItem(NavigableMap<Long, IndexCalculator> map,
			DateTime beginDate, DateTime endDate) {
		List<MeasureItem> result = new ArrayList<>();
		// Lookup is by exact millis, so beginDate must match a bucket's first instant or the list
		// is empty.
		IndexCalculator iC = map.get(beginDate.getMillis());
		if (iC != null) {
			result.add(createMeasureItem(beginDate, endDate, iC.getStartIndexes()));
			result.add(createMeasureItem(beginDate, endDate, iC.getEndIndexes()));
		}

		return result;
	}

	// TODO move this method in an utils
	private Map<Integer, Double> convertTariffIdV1(Map<Integer, Double> indexesByTariff) {
		// V1 ids without a V2 tariff are dropped, and a null tariffV2ById drops them all.
		Map<Integer, Double> result = new HashMap<>();
		for (Map.Entry<Integer, Double> tariff : indexesByTariff.entrySet()) {
			TariffMeasureItem tV2 = tariffV2ById != null ? tariffV2ById.get(tariff.getKey()) : null;
			if (tV2 != null) {
				result.put(tV2.getTariffId(), tariff.getValue());
			}
		}
		return result;
	}

}
