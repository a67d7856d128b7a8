/*
 * Binds a root element M that holds one optional Mo month element of index data. Both getters
 * delegate to that month object and fall back when it is absent: an empty list of days, or a null
 * month date.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.index;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DataV1;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement(name = "M")
public class IndexDataV1 extends BaseDataV1 implements DataV1 {
	
	@XmlElement(name = "Mo")
	private IndexMonthDataV1 monthData;
	
	public List<IndexDayDataV1> getDaysData() {
		// Collections.emptyList is immutable, so callers must not add to the result when the month
		// element is missing.
		List<IndexDayDataV1> result = Collections.emptyList();
		if (monthData != null) {
			result = monthData.getDaysData();
		}
		return result;
	}
	
	/**
	 * Returns null when the XML had no Mo element, so callers must check before using the date.
	 */
	public DateTime getMonthDate() {
		DateTime result = null;
		if (monthData != null) {
			result = monthData.getDate();
		}
		return result;
	}
}
