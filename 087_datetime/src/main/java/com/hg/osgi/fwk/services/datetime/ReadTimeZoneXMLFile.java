package com.hg.osgi.fwk.services.datetime;

import com.hg.osgi.fwk.services.datetime.exception.XMLFileException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Map time zone read from xml file
 */
public class ReadTimeZoneXMLFile extends DefaultHandler implements LexicalHandler {

	private static final String SIMPLE_NAME = " - simpleName : ";

	private static final String QUALIFIED_NAME = " - qualifiedName : ";

	/** To log */
	Logger log = LoggerFactory.getLogger(getClass());

	/** Current time zone key, read from a comment */
	private String strKey;
	
	/** Values collected for the current key */
	private Collection<String> collValues;
	
	/** Time zones read, by key */
	private Map<String, Collection<String>> mapTimeZones = new LinkedHashMap<>();
	
	/** Whether comments are read as keys */
	private boolean bWaitAKey;
	
	/** Whether type attributes are read as values */
	private boolean bWaitAValue;

	/**
	 * Constructor 
	 */
	public ReadTimeZoneXMLFile() {
		super();
		bWaitAKey = false;
		bWaitAValue = false;
		collValues = new ArrayList<>();
	}

	/**
	 * Launch the analyze of the XML file and fill the TimeZone map of {@link String} to {@link Collection} of {@link String}
	 * 
	 * @param url the URL of the XML file
	 * 
	 * @return the TimeZone map
	 * 
	 * @throws XMLFileException the exception
	 */
	public Map<String, Collection<String>> analyze(final URL url) throws XMLFileException {
		if (url == null) {
			throw new XMLFileException("URL can't be null");
		}
		// The stream is closed whether parsing ends normally or fails.
		try (final InputStream inputStream = url.openStream()) {
			final SAXParserFactory spfactory = SAXParserFactory.newInstance();
			// no external entities or DTD are resolved
			spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final SAXParser sp = spfactory.newSAXParser();
			final XMLReader xmlReader = sp.getXMLReader();
			// Registering as lexical handler is what makes comment() get called; without it no key
			// is ever read.
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
			// Events are delivered to this instance, so the map fills while parsing and is
			// returned afterwards.
			sp.parse(inputStream, this);
		} catch (final ParserConfigurationException | SAXException | IOException e) {
			// Any parser setup, SAX or I/O failure comes out as one XMLFileException carrying the
			// cause.
			throw new XMLFileException("Error parsing file", e);
		}
		log.info("End of analyze");
		// Entries keep the order their keys appeared in the file, as the map is a LinkedHashMap.
		return mapTimeZones;
	}

	@Override
	public void setDocumentLocator(final Locator loc) {
		// nothing to do
	}

	@Override
	public void startDocument() {
		// nothing to do
	}

	@Override
	public void endDocument() {
		// nothing to do
	}

	@Override
	public void startElement(final String uri, final String simpleName, final String qualifiedName, final Attributes attrs) {
		log.info("Start element --> uri : " + uri + SIMPLE_NAME + simpleName + QUALIFIED_NAME + qualifiedName);
		// A mapZone inside mapTimezones turns on value collection; on its own it also does so even
		// though no key is waiting.
		if (DateTimeConstants.MAPZONE.equals(qualifiedName)) {
			bWaitAValue = true;
		} else if (DateTimeConstants.MAPTIMEZONES.equals(qualifiedName)) {
			bWaitAKey = true;
			// Entering mapTimezones clears the value flag, so type attributes seen before the
			// first comment are only kept if a later mapZone turns it back on.
			bWaitAValue = false;
		}
		if (attrs != null) {
			log.info("Attributes.length : " + attrs.getLength());
			for (int i = 0; i < attrs.getLength(); i++) {
				log.info("Attribute " + i + " - LocalName : " + attrs.getLocalName(i) + " - QName : " + attrs.getQName(i) + " - Type : " + attrs.getType(i) + " - Value : " + attrs.getValue(i));
				if (bWaitAValue) {
					// Only the attribute whose qualified name is exactly "type" becomes a value;
					// other attributes are logged and ignored.
					if ("type".equals(attrs.getQName(i))) {
						collValues.add(attrs.getValue(i));
					}
				}
			}
		} else {
			log.info("No attributes");
		}
	}

	@Override
	public void endElement(final String uri, final String simpleName, final String qualifiedName) {
		log.info("End element --> uri : " + uri + SIMPLE_NAME + simpleName + QUALIFIED_NAME + qualifiedName);
		if (DateTimeConstants.MAPZONE.equals(qualifiedName)) {
			bWaitAValue = false;
		} else if (DateTimeConstants.MAPTIMEZONES.equals(qualifiedName)) {
			// Leaving mapTimezones stores the values gathered after the last comment and stops key reading.
			if (strKey != null && !strKey.isEmpty() && !collValues.isEmpty()) {
				mapTimeZones.put(strKey, collValues);
			}
			bWaitAKey = false;
			bWaitAValue = false;
		}
	}

	@Override
	public void characters(final char[] buffer, final int start, final int length) {
		// nothing to do
	}

	@Override
	public void startCDATA() {
		// nothing to do
	}

	@Override
	public void endCDATA() {
		// nothing to do
	}

	@Override
	public void startDTD(final String name, final String publicId, final String systemId) throws SAXException {
		// nothing to do
	}

	@Override
	public void endDTD() throws SAXException {
		// nothing to do
	}

	@Override
	public void startEntity(final String name) throws SAXException {
		// nothing to do
	}

	@Override
	public void endEntity(final String name) throws SAXException {
		// nothing to do
	}

	@Override
	public void comment(final char[] ch, final int start, final int length) throws SAXException {
		final String text = new String(ch, start, length);
		log.info("Comment : " + text);
		if (bWaitAKey) {
			// A key is stored only at the next comment, and only when it is non-empty and has at
			// least one value.
			if (strKey != null && !strKey.isEmpty()) {
				if (!collValues.isEmpty()) {
					// A repeated key replaces the values stored earlier under the same text.
					mapTimeZones.put(strKey, collValues);
					log.info("key : " + strKey + " value : " + Arrays.toString(collValues.toArray()));
				}
			}
			// The whole comment text becomes the key as is, with no trimming.
			strKey = text;
			// A fresh list per key keeps the stored collection from being filled by later
			// elements.
			collValues = new ArrayList<>();
		}
	}

}
