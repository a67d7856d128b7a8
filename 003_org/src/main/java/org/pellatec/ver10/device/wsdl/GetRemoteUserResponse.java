/*
 * Reply element holding at most one RemoteUser. The service sets it through the setter, and the
 * client reads it through the getter after unmarshalling.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.RemoteUser;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"remoteUser"})
@XmlRootElement(name = "GetRemoteUserResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetRemoteUserResponse
{

	// The element is not required, so leaving the field null makes JAXB leave the element out of
	// the marshalled reply.
	@XmlElement(name = "RemoteUser", namespace = "http://www.pellatec.org/ver10/device/wsdl")
	protected RemoteUser remoteUser;

	public RemoteUser getRemoteUser()
	{
		return this.remoteUser;
	}

	public void setRemoteUser(RemoteUser value)
	{
		this.remoteUser = value;
	}
}
