/*
 * JAXB binding for the RemoveAudioOutputConfiguration request root element. Its anonymous type
 * wraps a single ProfileToken string, which JAXB accesses directly through the field.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = { "profileToken" })
@XmlRootElement(name = "RemoveAudioOutputConfiguration", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class RemoveAudioOutputConfiguration {

	// Marked required for schema generation only. The setter takes null as readily as any string,
	// so callers must supply a token before marshalling if the receiver expects one.
	@XmlElement(name = "ProfileToken", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
	protected String profileToken;

	public String getProfileToken() {
		return this.profileToken;
	}

	public void setProfileToken(String value) {
		this.profileToken = value;
	}
}
