package com.welvera.domovea.migration.domov1.ddb.measure;

import javax.xml.bind.annotation.XmlElement;

/**
 * A tariff of the V1 database: its id, name, subscription, tariff device id and cost.
 */
public class TariffV1 {

	@XmlElement(name="id")
	private int id;

	@XmlElement(name="name")
	private String name;

	/**
	 * Primitive fields: a missing subscriptionid, devicetariffid or cost element reads as 0,
	 * indistinguishable from a real 0.
	 */
	@XmlElement(name="subscriptionid")
	private int subscriptionId;

	@XmlElement(name="devicetariffid")
	private int deviceTariffId;

	@XmlElement(name="cost")
	private double cost;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSubscriptionId() {
		return subscriptionId;
	}

	public int getDeviceTariffId() {
		return deviceTariffId;
	}

	public double getCost() {
		return cost;
	}
}
