/*
 * Request root element that asks for the network protocols. It has no fields, so marshalling it
 * writes only the empty element in the device namespace.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl")
@XmlRootElement(name = "GetNetworkProtocols", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetNetworkProtocols
{

}
