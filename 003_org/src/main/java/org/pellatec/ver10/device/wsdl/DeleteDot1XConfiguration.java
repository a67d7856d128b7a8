/*
 * Request body that lists the IEEE 802.1X configurations to delete, each identified by a token
 * string. Field access binds the list directly, and with no setter callers fill it through the
 * getter.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Delete existing IEEE 802.1X configurations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "dot1XConfigurationToken" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DeleteDot1XConfiguration")
public class DeleteDot1XConfiguration {

	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Dot1XConfigurationToken")
	protected List<String> dot1XConfigurationToken;

	// On first call this replaces a null field with an empty list, so it never returns null. It
	// returns the field itself, so additions show up in the marshalled request.
	public List<String> getDot1XConfigurationToken() {
		if (dot1XConfigurationToken == null) {
			dot1XConfigurationToken = new ArrayList<String>();
		}
		return this.dot1XConfigurationToken;
	}

}
