// Stand-in for the SOAP 1.2 envelope binding classes (org.w3._2003._05.soap_envelope), which no registry serves under this name.
package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One reason text of a SOAP 1.2 fault with its xml:lang language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reasontext", namespace = "http://www.w3.org/2003/05/soap-envelope")
public class Reasontext {

	@XmlValue
	protected String value;

	@XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace", required = true)
	protected String lang;

	public String getValue() {
		return value;
	}

	public String getLang() {
		return lang;
	}
}
