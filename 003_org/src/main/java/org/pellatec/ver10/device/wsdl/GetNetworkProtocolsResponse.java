/*
 * Reply element that carries a list of NetworkProtocol entries. The getter hands out the one
 * shared list, so a reply is built by adding protocols to that list before marshalling.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.NetworkProtocol;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"networkProtocols"})
@XmlRootElement(name = "GetNetworkProtocolsResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetNetworkProtocolsResponse
{

	// Unlike the interfaces reply, this element is not marked required in its binding.
	@XmlElement(name = "NetworkProtocols", namespace = "http://www.pellatec.org/ver10/device/wsdl")
	protected List<NetworkProtocol> networkProtocols;

	// Creates an empty list on first call and returns the same instance after that, so callers
	// never see null and their additions are kept.
	public List<NetworkProtocol> getNetworkProtocols()
	{
		if (this.networkProtocols == null)
		{
			this.networkProtocols = new ArrayList<NetworkProtocol>();
		}
		return this.networkProtocols;
	}
}
