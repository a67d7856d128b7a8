/*
 * Contract for migrating V1 measure data: addDataV1 takes the data in, then the getters return
 * measure items per year, month, week, day and hour, for each current period, or as raw items,
 * optionally only those from a given instant on.
 */
package com.welvera.domovea.migration.measure;

import com.welvera.domovea.migration.domov1.ddb.measure.data.DataV1;
import com.hg.osgi.fwk.database.data.MeasureItem;

import java.util.List;

import org.joda.time.DateTime;

public interface MeasureCalculator {
	
	void addDataV1(DataV1 contentDataV1);

	List<MeasureItem> getYearMeasureItems();
	
	List<MeasureItem> getMonthMeasureItems();
	
	List<MeasureItem> getWeekMeasureItems();
	
	List<MeasureItem> getDayMeasureItems();
	
	List<MeasureItem> getHourMeasureItems();

	List<MeasureItem> getMeasureItems();
	
	List<MeasureItem> getCurrentPeriodYearMeasureItems();
	
	List<MeasureItem> getCurrentPeriodMonthMeasureItems();
	
	List<MeasureItem> getCurrentPeriodWeekMeasureItems();
	
	List<MeasureItem> getCurrentPeriodDayMeasureItems();

	List<MeasureItem> getCurrentPeriodHourMeasureItems();
	
	List<MeasureItem> getMeasureItems(DateTime since);
	
	List<MeasureItem> getHourMeasureItems(DateTime since);
}
