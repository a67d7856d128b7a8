/*
 * Binds an "M" element with inherited id and dT attributes and one optional "Mo" month element,
 * and forwards the day and month queries to that month.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.extrema;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DataV1;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement(name="M")
public class ExtremaDataV1 extends BaseDataV1 implements DataV1 {

	@XmlElement(name="Mo")
	private ExtremaMonthDataV1 monthData;

	public List<ExtremaDayDataV1> getDaysData() {
		if (monthData != null) {
			return monthData.getDaysData();
		}
		// Without a month element, the days are an immutable empty list and the month date is
		// null.
		return Collections.<ExtremaDayDataV1>emptyList();
	}

	public DateTime getMonthDate() {
		if (monthData != null) {
			return monthData.getDate();
		}
		return null;
	}
}
