/*
 * One day of min/max data: the day number from "d" plus optional "min" and "max" values.
 */
package com.welvera.domovea.migration.domov1.ddb.measure.data.minmax;

import com.welvera.domovea.migration.domov1.ddb.measure.data.BaseDayDataV1;
import com.welvera.domovea.migration.domov1.ddb.measure.data.DayDataV1;

import javax.xml.bind.annotation.XmlAttribute;

public class MinMaxDayDataV1 extends BaseDayDataV1 implements DayDataV1 {
	@XmlAttribute(name = "d")
	private int day;
	
	/**
	 * Boxed Double, so the value is null when the attribute is absent.
	 */
	@XmlAttribute(name = "min")
	private Double min;
	
	@XmlAttribute(name = "max")
	private Double max;
	
	public int getDayNumber() {
		return day;
	}
	
	public Double getMin() {
		return min;
	}
	
	public Double getMax() {
		return max;
	}
}
