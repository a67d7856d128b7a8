// Stand-in for the SOAP 1.2 envelope binding classes (org.w3._2003._05.soap_envelope), which no registry serves under this name.
package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A SOAP 1.2 fault subcode: its value, and a further subcode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subcode", namespace = "http://www.w3.org/2003/05/soap-envelope")
public class Subcode {

	@XmlElement(name = "Value", namespace = "http://www.w3.org/2003/05/soap-envelope", required = true)
	protected String value;

	@XmlElement(name = "Subcode", namespace = "http://www.w3.org/2003/05/soap-envelope")
	protected Subcode subcode;

	public String getValue() {
		return value;
	}

	public Subcode getSubcode() {
		return subcode;
	}
}
