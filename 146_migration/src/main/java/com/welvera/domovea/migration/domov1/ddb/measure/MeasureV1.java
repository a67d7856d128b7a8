/*
 * Holds one measure record read by JAXB from lowercase child elements and exposes every field
 * through a read-only getter. With no root element annotation, the class is bound only where
 * another type or an explicit declared-type call names it. Values are kept as read: dates and
 * reference modes stay strings, and nothing is checked or converted.
 */
package com.welvera.domovea.migration.domov1.ddb.measure;

import javax.xml.bind.annotation.XmlElement;

public class MeasureV1 {

	/**
	 * Primitive fields keep 0 or false when their element is absent, so a missing value cannot be
	 * told apart from an explicit zero.
	 */
	@XmlElement(name="id")
	private int id;

	@XmlElement(name="name")
	private String name;

	/**
	 * Integer rather than int, so an absent energytype element leaves null; unboxing it without a
	 * check throws NullPointerException.
	 */
	@XmlElement(name="energytype")
	private Integer energyType;

	@XmlElement(name="deviceurn")
	private String deviceUrn;

	@XmlElement(name="subscriptionid")
	private int subscriptionId;

	@XmlElement(name="isschedulationenabled")
	private boolean isSchedulationEnabled;

	@XmlElement(name="currentschedulationyear")
	private int currentSchedulationYear;

	/**
	 * Stored as the element's raw text; no date format is applied.
	 */
	@XmlElement(name="measurecreationdate")
	private String creationDate;

	@XmlElement(name="measuretype")
	private int measureType;

	/**
	 * Periodicity, max size and garbage periodicity are longs, unlike the other numeric fields;
	 * this class sets no units for them.
	 */
	@XmlElement(name="measureperiodicity")
	private long periodicity;

	@XmlElement(name="measuremaxsize")
	private long size;

	@XmlElement(name="measureenabled")
	private boolean enabled;

	@XmlElement(name="measuregarbageperiodicity")
	private long garbagePeriodicity;

	@XmlElement(name="measurelastgarbage")
	private String lastGarbage;

	/**
	 * One unparsed string; any structure inside it is left to the caller.
	 */
	@XmlElement(name="measurereferencemodes")
	private String referenceModes;

	@XmlElement(name="measurepolicy")
	private int policy;

	@XmlElement(name="usageid")
	private int usageId;

	@XmlElement(name="energygatheringid")
	private int energyGatheringId;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the energyType
	 */
	public Integer getEnergyType() {
		return energyType;
	}

	/**
	 * @return the deviceUrn
	 */
	public String getDeviceUrn() {
		return deviceUrn;
	}

	/**
	 * @return the subscriptionId
	 */
	public int getSubscriptionId() {
		return subscriptionId;
	}

	/**
	 * @return the isSchedulationEnabled
	 */
	public boolean isSchedulationEnabled() {
		return isSchedulationEnabled;
	}

	/**
	 * @return the currentSchedulationYear
	 */
	public int getCurrentSchedulationYear() {
		return currentSchedulationYear;
	}

	/**
	 * @return the creationDate
	 */
	public String getCreationDate() {
		return creationDate;
	}

	/**
	 * @return the measureType
	 */
	public int getMeasureType() {
		return measureType;
	}

	/**
	 * @return the periodicity
	 */
	public long getPeriodicity() {
		return periodicity;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return the garbagePeriodicity
	 */
	public long getGarbagePeriodicity() {
		return garbagePeriodicity;
	}

	/**
	 * @return the lastGarbage
	 */
	public String getLastGarbage() {
		return lastGarbage;
	}

	/**
	 * @return the referenceModes
	 */
	public String getReferenceModes() {
		return referenceModes;
	}

	/**
	 * @return the policy
	 */
	public int getPolicy() {
		return policy;
	}

	/**
	 * @return the usageId
	 */
	public int getUsageId() {
		return usageId;
	}

	/**
	 * @return the energyGatheringId
	 */
	public int getEnergyGatheringId() {
		return energyGatheringId;
	}
}
