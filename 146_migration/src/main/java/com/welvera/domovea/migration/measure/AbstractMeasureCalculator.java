/*
 * Aggregates measures into five period buckets (year, month, week, day and hour). Each bucket is a
 * TreeMap from a period's first instant in epoch millis to a subclass-defined Calculator.
 * Subclasses feed data through the add*Item methods, which snap a date to its period start and
 * pass it to the abstract addItem. The get*MeasureItems methods walk each map in ascending order
 * and convert only periods that began before the current one. The getCurrentPeriod* methods
 * instead hand the current period's bounds to getCurrentPeriodMeasureItem. The current period is
 * judged against dateCalculator.
 */
package com.welvera.domovea.migration.measure;

import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMeasureCalculator<T extends Calculator> implements MeasureCalculator {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Keys written through add*Item are period starts, and TreeMap keeps them ascending, which
	 * fixes the order of the returned items.
	 */
	protected NavigableMap<Long, T> yearItem = new TreeMap<>();
	protected NavigableMap<Long, T> monthItem = new TreeMap<>();
	protected NavigableMap<Long, T> weekItem = new TreeMap<>();
	protected NavigableMap<Long, T> dayItem = new TreeMap<>();
	protected NavigableMap<Long, T> hourItem = new TreeMap<>();
	/**
	 * Captured once at construction; every current-period check compares against this instant, so
	 * a calculator kept past the end of an hour still treats that hour as current.
	 */
	private DateTime dateCalculator = DateTime.now();

	public DateTime getDateCalculator() {
		return dateCalculator;
	}

	protected abstract MeasureItem createMeasureItem(DateTime beginDate, DateTime endDate, Object value);

	/**
	 * Emits only years that began before the year containing dateCalculator; null calculators and
	 * the current or later years are skipped, and one calculator may yield several items.
	 */
	@Override
	public List<MeasureItem> getYearMeasureItems() {
		List<MeasureItem> result = new ArrayList<>();
		for (Map.Entry<Long, T> mm : yearItem.entrySet()) {
			if (mm.getValue() != null) {
				DateTime bd = new DateTime(mm.getKey());
				if (!isCurrentPeriod(DateTimeUtil.getFirstInstantOfYear(getDateCalculator()), bd)) {
					DateTime ed = DateTimeUtil.getLastInstantOfYear(bd);
					result.addAll(convertCalculatorToMeasureItem(mm.getValue(), bd, ed));
				}
			}
		}
		return result;
	}

	@Override
	public List<MeasureItem> getMonthMeasureItems() {
		List<MeasureItem> result = new ArrayList<>();
		for (Map.Entry<Long, T> mm : monthItem.entrySet()) {
			if (mm.getValue() != null) {
				DateTime bd = new DateTime(mm.getKey());
				if (!isCurrentPeriod(DateTimeUtil.getFirstInstantOfMonth(getDateCalculator()), bd)) {
					DateTime ed = DateTimeUtil.getLastInstantOfMonth(bd);
					result.addAll(convertCalculatorToMeasureItem(mm.getValue(), bd, ed));
				}
			}
		}
		return result;
	}

	@Override
	public List<MeasureItem> getWeekMeasureItems() {
		List<MeasureItem> result = new ArrayList<>();
		for (Map.Entry<Long, T> mm : weekItem.entrySet()) {
			if (mm.getValue() != null) {
				DateTime bd = new DateTime(mm.getKey());
				if (!isCurrentPeriod(DateTimeUtil.getFirstInstantOfWeek(getDateCalculator()), bd)) {
					DateTime ed = DateTimeUtil.getLastInstantOfWeek(bd);
					result.addAll(convertCalculatorToMeasureItem(mm.getValue(), bd, ed));
				}
			}
		}
		return result;
	}

	@Override
	public List<MeasureItem> getDayMeasureItems() {
		List<MeasureItem> result = new ArrayList<>();
		for (Map.Entry<Long, T> mm : dayItem.entrySet()) {
			if (mm.getValue() != null) {
				DateTime bd = new DateTime(mm.getKey());
				if (!isCurrentPeriod(DateTimeUtil.getFirstInstantOfDay(getDateCalculator()), bd)) {
					DateTime ed = DateTimeUtil.getLastInstantOfDay(bd);
					result.addAll(convertCalculatorToMeasureItem(mm.getValue(), bd, ed));
				}
			}
		}
		return result;
	}

	/**
	 * Passing 0 keeps only hour keys at or after the epoch, so negative keys are left out here
	 * though the other periods include them.
	 */
	@Override
	public List<MeasureItem> getHourMeasureItems() {
		return getHourMeasureItem(0L);
	}

	/**
	 * since must be non-null; an hour whose start millis is below since.getMillis() is excluded
	 * even when it overlaps since.
	 */
	@Override
	public List<MeasureItem> getHourMeasureItems(DateTime since) {
		return getHourMeasureItem(since.getMillis());
	}

	@Override
	public List<MeasureItem> getCurrentPeriodYearMeasureItems() {
		return getCurrentPeriodMeasureItem(yearItem, DateTimeUtil.getFirstInstantOfYear(getDateCalculator()),
				DateTimeUtil.getLastInstantOfYear(getDateCalculator()));
	}

	@Override
	public List<MeasureItem> getCurrentPeriodMonthMeasureItems() {
		return getCurrentPeriodMeasureItem(monthItem, DateTimeUtil.getFirstInstantOfMonth(getDateCalculator()),
				DateTimeUtil.getLastInstantOfMonth(getDateCalculator()));
	}

	@Override
	public List<MeasureItem> getCurrentPeriodWeekMeasureItems() {
		return getCurrentPeriodMeasureItem(weekItem, DateTimeUtil.getFirstInstantOfWeek(getDateCalculator()),
				DateTimeUtil.getLastInstantOfWeek(getDateCalculator()));
	}

	@Override
	public List<MeasureItem> getCurrentPeriodDayMeasureItems() {
		return getCurrentPeriodMeasureItem(dayItem, DateTimeUtil.getFirstInstantOfDay(getDateCalculator()),
				DateTimeUtil.getLastInstantOfDay(getDateCalculator()));
	}

	@Override
	public List<MeasureItem> getCurrentPeriodHourMeasureItems() {
		return getCurrentPeriodMeasureItem(hourItem, DateTimeUtil.getFirstInstantOfHour(getDateCalculator()),
				DateTimeUtil.getLastInstantOfHour(getDateCalculator()));
	}

	/**
	 * Receives the whole map, not a filtered slice, so implementations must select entries between
	 * beginRef and endRef themselves.
	 */
	protected abstract List<MeasureItem> getCurrentPeriodMeasureItem(NavigableMap<Long, T> items, DateTime beginRef,
			DateTime endRef);

	/**
	 * Snapping to the year's first instant makes every date in one year share a key, so addItem
	 * can merge them into one calculator.
	 */
	protected void addYearItem(DateTime beginDate, Object value) {
		DateTime bD = DateTimeUtil.getFirstInstantOfYear(beginDate);
		addItem(yearItem, bD, value);
	}

	protected void addMonthItem(DateTime beginDate, Object value) {
		DateTime bD = DateTimeUtil.getFirstInstantOfMonth(beginDate);
		addItem(monthItem, bD, value);
	}

	protected void addWeekItem(DateTime beginDate, Object value) {
		DateTime bD = DateTimeUtil.getFirstInstantOfWeek(beginDate);
		addItem(weekItem, bD, value);
	}

	protected void addDayItem(DateTime beginDate, Object value) {
		DateTime bD = DateTimeUtil.getFirstInstantOfDay(beginDate);
		addItem(dayItem, bD, value);
	}

	protected void addHourItem(DateTime beginDate, Object value) {
		DateTime bD = DateTimeUtil.getFirstInstantOfHour(beginDate);
		addItem(hourItem, bD, value);
	}

	protected abstract List<MeasureItem> convertCalculatorToMeasureItem(T calculator, DateTime beginDate,
			DateTime endDate);

	/**
	 * Always called with a key already snapped to the period start; implementations decide how a
	 * value creates or updates the Calculator at that key.
	 */
	protected abstract void addItem(NavigableMap<Long, T> items, DateTime beginDate, Object value);

	/**
	 * With dateCalculator at 14:25, the current hour starts at 14:00. A key at 13:00 becomes items
	 * ending at getLastInstantOfHour(13:00), while keys at 14:00 or later are skipped. Keys below
	 * since are dropped first.
	 */
	private List<MeasureItem> getHourMeasureItem(Long since) {
		List<MeasureItem> result = new ArrayList<>();
		for (Map.Entry<Long, T> mm : hourItem.entrySet()) {
			if (mm.getKey() >= since && mm.getValue() != null) {
				DateTime bd = new DateTime(mm.getKey());
				if (!isCurrentPeriod(DateTimeUtil.getFirstInstantOfHour(getDateCalculator()), bd)) {
					DateTime ed = DateTimeUtil.getLastInstantOfHour(bd);
					result.addAll(convertCalculatorToMeasureItem(mm.getValue(), bd, ed));
				}
			}
		}
		return result;
	}

	/**
	 * True when value is at or after beginRef, so future periods also count as current and are
	 * held back from the completed-period lists.
	 */
	private boolean isCurrentPeriod(DateTime beginRef, DateTime value) {
		return value.isAfter(beginRef) || value.isEqual(beginRef);
	}
}
