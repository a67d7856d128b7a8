/*
 * Binds an XML root element S whose TC wrapper holds D entries, each read as a GenericDayDataV1;
 * the getter passes the list through ObjectUtils.clone before handing it out.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.generic;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDataV1;
import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "S")
public class SubscriptionContentDataV1 extends BaseDataV1 {
	
	/**
	 * The wrapper and item names must match the XML exactly, or the list stays unset.
	 */
	@XmlElementWrapper(name = "TC")
	@XmlElement(name = "D")
	private List<GenericDayDataV1> dayData;

	public List<GenericDayDataV1> getTariffChangeDayData() {
		return ObjectUtils.clone(dayData);
	}
}
