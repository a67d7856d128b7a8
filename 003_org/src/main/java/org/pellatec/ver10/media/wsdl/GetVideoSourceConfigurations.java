/*
 * Empty JAXB root element with no fields. It marshals to a bare GetVideoSourceConfigurations
 * element with no parameters, so the element name alone carries the request.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl")
@XmlRootElement(name = "GetVideoSourceConfigurations", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoSourceConfigurations {
}
