/*
 * Groups aggregated measure results per time period in a TreeMap keyed by epoch milliseconds, so
 * getDataInternal returns them in ascending date order. The constructor stores the query
 * parameters and then builds the map. With expandRange, it first fills one empty item per period
 * step from beginDate through endDate, made by the subclass's createItemDataResult. Subclasses
 * then fold pushed measures into these items or into new ones. Because createItemDataResult runs
 * during construction, subclass implementations must not rely on their own instance fields being
 * set yet.
 */
package com.welvera.domovea.statistics.result.impl;

import com.welvera.domovea.statistics.enums.KindAggregateType;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.DataResult;
import com.welvera.domovea.statistics.result.item.ItemDataResult;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataResult<T extends ItemDataResult> implements DataResult<T> {
	
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	protected String measureDataType;
	protected PeriodAggregateType period;
	protected KindAggregateType kind;
	protected DateTime beginDate;
	protected DateTime endDate;
	/**
	 * Keys are DateTime.getMillis() of each item's date. A measure lands in a pre-filled slot only
	 * when its millis match exactly.
	 */
	protected NavigableMap<Long, T> dataResult;
	
	public AbstractDataResult(String measureDataType, KindAggregateType kind, PeriodAggregateType period, DateTime beginDate, DateTime endDate){
		this(measureDataType, kind, period, beginDate, endDate, false);
	}
	
	/**
	 * expandRange is unboxed when passed to initDataResult, so it must not be null or a
	 * NullPointerException is thrown.
	 */
	public AbstractDataResult(String measureDataType, KindAggregateType kind, PeriodAggregateType period, DateTime beginDate, DateTime endDate, Boolean expandRange){
		this.measureDataType = measureDataType;
		this.kind = kind;
		this.period = period;
		this.beginDate = beginDate;
		this.endDate = endDate;
		initDataResult(expandRange);
	}
	
	@Override
	public PeriodAggregateType getPeriod() {
		return period;
	}

	@Override
	public KindAggregateType getKind() {
		return kind;
	}
	
	/**
	 * Joda DateTime.toString gives the ISO-8601 form, including the zone offset.
	 */
	public String getBeginDate() {
		return beginDate.toString();
	}

	public String getEndDate() {
		return endDate.toString();
	}

	public DateTime getBeginDateAsObject() {
		return beginDate;
	}

	public DateTime getEndDateAsObject() {
		return endDate;
	}

	public String getDataType() {
		return measureDataType;
	}
	
	/**
	 * Copies the values into a new list in ascending key order; the items themselves are still the
	 * ones held in the map.
	 */
	public List<T> getDataInternal() {
		List<T> result = new ArrayList<T>();
		for (Map.Entry<Long, T> item : dataResult.entrySet()) {
			result.add(item.getValue());
		}
		return result;
	}
	
	@CoverageIgnore(reason = "trivial")
	public NavigableMap<Long, T> getMapDataInternal() {
		return dataResult;
	}
	
	/**
	 * Counts whole periods between the dates as DateTimeUtil computes them; a period value outside
	 * the five handled cases yields 0.
	 */
	protected int rangeDataResult() {
		switch (period) {
			case HOUR:
				return DateTimeUtil.hoursBetween(beginDate, endDate);
			case DAY:
				return DateTimeUtil.daysBetween(beginDate, endDate);
			case WEEK:
				return DateTimeUtil.weeksBetween(beginDate, endDate);
			case MONTH:
				return DateTimeUtil.monthsBetween(beginDate, endDate);
			case YEAR:
				return DateTimeUtil.yearsBetween(beginDate, endDate);
			default:
				return 0;
		}
	}

	/**
	 * Shifts date by addPeriod units of the current period; an unhandled period returns date
	 * unchanged, which together with a range of 0 gives a single begin slot.
	 */
	protected DateTime getSpecificDateFromDate(DateTime date, int addPeriod) {
		switch (period) {
			case HOUR:
				return date.plusHours(addPeriod);
			case DAY:
				return date.plusDays(addPeriod);
			case WEEK:
				return date.plusWeeks(addPeriod);
			case MONTH:
				return date.plusMonths(addPeriod);
			case YEAR:
				return date.plusYears(addPeriod);
			default:
				return date;
		}
	}

	/**
	 * The bound is inclusive, so both ends get a slot: for DAY, if daysBetween returns 3, the
	 * slots are begin plus 0, 1, 2 and 3 days, which makes four items.
	 */
	private void prepareExpandedDataResultRange() {
		int rangeSize = rangeDataResult();
		for (int i=0; i<=rangeSize; i++) {
			DateTime date = getSpecificDateFromDate(beginDate, i);
			dataResult.put(date.getMillis(), createItemDataResult(date));
		}
	}

	private void initDataResult(boolean expandRange) {
		// The map must exist before expansion, because prepareExpandedDataResultRange writes into
		// it.
		dataResult = new TreeMap<Long, T>();
		if (expandRange) {
			prepareExpandedDataResultRange();
		}
	}
	
}
