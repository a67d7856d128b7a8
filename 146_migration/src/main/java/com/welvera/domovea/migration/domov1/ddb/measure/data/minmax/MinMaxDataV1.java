/*
 * Binds a root element M with an optional Mo month of daily minimum and maximum values. The
 * getters delegate to that month, returning a new empty list or null when Mo is missing.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.minmax;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DataV1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.DateTime;

@XmlRootElement(name = "M")
public class MinMaxDataV1 extends BaseDataV1 implements DataV1 {
	
	@XmlElement(name = "Mo")
	private MinMaxMonthDataV1 monthData;
	
	public List<MinMaxDayDataV1> getDaysData() {
		if (monthData != null) {
			return monthData.getDaysData();
		} else {
			// Unlike the index variant, this fallback is a fresh mutable ArrayList.
			return new ArrayList<MinMaxDayDataV1>();
		}
	}
	
	public DateTime getMonthDate() {
		if (monthData != null) {
			return monthData.getDate();
		}
		return null;
	}
}
