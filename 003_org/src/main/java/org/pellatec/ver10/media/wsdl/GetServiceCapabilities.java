/*
 * Empty JAXB root element with no fields, so it marshals to a bare GetServiceCapabilities element
 * and its presence alone forms the request.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl")
@XmlRootElement(name = "GetServiceCapabilities", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetServiceCapabilities {
}
