/*
 * Flat JAXB holder for one scheduledtrigger element, with each child element mapped to one field
 * and read through its own getter. The numeric fields are primitives, so a missing begindate,
 * enddate, step or offset element reads as 0, the same as an explicit zero. The String fields id
 * and daysOfWeek stay null instead.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="scheduledtrigger")
public class ScheduledTriggerV1 {

	@XmlElement(name="id")
	private String id;
	@XmlElement(name="begindate")
	private long beginDate;
	@XmlElement(name="enddate")
	private long endDate;
	@XmlElement(name="ephemeride")
	private int ephemeride;
	/**
	 * Bound from recursivitymode; getRecursivity passes the int code on unchanged.
	 */
	@XmlElement(name="recursivitymode")
	private int recursivity;
	@XmlElement(name="step")
	private int step;
	@XmlElement(name="rankday")
	private int rankDay;
	@XmlElement(name="daysofweek")
	private String daysOfWeek;
	@XmlElement(name="houroffset")
	private int hourOffset;
	@XmlElement(name="minuteoffset")
	private int minuteOffset;

	public String getId() {
		return id;
	}
	
	public long getBeginDate() {
		return beginDate;
	}
	
	public long getEndDate() {
		return endDate;
	}
	
	public int getEphemeride() {
		return ephemeride;
	}
	
	public int getRecursivity() {
		return recursivity;
	}
	
	public int getStep() {
		return step;
	}
	
	public int getRankDay() {
		return rankDay;
	}
	
	public String getDaysOfWeek() {
		return daysOfWeek;
	}
	
	public int getHourOffset() {
		return hourOffset;
	}
	
	public int getMinuteOffset() {
		return minuteOffset;
	}

}
