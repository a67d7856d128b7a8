// Stand-in for the SOAP 1.2 envelope binding classes (org.w3._2003._05.soap_envelope), which no registry serves under this name: the Fault element a device answers with, mapped by its JAXB annotations.
package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A SOAP 1.2 fault: its code (with an optional subcode) and its reason texts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Fault", namespace = "http://www.w3.org/2003/05/soap-envelope")
@XmlRootElement(name = "Fault", namespace = "http://www.w3.org/2003/05/soap-envelope")
public class Fault {

	@XmlElement(name = "Code", namespace = "http://www.w3.org/2003/05/soap-envelope", required = true)
	protected Faultcode code;

	@XmlElement(name = "Reason", namespace = "http://www.w3.org/2003/05/soap-envelope", required = true)
	protected Faultreason reason;

	public Faultcode getCode() {
		return code;
	}

	public Faultreason getReason() {
		return reason;
	}
}
