package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element with no fields, sent to request the status of the certificates; it marshals to an
 * empty GetCertificatesStatus element and carries no data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "GetCertificatesStatus")
public class GetCertificatesStatus {
}
