package org.pellatec.ver20.ptz.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's RelativeMoveResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "RelativeMoveResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "RelativeMoveResponse")
public class RelativeMoveResponse {

}
