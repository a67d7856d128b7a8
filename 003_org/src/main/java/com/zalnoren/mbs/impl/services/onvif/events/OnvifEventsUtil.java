package com.zalnoren.mbs.impl.services.onvif.events;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.zalnoren.mbs.impl.services.onvif.Log;
import com.zalnoren.mbs.services.onvif.data.ItemDescription;
import com.zalnoren.mbs.services.onvif.data.ItemListDescription;
import com.zalnoren.mbs.services.onvif.data.MessageDescription;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.pellatec.ver10.schema.ItemListDescription.ElementItemDescription;
import org.pellatec.ver10.schema.ItemListDescription.SimpleItemDescription;

/**
 * The {@link OnvifEventsUtil} holds some utility methods to edit the ONVIF SOAP response.
 */
public final class OnvifEventsUtil {

	/**
	 * Edits the responseXml String with added attributes for the specified tag.
	 * 
	 * @param responseXml
	 *            the response xml string to edit
	 * @param namespaces
	 *            the namespaces map contains the prefix and uri of the namespace
	 * @param tagNames
	 *            the tag names of the XML to be updated
	 * @return the edited xml string.
	 * @throws javax.xml.stream.XMLStreamException
	 */
	public static String editAttributes(String responseXml, Map<String, String> namespaces, String...tagNames) throws XMLStreamException {
		// External entities are not resolved, so a DOCTYPE in the response cannot make the parser
		// load other resources.
		XMLInputFactory inputFactory = new WstxInputFactory();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		XMLEventFactory eventFactory = XMLEventFactory.newInstance();

		Reader inputReader = new StringReader(responseXml);
		StringWriter stringWriter = new StringWriter();

		// our StreamReader
		XMLStreamReader xmlStreamReader = inputFactory.createXMLStreamReader(inputReader);

		// our StreamWriter
		XMLEventWriter eventWriter = outputFactory.createXMLEventWriter(stringWriter);

		XMLEventReader eventReader = inputFactory.createXMLEventReader(xmlStreamReader);

		// loop through each 'event' and write it to our stringWriter
		while (eventReader.hasNext()) {
			XMLEvent currentEvent = eventReader.nextEvent();
			// The start element is written before its attributes because an attribute event added
			// to the writer attaches to the start element just written.
			eventWriter.add(currentEvent);
			
			if(currentEvent.getEventType() == XMLStreamConstants.START_ELEMENT){
				for (String tagName : tagNames) {
					// Matching is by local name only, so a tag in any namespace qualifies. A name
					// listed twice in tagNames adds the declarations twice.
					if (currentEvent.asStartElement().getName().getLocalPart().equals(tagName)){
						eventWriter.add(eventFactory.createAttribute("xmlns", "http://docs.oasis-open.org/wsn/b-2"));
						eventWriter.add(eventFactory.createAttribute("xmlns:tt", "http://www.pellatec.org/ver10/schema"));
						// The namespaces map is only read when a tag matches, so a null map fails
						// only then.
						for (Entry<String, String> namespace : namespaces.entrySet()) {
							eventWriter.add(eventFactory.createAttribute("xmlns:" + namespace.getKey(), namespace.getValue()));
						}
					}
				}
			}
		}
		
		// Closing flushes the writer. Without it, toString could miss buffered output.
		eventWriter.close();
		return stringWriter.toString();
	}
	
	/**
	 * Extracts the namespace prefixes and uris from the XML's Envelope element.
	 * 
	 * @param responseXml
	 *            the response xml string to extract from
	 * @param responseContainer
	 *            the response container used to identify the polled message
	 * @return a map with the extracted prefix - uri pairs, or null if no Envelope was found or parsing failed
	 */
	public static Map<String, String> extractNamespaces(String responseXml, Object responseContainer) {
		Map<String, String> namespaceMap = new HashMap<String, String>();

		// first create a new XMLInputFactory
		XMLInputFactory inputFactory = new WstxInputFactory();
		XMLStreamReader xmlStreamReader = null;
		try {
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			// setup a StringReader to read the response xml
			Reader inputReader = new StringReader(responseXml);
			xmlStreamReader = inputFactory.createXMLStreamReader(inputReader);

			while (xmlStreamReader.hasNext()) {
				// while not at the end of the document
				if(OnvifEventsParser.validateEvent(xmlStreamReader) == XMLStreamConstants.START_ELEMENT){
					
					QName name = xmlStreamReader.getName();
					// Only the first element with the local name Envelope is used, and only the
					// namespaces declared on that element itself are collected. The method returns
					// there, so later elements are never read.
					if("Envelope".equals(name.getLocalPart())){
						for (int i = 0; i < xmlStreamReader.getNamespaceCount(); i++) {
							namespaceMap.put(xmlStreamReader.getNamespacePrefix(i), xmlStreamReader.getNamespaceURI(i));
						}
						return namespaceMap;
					}
				}
			}
			return null;
		} catch (Exception e) {
			// responseContainer is used only to name the message type in this log line.
			Log.error("Unable to parse the Namespaces from the response xml: " + responseContainer.getClass().getSimpleName(), e);
			return null;
		}
	}
	
