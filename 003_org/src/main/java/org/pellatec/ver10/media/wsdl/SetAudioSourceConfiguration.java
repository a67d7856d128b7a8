/*
 * JAXB binding for the SetAudioSourceConfiguration request root element. It carries an
 * AudioSourceConfiguration object and a ForcePersistence flag, and propOrder places Configuration
 * first. Field access lets JAXB populate both fields without calling the setters, so no logic
 * added to the setters would run during unmarshalling.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.AudioSourceConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = { "configuration",
		"forcePersistence" })
@XmlRootElement(name = "SetAudioSourceConfiguration", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class SetAudioSourceConfiguration {

	// Required in the generated schema only. Unmarshalling without the element, or passing null to
	// the setter, leaves this field null.
	@XmlElement(name = "Configuration", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
	protected AudioSourceConfiguration configuration;

	// Primitive, so omitted input becomes false. The element is always marshalled, showing false
	// on an instance whose setter was never called.
	@XmlElement(name = "ForcePersistence", namespace = "http://www.pellatec.org/ver10/media/wsdl")
	protected boolean forcePersistence;

	public AudioSourceConfiguration getConfiguration() {
		return this.configuration;
	}

	public void setConfiguration(AudioSourceConfiguration value) {
		this.configuration = value;
	}

	public boolean isForcePersistence() {
		return this.forcePersistence;
	}

	public void setForcePersistence(boolean value) {
		this.forcePersistence = value;
	}
}
