/*
 * Request element that asks for the list of services, carrying one flag that says whether the
 * capabilities of each service should be included.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"includeCapability"})
@XmlRootElement(name = "GetServices", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetServices
{

	// Because the field is a primitive boolean, it defaults to false when the element is absent.
	// It can never be null, so it is always written when the request is marshalled.
	@XmlElement(name = "IncludeCapability", namespace = "http://www.pellatec.org/ver10/device/wsdl")
	protected boolean includeCapability;

	public boolean isIncludeCapability()
	{
		return this.includeCapability;
	}

	public void setIncludeCapability(boolean value)
	{
		this.includeCapability = value;
	}
}
