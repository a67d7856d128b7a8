/*
 * Maps the GetServiceCapabilities request element to a JAXB class that carries no data.
 */
package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty type name makes the type anonymous, so it is bound only through this root element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@XmlRootElement(name = "GetServiceCapabilities", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class GetServiceCapabilities {

}
