/*
 * Reply body that holds zero or more CA certificates as Certificate objects. The list is bound by
 * field and has no setter, so it is filled through the getter.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.Certificate;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "caCertificate" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetCACertificatesResponse")
public class GetCACertificatesResponse {

	// Unlike the request lists, this element is not marked required, so an empty list is a valid
	// reply.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "CACertificate")
	protected List<Certificate> caCertificate;

	// Creates an empty list when the field is null, so the getter never returns null. The returned
	// list is the field itself.
	public List<Certificate> getCACertificate() {
		if (caCertificate == null) {
			caCertificate = new ArrayList<Certificate>();
		}
		return this.caCertificate;
	}
}
