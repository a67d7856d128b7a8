package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/*
 * Get the status of the client certificate mode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetClientCertificateMode")
public class GetClientCertificateMode {
}
