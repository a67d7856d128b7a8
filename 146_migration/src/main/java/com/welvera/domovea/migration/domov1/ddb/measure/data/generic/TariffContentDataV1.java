/*
 * Binds an XML root element T whose CC wrapper holds D entries, each read as a GenericDayDataV1;
 * getCostDayData returns the list passed through ObjectUtils.clone.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.generic;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDataV1;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "T")
public class TariffContentDataV1 extends BaseDataV1 {

	/**
	 * D items must sit inside the CC wrapper to be collected.
	 */
	@XmlElementWrapper(name = "CC")
	@XmlElement(name = "D")
	private List<GenericDayDataV1> dayData;

	public List<GenericDayDataV1> getCostDayData() {
		return ObjectUtils.clone(dayData);
	}
}
