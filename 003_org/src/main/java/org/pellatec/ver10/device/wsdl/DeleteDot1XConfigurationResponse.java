/*
 * Root element with no fields, used as the reply to the 802.1X delete request; it marshals to an
 * empty DeleteDot1XConfigurationResponse element and carries no data.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/device/wsdl", name = "DeleteDot1XConfigurationResponse")
public class DeleteDot1XConfigurationResponse {

}
