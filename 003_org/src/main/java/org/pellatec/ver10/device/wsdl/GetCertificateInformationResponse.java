/*
 * Reply body that wraps one CertificateInformation object describing the requested certificate.
 * The object is read and written through a plain getter and setter bound by field.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.CertificateInformation;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "certificateInformation" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetCertificateInformationResponse")
public class GetCertificateInformationResponse {
	
	// The element is flagged required in the schema mapping only. A null value set here is not
	// rejected by this class.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "CertificateInformation", required = true)
	protected CertificateInformation certificateInformation;

	public CertificateInformation getCertificateInformation() {
		return certificateInformation;
	}

	public void setCertificateInformation(CertificateInformation value) {
		this.certificateInformation = value;
	}
}
