// Stand-in for the SOAP 1.2 envelope binding classes (org.w3._2003._05.soap_envelope), which no registry serves under this name.
package org.w3._2003._05.soap_envelope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A SOAP 1.2 fault reason: one text per language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "faultreason", namespace = "http://www.w3.org/2003/05/soap-envelope")
public class Faultreason {

	@XmlElement(name = "Text", namespace = "http://www.w3.org/2003/05/soap-envelope", required = true)
	protected List<Reasontext> text;

	public List<Reasontext> getText() {
		if (text == null) {
			text = new ArrayList<Reasontext>();
		}
		return text;
	}
}
