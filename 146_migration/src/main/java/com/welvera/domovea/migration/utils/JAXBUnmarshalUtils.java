/*
 * Reads one named XML entry out of a zip archive and unmarshals it into a JAXB-bound type. The
 * public method opens the archive and scans its entries for the name. Each matching entry's stream
 * goes to a parser that drops a leading byte order mark, decodes UTF-8 and reads through a StAX
 * reader with external entities turned off. I/O and JAXB failures reach the caller wrapped in
 * UnmarshalException.
 */
package com.welvera.domovea.migration.utils;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.input.BOMInputStream;

public class JAXBUnmarshalUtils {
	
	@CoverageIgnore(reason="trivial")
	private JAXBUnmarshalUtils() { /* no instance */ }

	/**
	 * Returns null when file is null or when no entry matches; try-with-resources closes the
	 * archive on every path.
	 */
	public static <T> T unmarshalXmlFileInZip(File file, String xmlFileName, Class<T> clazz) throws UnmarshalException {
		T result = null;
		if(file != null) {
			try(ZipFile zf = new ZipFile(file)) {
				result = unmarshalXmlFileInZip(zf, xmlFileName, clazz);
			} catch(IOException | JAXBException e) {
				throw new UnmarshalException(e);
			}
		}
		return result;
	}
	
	private static <T> T unmarshalXmlFileInZip(ZipFile zf, String xmlFileName, Class<T> clazz) throws IOException, JAXBException {
		T result = null;
		Enumeration<? extends ZipEntry> entries = zf.entries();
		while (entries.hasMoreElements()) {
			ZipEntry ze = entries.nextElement();
			String name = ze.getName();
			// The match is exact and case-sensitive on the full entry path; each matching entry is
			// parsed, and the last result is the one returned.
			if(name.equals(xmlFileName)) {
				InputStream in = zf.getInputStream(ze);
				result = unmarshalXmlInputStream(in, clazz);
				in.close();
			}
		}
		return result;
	}	
	
	private static <T> T unmarshalXmlInputStream(InputStream inputStream, Class<T> clazz) throws JAXBException {
		T result = null;		
		JAXBContext jaxbContextDatabase = JAXBContext.newInstance(clazz);
		Unmarshaller unmarshallerDatabase = jaxbContextDatabase.createUnmarshaller();
		
		// The false flag tells BOMInputStream to strip the byte order mark rather than keep it.
		BOMInputStream inputStreamWithoutBOM = new BOMInputStream(inputStream, false);
		Reader reader = new InputStreamReader(inputStreamWithoutBOM, Charset.forName("UTF-8"));
		// external entities are not resolved while parsing the XML content
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try {
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(reader);
			// The cast throws ClassCastException if the root element unmarshals to a type other
			// than clazz.
			result = clazz.cast(unmarshallerDatabase.unmarshal(xmlStreamReader));
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
		
		return result;
	}
}
