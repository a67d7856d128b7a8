package com.welvera.domovea.statistics.result;

import com.welvera.domovea.statistics.enums.KindAggregateType;
import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.item.ItemDataResult;
import com.hg.osgi.fwk.database.data.MeasureItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;

import java.util.List;
import java.util.NavigableMap;

import org.joda.time.DateTime;

/**
 * DataResult - Interface to result data
 * 
 * @param <T>
 *            Item result type (number, minMax, indexedNumber, boolean)
 */
public interface DataResult<T extends ItemDataResult> {

	/**
	 * Property kind
	 */
	@Description("Kind of aggegrator result.")
	String PROPERTY_KIND = "kind";

	/**
	 * Property period
	 */
	@Description("Group by period.")
	String PROPERTY_PERIOD = "period";

	/**
	 * Property data
	 */
	@Description("Property data.")
	String PROPERTY_DATA = "data";

	/**
	 * Property data type result
	 */
	@Description("Property data type result.")
	String PROPERTY_DATA_TYPE = "dataType";

	/**
	 * Property begin date time
	 */
	@Description("Property begin date time.")
	String PROPERTY_BEGIN_DATE_TIME = "beginDateTime";

	/**
	 * Property end date time
	 */
	@Description("Property end date time.")
	String PROPERTY_END_DATE_TIME = "endDateTime";

	/**
	 * Get kind result
	 * @return Kind result
	 */
	@Getter(PROPERTY_KIND)
	KindAggregateType getKind();

	/**
	 * Get period result
	 * @return Period result
	 */
	@Getter(PROPERTY_PERIOD)
	PeriodAggregateType getPeriod();

	/**
	 * Get data type result
	 * @return Data type result
	 */
	@Getter(PROPERTY_DATA_TYPE)
	String getDataType();

	/**
	 * Begin date for item data result
	 * @return Begin date
	 */
	@Getter(PROPERTY_BEGIN_DATE_TIME)
	String getBeginDate();

	/**
	 * Get begin date as object
	 * @return Begin date as object
	 */
	@Ignore
	DateTime getBeginDateAsObject();

	/**
	 * End date for item data result
	 * @return End date
	 */
	@Getter(PROPERTY_END_DATE_TIME)
	String getEndDate();

	/**
	 * Get end date as object
	 * @return End date as object
	 */
	@Ignore
	DateTime getEndDateAsObject();

	/**
	 * Push new data into result
	 * @param pValues
	 *            new data to push
	 */
	@Ignore
	void pushData(List<MeasureItem> pValues);

	/**
	 * Get map data internal
	 * @return Map data internal (map timestamp as key, item data result as value)
	 */
	@Ignore
	NavigableMap<Long, T> getMapDataInternal();

	/**
	 * Create new item data result
	 * @param pDate
	 *            item date
	 * @return new item data result
	 */
	@Ignore
	T createItemDataResult(final DateTime pDate);
}
