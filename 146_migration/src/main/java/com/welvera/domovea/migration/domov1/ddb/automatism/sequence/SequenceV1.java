package com.welvera.domovea.migration.domov1.ddb.automatism.sequence;

import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.SrmlConfigurationV1;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * A sequence of the V1 database: its id, name, description, whether it is enabled, and its SRML
 * configuration, held as XML text and parsed on demand.
 */
@XmlRootElement(name="Sequence")
public class SequenceV1 {

	@XmlElement(name="id")
	private int id;

	@XmlElement(name="name")
	private String name;

	@XmlElement(name="description")
	private String description;

	/**
	 * A missing enable element reads as false.
	 */
	@XmlElement(name="enable")
	private boolean enable;

	@XmlElement(name="srmlconfiguration")
	private String srmlConfiguration;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean getEnable() {
		return enable;
	}

	/**
	 * Parses the SRML text, without DTDs or external entities.
	 */
	public SrmlConfigurationV1 getSRMLConfiguration() throws JAXBException {
		// No stored text gives null rather than an error.
		if (srmlConfiguration == null) {
			return null;
		}
		XMLInputFactory inputFactory = XMLInputFactory.newFactory();
		// With DTD support and external entities off, a DOCTYPE or entity in the stored text is
		// not processed or resolved.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try {
			return (SrmlConfigurationV1) JAXBContext.newInstance(SrmlConfigurationV1.class).createUnmarshaller()
					.unmarshal(inputFactory.createXMLStreamReader(new StringReader(srmlConfiguration)));
		} catch (XMLStreamException e) {
			// Stream-reader errors are wrapped so callers only handle JAXBException.
			throw new JAXBException(e);
		}
	}
}
