/*
 * A month element whose repeated "D" children become its day entries; getDaysData returns
 * ObjectUtils.clone applied to that list, not the field itself.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.extrema;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseMonthDataV1;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class ExtremaMonthDataV1 extends BaseMonthDataV1 {

	@XmlElement(name="D")
	private List<ExtremaDayDataV1> dayData;

	public List<ExtremaDayDataV1> getDaysData() {
		return ObjectUtils.clone(dayData);
	}
}