	/**
	 * Absent source, key or data parts stay null rather than empty. An unset property flag becomes
	 * false.
	 */
	private static MessageDescription convertMessageDescription(org.pellatec.ver10.schema.MessageDescription messageDescription, Map<String, String> namespaces) {
		ItemListDescription source = null;
		ItemListDescription key = null;
		ItemListDescription data = null;
		Boolean property = false;
		
		if(messageDescription.getSource() != null){
			source = convertItemDescription(messageDescription.getSource().getSimpleItemDescription(),
					messageDescription.getSource().getElementItemDescription(), namespaces);
		}
		
		if(messageDescription.getKey() != null){
			key = convertItemDescription(messageDescription.getKey().getSimpleItemDescription(),
					messageDescription.getKey().getElementItemDescription(), namespaces);
		}
		
		if(messageDescription.getData() != null){
			data = convertItemDescription(messageDescription.getData().getSimpleItemDescription(),
					messageDescription.getData().getElementItemDescription(), namespaces);
		}
		
		if (messageDescription.isProperty() != null){
			property = messageDescription.isProperty();
		}
		
		return new MessageDescription(source, key, data, property);
	}

	/**
	 * Items are keyed by name. A repeated name keeps its first position but the last description.
	 * The returned maps are read-only views.
	 */
	private static ItemListDescription convertItemDescription(
			List<SimpleItemDescription> simpleItemDescriptions,
			List<ElementItemDescription> elementItemDescriptions,
			Map<String, String> namespaces) {
		
		Map<String, ItemDescription> simpleItemDescriptionsConv = new LinkedHashMap<String, ItemDescription>();
		Map<String, ItemDescription> elementItemDescriptionsConv = new LinkedHashMap<String, ItemDescription>();

		for (SimpleItemDescription simpleItemDescription : simpleItemDescriptions) {
			// The type's local part is split at its first colon: the prefix gives the namespace
			// and the rest the bare type. For example, "tt:Type" gives namespaces.get("tt") and
			// "Type".
			ItemDescription simpleItem = new ItemDescription(simpleItemDescription.getName(),
					matchNamespaceForType(simpleItemDescription.getType().getLocalPart(), namespaces),
					fixLocalPart(simpleItemDescription.getType().getLocalPart()));
			simpleItemDescriptionsConv.put(simpleItemDescription.getName(), simpleItem);
		}

		for (ElementItemDescription elementItemDescription : elementItemDescriptions) {
			ItemDescription elementItem = new ItemDescription(elementItemDescription.getName(),
					matchNamespaceForType(elementItemDescription.getType().getLocalPart(), namespaces),
					fixLocalPart(elementItemDescription.getType().getLocalPart()));
			elementItemDescriptionsConv.put(elementItemDescription.getName(), elementItem);
		}

		return new ItemListDescription(Collections.unmodifiableMap(simpleItemDescriptionsConv), Collections.unmodifiableMap(elementItemDescriptionsConv));
	}

	/**
	 * Only the text up to the first colon is dropped, so "a:b:c" becomes "b:c". A local part
	 * without a colon is returned unchanged.
	 */
	private static String fixLocalPart(String localPart) {
		int index = localPart.indexOf(':');
		if (index != -1) {
			return localPart.substring(index + 1);
		}
		return localPart;
	}

	/**
	 * Returns null for a null local part, for one without a prefix (which is logged), or for a
	 * prefix missing from namespaces.
	 */
	private static String matchNamespaceForType(String typeLocalPart, Map<String, String> namespaces) {
		
		if(typeLocalPart != null){
			if (typeLocalPart.indexOf(':') != -1) { // extract the prefix from the Type localPart
				String prefix = typeLocalPart.substring(0, typeLocalPart.indexOf(':'));
				return namespaces.get(prefix); // lookup for namespace and return it
			} else {
				Log.warn("[ONVIF Events Util] Prefix not provided for the type: " + typeLocalPart + ". The namespace will not be set.");
			}
		}
		
		return null;
	}

	/**
	 * Converts the topicSet map to eventsModel map.
	 * 
	 * @param topicSet
	 *            the map to be converted.
	 * @param namespaces
	 *            the map of namespaces - prefix:namespace pairs
	 * @return the eventsModel map with all converted messageDescriptions
	 */
	public static Map<String, MessageDescription> convertTopicSet(Map<String, org.pellatec.ver10.schema.MessageDescription> topicSet, Map<String, String> namespaces) {
		// Keys are copied as they are. The result is a HashMap, so the order of topicSet is not
		// kept.
		Map<String, MessageDescription> convertedTopicSet = new HashMap<String, MessageDescription>();

		for (Entry<String, org.pellatec.ver10.schema.MessageDescription> entry : topicSet.entrySet()) {
			convertedTopicSet.put(entry.getKey(), convertMessageDescription(entry.getValue(), namespaces));
		}

		return convertedTopicSet;
	}
	
	/**
	 * Matches the Namespaces with the Topics in the TopicSet.
	 * 
	 * @param namespaces
	 *            the namespaces used in the polled Message
	 * @param topicSet
	 *            the models map of the device
	 * @return a map with the prefixes used by all parsed Topics - prefix:namespace pairs
	 */
	public static Map<String, String> extractTopicSetNamespaces(Map<String, String> namespaces, Map<String, org.pellatec.ver10.schema.MessageDescription> topicSet) {
		Map<String, String> filteredNamespaces = new HashMap<String, String>(); 
		
		for(Entry<String, String> entry : namespaces.entrySet()){
			for(Entry<String, org.pellatec.ver10.schema.MessageDescription> topic : topicSet.entrySet()){
				// This is a substring test, so prefix "tt" is kept if any topic key contains "tt:"
				// anywhere. Every namespace is checked against every topic.
				if(topic.getKey().contains(entry.getKey() + ':') ){
					filteredNamespaces.putIfAbsent(entry.getKey(), entry.getValue());
				}
			}
		}
		
		return filteredNamespaces;
	}
}
