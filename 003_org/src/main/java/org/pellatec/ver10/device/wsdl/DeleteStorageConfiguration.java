/*
 * Request body that holds the single token naming the storage configuration to delete. It is set
 * and read through a plain getter and setter pair bound by field.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Delete an existing storage configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "token" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DeleteStorageConfiguration")
public class DeleteStorageConfiguration {

	// The element is flagged as required for schema generation only. An unset token stays null,
	// and no check here stops that.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Token", required = true)
	protected String token;

	public String getToken() {
		return token;
	}

	// Stores the value as given, null included, with no trimming or validation.
	public void setToken(String value) {
		this.token = value;
	}

}
