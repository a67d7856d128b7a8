package com.welvera.domovea.statistics.services;

import com.welvera.domovea.statistics.enums.PeriodAggregateType;
import com.welvera.domovea.statistics.result.BooleanDataResult;
import com.welvera.domovea.statistics.result.IndexesDataResult;
import com.welvera.domovea.statistics.result.MinMaxDataResult;
import com.welvera.domovea.statistics.result.NumberDataResult;

import org.joda.time.DateTime;

/**
 * Service to analyze data with specific aggregation method. The aggregation method can be by {@link PeriodAggregateType}.
 */
public interface StatisticsService {

	/**
	 * Get min max data result regarding with parameters.
	 * @param pPeriodType
	 *            Period type
	 * @param beginDate
	 *            Begin date
	 * @param endDate
	 *            End date
	 * @param itemId
	 *            Item id regarding with aggregate method
	 * @param pWithDetails
	 *            true if details must be add to result
	 * @return Result of specific aggregate method regarding with parameters
	 */
	MinMaxDataResult getMinMaxData(PeriodAggregateType pPeriodType,
			DateTime beginDate, DateTime endDate,
			String itemId,
			Boolean pWithDetails);

	/**
	 * Get boolean data result regarding with parameters.
	 * @param pPeriodType
	 *            Period type
	 * @param beginDate
	 *            Begin date
	 * @param endDate
	 *            End date
	 * @param itemId
	 *            Item id regarding with aggregate method
	 * @param pWithDetails
	 *            true if details must be add to result
	 * @return Result of specific aggregate method regarding withDetails parameters
	 */
	BooleanDataResult getBooleanData(PeriodAggregateType pPeriodType,
			DateTime beginDate, DateTime endDate,
			String itemId,
			Boolean pWithDetails);

	/**
	 * Get value data result regarding with parameters.
	 * @param pPeriodType
	 *            Period type
	 * @param beginDate
	 *            Begin date
	 * @param endDate
	 *            End date
	 * @param itemId
	 *            Item id regarding with aggregate method
	 * @param pWithDetails
	 *            true if details must be add to result
	 * @return Result of specific aggregate method regarding withDetails parameters
	 */
	NumberDataResult getValueData(PeriodAggregateType pPeriodType,
			DateTime beginDate, DateTime endDate,
			String itemId,
			Boolean pWithDetails);

	/**
	 * Get indexes data result regarding with parameters.
	 * @param pPeriodType
	 *            Period type
	 * @param beginDate
	 *            Begin date
	 * @param endDate
	 *            End date
	 * @param itemId
	 *            Item id regarding with aggregate method
	 * @param pWithDetails
	 *            true if details must be add to result
	 * @return Result of specific aggregate method regarding withDetails parameters
	 */
	IndexesDataResult getIndexesData(PeriodAggregateType pPeriodType,
			DateTime beginDate, DateTime endDate,
			String itemId,
			Boolean pWithDetails);
}
