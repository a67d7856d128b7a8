/*
 * Root element for the default gateway reply, holding one NetworkGateway child. With field access,
 * JAXB reads and writes the protected field directly and does not go through the getter or setter.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.NetworkGateway;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"networkGateway"})
@XmlRootElement(name = "GetNetworkDefaultGatewayResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetNetworkDefaultGatewayResponse
{

	// The required flag shapes only the schema binding; the setter still stores whatever it is
	// given, null included.
	@XmlElement(name = "NetworkGateway", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	protected NetworkGateway networkGateway;

	public NetworkGateway getNetworkGateway()
	{
		return this.networkGateway;
	}

	public void setNetworkGateway(NetworkGateway value)
	{
		this.networkGateway = value;
	}
}
