/*
 * Reply element that carries a list of RelayOutput entries. Because there is no setter, the only
 * way to fill a reply in code is through the list returned by the getter.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.RelayOutput;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"relayOutputs"})
@XmlRootElement(name = "GetRelayOutputsResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetRelayOutputsResponse
{

	// This element is not marked required in its binding.
	@XmlElement(name = "RelayOutputs", namespace = "http://www.pellatec.org/ver10/device/wsdl")
	protected List<RelayOutput> relayOutputs;

	// Creates an empty list on first call and returns the same instance after that, so this never
	// returns null and additions made by callers persist.
	public List<RelayOutput> getRelayOutputs()
	{
		if (this.relayOutputs == null)
		{
			this.relayOutputs = new ArrayList<RelayOutput>();
		}
		return this.relayOutputs;
	}
}
