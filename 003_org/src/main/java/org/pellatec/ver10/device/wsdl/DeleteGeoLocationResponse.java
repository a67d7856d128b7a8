/*
 * Root element with no fields that answers the location delete request; it marshals to an empty
 * DeleteGeoLocationResponse element and carries no data.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DeleteGeoLocationResponse")
public class DeleteGeoLocationResponse {

}
