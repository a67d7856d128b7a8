/*
 * Reply body that holds one CertificateStatus entry per reported certificate. The list is bound by
 * field and has no setter, so entries are added through the getter.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.CertificateStatus;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "certificateStatus" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetCertificatesStatusResponse")
public class GetCertificatesStatusResponse {

	// The element is optional, so an empty list is allowed, and in that case no CertificateStatus
	// elements are written.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "CertificateStatus")
	protected List<CertificateStatus> certificateStatus;

	// Creates an empty list when the field is null and returns the field itself. Adding to the
	// result therefore changes this object.
	public List<CertificateStatus> getCertificateStatus() {
		if (certificateStatus == null) {
			certificateStatus = new ArrayList<CertificateStatus>();
		}
		return this.certificateStatus;
	}
}
