/*
 * Reply body that wraps one Capabilities object for the queried categories. The object is read and
 * written through a plain getter and setter bound by field.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.Capabilities;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "capabilities" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetCapabilitiesResponse")
public class GetCapabilitiesResponse {

	// The element is marked required in the schema mapping, but the setter accepts null without a
	// check.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "Capabilities", required = true)
	protected Capabilities capabilities;

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(Capabilities value) {
		this.capabilities = value;
	}
}
