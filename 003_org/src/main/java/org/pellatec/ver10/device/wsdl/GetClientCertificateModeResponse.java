/*
 * Reply body that reports whether client certificate mode is on, as one boolean read and written
 * through isEnabled and setEnabled.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "enabled" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetClientCertificateModeResponse")
public class GetClientCertificateModeResponse {

	// A primitive boolean cannot be null. It stays false when Enabled is absent from the XML, and
	// it is always written on marshalling.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Enabled")
	protected boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}
}
