/*
 * Maps the ModifyPresetTourResponse element, a reply with no content, to a JAXB class.
 */
package org.pellatec.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Having no fields, it marshals to an empty element in the namespace declared here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
@XmlRootElement(name = "ModifyPresetTourResponse", namespace = "http://www.pellatec.org/ver20/ptz/wsdl")
public class ModifyPresetTourResponse {

}
