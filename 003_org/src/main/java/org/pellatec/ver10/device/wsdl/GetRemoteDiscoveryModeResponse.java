/*
 * Reply element holding one required DiscoveryMode value. The service sets it before marshalling,
 * and the client reads it through the getter after unmarshalling. Field access means JAXB uses the
 * field itself, not these accessors.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.DiscoveryMode;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"remoteDiscoveryMode"})
@XmlRootElement(name = "GetRemoteDiscoveryModeResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetRemoteDiscoveryModeResponse
{

	// The schema type "string" makes the value travel as text. JAXB converts between that text and
	// DiscoveryMode using that type's own binding.
	@XmlElement(name = "RemoteDiscoveryMode", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	@XmlSchemaType(name = "string")
	protected DiscoveryMode remoteDiscoveryMode;

	public DiscoveryMode getRemoteDiscoveryMode()
	{
		return this.remoteDiscoveryMode;
	}

	public void setRemoteDiscoveryMode(DiscoveryMode value)
	{
		this.remoteDiscoveryMode = value;
	}
}
