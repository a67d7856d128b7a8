package com.welvera.domovea.migration.domov1.ddb.measure;

import javax.xml.bind.annotation.XmlElement;

/**
 * An energy subscription of the V1 database: its id, name, description, energy type, whether it is a
 * production, the urn of its tariff device and the id of its current tariff.
 */
public class SubscriptionV1 {

	@XmlElement(name="id")
	private int id;

	@XmlElement(name="name")
	private String name;

	@XmlElement(name="description")
	private String description;

	/**
	 * All numeric and boolean fields are primitives: a missing element reads as 0 or false rather
	 * than absent. energyType is kept as a numeric code.
	 */
	@XmlElement(name="energytype")
	private int energyType;

	@XmlElement(name="isproduction")
	private boolean isProduction;

	@XmlElement(name="devicetariffurn")
	private String deviceTariffUrn;

	@XmlElement(name="currenttariffid")
	private int currentTariffId;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getEnergyType() {
		return energyType;
	}

	public boolean getIsProduction() {
		return isProduction;
	}

	public String getDeviceTariffUrn() {
		return deviceTariffUrn;
	}

	public int getCurrentTariffId() {
		return currentTariffId;
	}
}
