package org.pellatec.ver10.events.wsdl;

import org.pellatec.ver10.schema.*;
import org.oasis_open.docs.wsn.b_2.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's SetSynchronizationPointResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "SetSynchronizationPointResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "SetSynchronizationPointResponse")
public class SetSynchronizationPointResponse {

}
