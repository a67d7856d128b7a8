/*
 * Binds an empty XML root element through JAXB, so marshalling any instance gives the same element
 * with no children.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class declares no fields, so field access binds nothing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl")
@XmlRootElement(name = "GetAudioOutputs", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetAudioOutputs {

}
