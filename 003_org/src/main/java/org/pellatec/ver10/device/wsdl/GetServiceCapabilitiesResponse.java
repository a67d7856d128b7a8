/*
 * Reply element holding one required DeviceServiceCapabilities object from this same package,
 * which is why it has no import. JAXB reads and writes the field directly, and callers use the
 * getter and setter.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"capabilities"})
@XmlRootElement(name = "GetServiceCapabilitiesResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetServiceCapabilitiesResponse
{

	// The getter returns this stored object itself, so editing it changes the marshalled reply.
	@XmlElement(name = "Capabilities", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	protected DeviceServiceCapabilities capabilities;

	public DeviceServiceCapabilities getCapabilities()
	{
		return this.capabilities;
	}

	public void setCapabilities(DeviceServiceCapabilities value)
	{
		this.capabilities = value;
	}
}
