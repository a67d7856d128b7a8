/*
 * Binds the exDomusServer element: server name, city, coordinates, currency symbol and gas
 * coefficient. The numbers are boxed Double, so each getter returns null rather than 0 when its
 * element is absent.
 */
package com.welvera.domovea.migration.domov1.ddb;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="exDomusServer")
public class DomoveaV1Configuration {
	
	@XmlElement(name="name")
	private String name;
	@XmlElement(name="CityName")
	private String cityName;
	@XmlElement(name="Longitude")
	private Double lng;
	@XmlElement(name="Latitude")
	private Double lat;
	@XmlElement(name="currencysymbol")
	private String currencySymbol;
	@XmlElement(name="GasCoefficient")
	private Double gasCoefficient;
	
	public String getName() {
		return name;
	}
	
	public String getCityName() {
		return cityName;
	}
	
	public Double getLongitude() {
		return lng;
	}
	
	public Double getLatitude() {
		return lat;
	}
	
	/**
	 * Returns the currencysymbol text as bound.
	 */
	public String getCurrency() {
		return currencySymbol;
	}
	
	public Double getGasCoefficient() {
		return gasCoefficient;
	}

}
