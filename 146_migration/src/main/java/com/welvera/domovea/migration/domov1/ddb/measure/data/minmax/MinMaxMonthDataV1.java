/*
 * Holds the D day entries of one month of min/max data; getDaysData returns them through
 * ObjectUtils.clone.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.minmax;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseMonthDataV1;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class MinMaxMonthDataV1 extends BaseMonthDataV1 {
	
	@XmlElement(name = "D")
	private List<MinMaxDayDataV1> dayData;
	
	public List<MinMaxDayDataV1> getDaysData() {
		return ObjectUtils.clone(dayData);
	}
	
}
