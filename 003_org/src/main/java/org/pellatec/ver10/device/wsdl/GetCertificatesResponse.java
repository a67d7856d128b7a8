/*
 * Reply body that holds zero or more device certificates in a Certificate list. The list is bound
 * by field and has no setter, so callers fill it through the getter.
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
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = { "nvtCertificate" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetCertificatesResponse")
public class GetCertificatesResponse {

	// The element is optional, so the reply may contain no NvtCertificate elements at all.
	@XmlElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "NvtCertificate")
	protected List<Certificate> nvtCertificate;

	// Lazily creates the list, so the getter never returns null. The returned list is the field
	// itself, and changes to it are marshalled.
	public List<Certificate> getNvtCertificate() {
		if (nvtCertificate == null) {
			nvtCertificate = new ArrayList<Certificate>();
		}
		return this.nvtCertificate;
	}
}
