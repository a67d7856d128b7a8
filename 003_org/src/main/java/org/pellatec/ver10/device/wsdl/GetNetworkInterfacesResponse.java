/*
 * Reply element that carries a list of NetworkInterface entries. JAXB fills the field when it
 * reads the reply, and code that builds the reply adds entries through the live list the getter
 * returns.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.NetworkInterface;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"networkInterfaces"})
@XmlRootElement(name = "GetNetworkInterfacesResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetNetworkInterfacesResponse
{

	@XmlElement(name = "NetworkInterfaces", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	protected List<NetworkInterface> networkInterfaces;

	// No setter exists, so callers add to the returned list directly. The list is created empty on
	// first call, so this never returns null, and anything added appears in the marshalled reply.
	public List<NetworkInterface> getNetworkInterfaces()
	{
		if (this.networkInterfaces == null)
		{
			this.networkInterfaces = new ArrayList<NetworkInterface>();
		}
		return this.networkInterfaces;
	}
}
