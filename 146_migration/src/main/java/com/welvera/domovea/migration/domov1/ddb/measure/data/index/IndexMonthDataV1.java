/*
 * Holds the D day entries of one month of index data; getDaysData returns them through
 * ObjectUtils.clone.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.index;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseMonthDataV1;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class IndexMonthDataV1 extends BaseMonthDataV1 {

	@XmlElement(name = "D")
	private List<IndexDayDataV1> dayData;

	public List<IndexDayDataV1> getDaysData() {
		return ObjectUtils.clone(dayData);
	}
}
