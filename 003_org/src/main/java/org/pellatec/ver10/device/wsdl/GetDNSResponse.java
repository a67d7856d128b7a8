/*
 * Reply body that wraps the device's DNS settings in one DNSInformation object. The object is read
 * and written through a plain getter and setter bound by field.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.DNSInformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "dnsInformation" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetDNSResponse")
public class GetDNSResponse {

	// The element is marked required in the schema mapping, but the setter stores null as given,
	// so a missing value is not caught here.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DNSInformation", required = true)
	protected DNSInformation dnsInformation;

	public DNSInformation getDNSInformation() {
		return dnsInformation;
	}

	public void setDNSInformation(DNSInformation value) {
		this.dnsInformation = value;
	}
}
