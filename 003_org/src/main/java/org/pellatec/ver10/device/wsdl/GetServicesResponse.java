/*
 * Reply element that carries a required list of Service entries. Service is in this same package,
 * so it needs no import. The list is filled only through the getter.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"service"})
@XmlRootElement(name = "GetServicesResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetServicesResponse
{

	@XmlElement(name = "Service", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	protected List<Service> service;

	// Creates an empty list on first call and returns that same instance each time after, so this
	// never returns null and additions persist.
	public List<Service> getService()
	{
		if (this.service == null)
		{
			this.service = new ArrayList<Service>();
		}
		return this.service;
	}
}
