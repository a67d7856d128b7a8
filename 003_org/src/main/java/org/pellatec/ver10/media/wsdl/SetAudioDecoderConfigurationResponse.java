/*
 * JAXB binding for the SetAudioDecoderConfigurationResponse root element. The class has no fields,
 * so it marshals to an empty element with no bound content.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl")
@XmlRootElement(name = "SetAudioDecoderConfigurationResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class SetAudioDecoderConfigurationResponse {
}
