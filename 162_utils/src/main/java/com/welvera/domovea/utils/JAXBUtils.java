package com.welvera.domovea.utils;

import java.io.InputStream;
import java.util.function.Function;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads JAXB-annotated objects from XML.
 */
public final class JAXBUtils {

	private JAXBUtils() {
	}

	/**
	 * @param in the XML
	 * @param clazz the type of the root element
	 * @param filter wraps the stream reader (e.g. a reader delegate that rewrites names) before JAXB reads it
	 * @return the root object
	 * @throws JAXBException when the XML cannot be read or bound
	 */
	public static <T> T parseInputStream(InputStream in, Class<T> clazz,
			Function<XMLStreamReader, ? extends XMLStreamReader> filter) throws JAXBException {
		try {
			// The filter must not be null. It receives the raw reader, and JAXB reads only the
			// reader it returns.
			XMLStreamReader reader = filter.apply(XMLInputFactory.newFactory().createXMLStreamReader(in));
			// Unmarshalling with a declared type binds the root element to clazz whatever its
			// name, so clazz needs no @XmlRootElement.
			return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(reader, clazz).getValue();
		} catch (XMLStreamException e) {
			// Stream errors are wrapped so that callers handle one exception type.
			throw new JAXBException(e);
		}
	}
}
