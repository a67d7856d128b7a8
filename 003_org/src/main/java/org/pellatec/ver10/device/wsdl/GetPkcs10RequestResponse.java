/*
 * Reply element that wraps the resulting PKCS#10 request as one required BinaryData child. The
 * service stores it with the setter, and the client reads it back through the getter once the
 * reply is unmarshalled.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.BinaryData;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"pkcs10Request"})
@XmlRootElement(name = "GetPkcs10RequestResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetPkcs10RequestResponse
{

	// The getter returns the stored object itself, so changing that object changes what is
	// marshalled.
	@XmlElement(name = "Pkcs10Request", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	protected BinaryData pkcs10Request;

	public BinaryData getPkcs10Request()
	{
		return this.pkcs10Request;
	}

	public void setPkcs10Request(BinaryData value)
	{
		this.pkcs10Request = value;
	}
}
