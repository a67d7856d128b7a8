/*
 * Binds a "device" XML element to plain fields read through getters, and turns its
 * MetadataConfiguration text, itself an XML document, into a DeviceConfigurationV1 on demand. Each
 * getDeviceConfiguration call builds its own JAXB context and StAX reader, so the result is not
 * cached and every call parses the text again.
 */
package com.welvera.domovea.migration.domov1.ddb.device;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement(name="device")
public class DeviceV1 {

	@XmlElement(name="id")
	private int id;

	@XmlElement(name="name")
	private String name;

	@XmlElement(name="urn")
	private String urn;

	@XmlElement(name="DeviceType")
	private String deviceType;

	@XmlElement(name="BaseType")
	private String baseType;

	@XmlElement(name="FieldBus")
	private int fieldBus;

	@XmlElement(name="publicationscope")
	private int publicationscope;

	@XmlElement(name="description")
	private String description;

	/**
	 * Raw XML text kept as a string; within this class it is only read by getDeviceConfiguration
	 * and has no getter of its own.
	 */
	@XmlElement(name="MetadataConfiguration")
	private String metadataConfiguration;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the urn
	 */
	public String getUrn() {
		return urn;
	}

	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * @return the baseType
	 */
	public String getBaseType() {
		return baseType;
	}

	/**
	 * @return the fieldBus
	 */
	public int getFieldBus() {
		return fieldBus;
	}

	/**
	 * @return the publicationscope
	 */
	public int getPublicationscope() {
		return publicationscope;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * A null metadataConfiguration makes the StringReader constructor throw NullPointerException
	 * before any parsing starts.
	 */
	public DeviceConfigurationV1 getDeviceConfiguration() throws JAXBException {

		JAXBContext jaxbContext = JAXBContext.newInstance(DeviceConfigurationV1.class);
		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

		StringReader reader = new StringReader(metadataConfiguration);

		// parse without DTDs or external entities
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			// Unmarshalling from this stream reader, not from the raw reader, is what makes the
			// two factory settings above take effect.
			XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(reader);
			return (DeviceConfigurationV1)unmarshaller.unmarshal(xmlReader);
		} catch (XMLStreamException e) {
			// Stream errors are rewrapped so callers deal with JAXBException only.
			throw new JAXBException(e);
		}
	}
}
