/*
 * Request element that asks for one storage configuration by its required token string. Callers
 * set the token before marshalling, and the service reads it after unmarshalling.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"token"})
@XmlRootElement(name = "GetStorageConfiguration", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetStorageConfiguration
{

	// No whitespace adapter is applied, unlike the CertificateID field in the PKCS#10 request, so
	// the token is kept exactly as sent.
	@XmlElement(name = "Token", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
	protected String token;

	public String getToken()
	{
		return this.token;
	}

	public void setToken(String value)
	{
		this.token = value;
	}
}
