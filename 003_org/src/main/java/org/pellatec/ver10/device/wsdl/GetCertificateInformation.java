/*
 * Request body that carries the ID of one certificate whose information is requested. The ID is a
 * plain string field, accessed through a getter and setter pair.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/*
 * Return the certificate information of a device.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "certificateID" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetCertificateInformation")
public class GetCertificateInformation {

	// CollapsedStringAdapter trims leading and trailing whitespace and turns each inner run of
	// whitespace into one space when the XML is read. For example, "  cert   01 " becomes "cert
	// 01". @XmlSchemaType declares the value as xs:token.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "CertificateID", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlSchemaType(name = "token")
	protected String certificateID;

	// Returns the stored value. Values set through the setter are not collapsed by the adapter.
	public String getCertificateID() {
		return certificateID;
	}

	public void setCertificateID(String value) {
		this.certificateID = value;
	}
}
