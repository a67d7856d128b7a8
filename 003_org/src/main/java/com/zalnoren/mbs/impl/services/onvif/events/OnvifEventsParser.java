package com.zalnoren.mbs.impl.services.onvif.events;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.zalnoren.mbs.impl.services.onvif.Log;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.pellatec.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.pellatec.ver10.events.wsdl.PullMessagesResponse;
import org.pellatec.ver10.schema.ItemList;
import org.pellatec.ver10.schema.MessageDescription;

public final class OnvifEventsParser {

	/**
	 * Tag specific to MessageDescription data type
	 */
	public static final String MESSAGE_DESCRIPTION_TAG = "MessageDescription";

	/**
	 * Package name of onvif schema in order to serialize a specific MessageDescription class from XML
	 */
	private static final String ONVIF_SCHEMA_PACKAGE = "org.pellatec.ver10.schema";
	
	/**
	 * Don't let anyone instantiate this class.
	 */
	private OnvifEventsParser() {
	}
	
	private static boolean isPrintParserOn() {
		return Boolean.getBoolean("onvif.events.xml.debug");
	}
	
	private static void print(String msg){
		if (isPrintParserOn()){
			Log.info("[ONVIF Events] "+msg);
		}
	}
	
	public static String getSoapBody(String soapXML){
		String namespace = getNamespace(soapXML);
		// When the namespace is "", the search is for ":Body", and the backward scan still finds
		// any prefixed Body.
		String soapBody = getTagContent(soapXML, namespace+":Body");
		
		// Trim a leading line break if any.
		if (soapBody.startsWith("\r\n")){
			soapBody = soapBody.substring(2);
		}
		return soapBody;
	}

	/**
	 * Returns the namespace of the root element of the SOAP envelope
	 * @param xmlContent
	 * @return
	 */
	public static String getNamespace(String xmlContent){
		// The XML declaration is skipped first, so its "xml" part is not taken as the envelope
		// prefix.
		if (xmlContent.startsWith("<?xml")){
			int index = xmlContent.indexOf('>');
			if (index != -1){
				xmlContent = xmlContent.substring(index+1);
				if (isPrintParserOn()){
					print("trimmed to "+xmlContent);
				}
			}
		}
		int beginIndex = xmlContent.indexOf('<');
		if (beginIndex != -1){
			// The prefix is taken as the text between the first '<' and the next ':'. A root
			// element without a prefix returns the wrong text or "".
			int endIndex = xmlContent.indexOf(':', beginIndex+1);
			if (endIndex != -1){
				String namespace = xmlContent.substring(beginIndex+1, endIndex);
				return namespace;
			}
		}
		return "";
	}
	
	/* Common Utils */
	public static int getStartOfXMLTag(String xmlContent, String tagName, int startIndex){
		int indexExactTag = xmlContent.indexOf("<"+tagName, startIndex);
		if (indexExactTag != -1){
			return indexExactTag;
		}else{
			int indexNamespace = xmlContent.indexOf(":"+tagName, startIndex);
			if (indexNamespace != -1){
				// Walks backwards from the ":tag" match to the nearest '<', so "<soap:Body" is
				// found when only "soap:Body" is searched for.
				for(int openIndex = indexNamespace; openIndex >= startIndex; openIndex--){
					if (xmlContent.charAt(openIndex) == '<'){
						return openIndex;
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the closed index of the specified xml tag without
	 * taking into account the nested tags of the same kind.
	 * @param xmlContent
	 * @param tagName
	 * @param startIndex
	 * @return index just after the closing tag
	 */
	public static int getEndOfXMLTag(String xmlContent, String tagName, int startIndex){
		String closingTag = "</"+tagName+">";
		int endIndexExactTag = xmlContent.indexOf(closingTag, startIndex);
		if (endIndexExactTag != -1){
			endIndexExactTag += closingTag.length();
			return endIndexExactTag;
		}else{
			String endSequence = ":"+tagName+">";
			int indexNamespace = xmlContent.indexOf(endSequence, startIndex);
			while (indexNamespace != -1){
				// Any '/' between startIndex and the match counts as closing, even when it is
				// earlier in the text, such as in a URL or another tag. Nesting is not tracked.
				for(int closingIndex = indexNamespace; closingIndex >= startIndex; closingIndex--){
					if (xmlContent.charAt(closingIndex) == '/'){
						return indexNamespace+endSequence.length();
					}
				}
				startIndex = indexNamespace + endSequence.length();
				indexNamespace = xmlContent.indexOf(endSequence, startIndex);
			}
			// If no closing tag is found, the first "/>" after startIndex is taken as the end of a
			// self-closing tag.
			int endIndexSingleTag = xmlContent.indexOf("/>", startIndex);
			if (endIndexSingleTag != -1){
				endIndexSingleTag += "/>".length();
				return endIndexSingleTag;
			}
		}
		return -1;
	}
	
	public static String getXMLTag(String xmlContent, String tagName, int startIndex){
		int index = getStartOfXMLTag(xmlContent, tagName, startIndex);
		if (index!= -1){
			int index2 = getEndOfXMLTag(xmlContent, tagName, index+1);
			if (index2 != -1){
				return xmlContent.substring(index, index2);
			}	
		}
		return "";
	}
	
	public static String getTagContent(String xmlContent, String tagName){
		String content = "";
		xmlContent = getXMLTag(xmlContent, tagName, 0);
		int startIndex = xmlContent.indexOf('>');
		if (startIndex != -1){
			startIndex = startIndex + 1;
			int endIndex = getEndOfXMLTag(xmlContent, tagName, startIndex);
			if (endIndex != -1){
				// Steps back from the index just after the closing tag to its "</", which leaves
				// only the inner content. Example: "<a>x</a>" gives "x".
				endIndex = xmlContent.lastIndexOf("</", endIndex);
				content = xmlContent.substring(startIndex, endIndex);
			}
		}
		return content;
	}
	
	/**
	 * Gets the value of the specified attribute from the xmlTag
	 * @param xmlTag
	 * @param attributeName
	 * @param startIndex
	 * @return
	 */
	public static String getAttributeValue(String xmlTag, String attributeName, int startIndex){
		int index = xmlTag.indexOf(attributeName, startIndex);
		if (index != -1){
			index += attributeName.length();
			// Only the exact form Name="value" is accepted: no spaces around '=' and double quotes
			// only. The first occurrence of the name is used even when it is part of a longer
			// name.
			if ((index + 2 < xmlTag.length()) && (xmlTag.charAt(index) == '=') && (xmlTag.charAt(index + 1) == '"')){
				index += 2;
				int closingQuoteIndex = xmlTag.indexOf('"', index);
				if (closingQuoteIndex != -1){
					return xmlTag.substring(index ,closingQuoteIndex);
				}
			}
		}
		return "";
	}
	
	public static ArrayList<String> getTagsAsList(String soapXML, String tagName){
		ArrayList<String> notifications = new ArrayList<String>();
		
		// Passing -1 works because indexOf treats a negative start as 0.
		int indexStart = getStartOfXMLTag(soapXML, tagName, -1);
		int indexEnd = -1;
		// Searching for the end starts one character past the opening '<', so that same '<' is
		// never matched again.
		while((indexStart != -1) && ((indexEnd = getEndOfXMLTag(soapXML, tagName, indexStart+1)) != -1)){
			notifications.add(soapXML.substring(indexStart, indexEnd));
			indexStart = getStartOfXMLTag(soapXML, tagName, indexEnd);
		}
		
		return notifications;
	}
	
	/**
	 * Filters out all notifications containing "tt:SimpleItem" and transforms them into corresponding
	 * {@link NotificationImpl notification messages} 
	 * @param soapXML
	 * @return
	 */
	public static ArrayList<NotificationImpl> filterNotifications(String soapXML){
		if (isPrintParserOn()){
			print("? filterEventEvents from:\n"+soapXML);
		}
		
		ArrayList<NotificationImpl> notificationsList = new ArrayList<NotificationImpl>();
		
		String tagName = "wsnt:NotificationMessage";
		ArrayList<String> notificationTags = getTagsAsList(soapXML, tagName);
		
		
		for (String notificationTag : notificationTags) {
			NotificationImpl notification = OnvifEventsParser.getMessageFromNotificationTag(notificationTag, false);
			if (notification != null){
				notificationsList.add(notification);
			}else{
				if (isPrintParserOn()){
					print("?? Ignored notification:\n"+notificationTag);
				}
			}
		}
		return notificationsList;
	}
	
	/**
	 * Transforms the specified notification XML content to POJO class.
	 * @param notificationXMLTag - The notification xml string content.
	 * @param skipTopicCheck 
	 * @return The notification bean containing all required relevant information.
	 */
	protected static NotificationImpl getMessageFromNotificationTag(String notificationXMLTag, boolean skipTopicCheck) {
		// getSubscriptionAddressReference never returns null. A missing reference gives an empty
		// address.
		String subscriptionFromResponse = getSubscriptionAddressReference(notificationXMLTag).getReferenceAddress();
		if (isPrintParserOn()){
			print("subscriptionFromResponse: "+"'"+subscriptionFromResponse);
		}
		
		String topic = getTagContent(notificationXMLTag, "wsnt:Topic");
		
		String dataItemTag = getXMLTag(notificationXMLTag,"tt:Data", 0);
		ArrayList<String> simpleItems = getTagsAsList(dataItemTag,"tt:SimpleItem");
		
		// Only the first SimpleItem is used. If there are none, null is returned and the caller
		// drops the notification.
		for (String tag : simpleItems) { // A single SimpleItem is expected
			if (isPrintParserOn()){
			 print("item tag: "+tag);
			}
			String nameAttribute = getAttributeValue(tag, "Name", 0);
			String valueAttribute = getAttributeValue(tag, "Value", 0);
			
			NotificationImpl notificationBean = new NotificationImpl(subscriptionFromResponse, topic, nameAttribute, valueAttribute);
			return notificationBean;
		}
		return null;
	}
	
	public static SubscriptionReference getSubscriptionAddressReference(String soapXML){
		String subscriptionTag = getXMLTag(soapXML, "SubscriptionReference",0);
		String referenceAddress = getTagContent(subscriptionTag,"Address");
		String subscriptionIdParameter = getTagContent(subscriptionTag,"SubscriptionId");
		// Reads the literal attribute "xmlns:dom0". Any other prefix gives "".
		String subscriptionNameSpace = getAttributeValue(subscriptionTag, "xmlns:dom0", 0); 
		
		
		// no subscription id parameter reference in subscription response
		if (subscriptionIdParameter.length() == 0){
			// An empty id is stored as null so that callers can tell it is absent.
			subscriptionIdParameter = null;
		}
		
		SubscriptionReference subscriptionReference = new SubscriptionReference();
		subscriptionReference.setParamSubscriptionID(subscriptionIdParameter);
		subscriptionReference.setReferenceAddress(referenceAddress);
		subscriptionReference.setSubscriptionNameSpace(subscriptionNameSpace);
		
		return subscriptionReference;
	}
		
	/**
	 * Extracts a MessagDescription POJO for each topic expression as processed in 
	 * {@link #parseEventTopics(String)}
	 * @param xml
	 * @return Map<String topicName, MessageDescription messageDescription>
	 */
	public static Map<String, MessageDescription> extractTopicSet(String xml) {
		// Parse topic set
		List<String> parsedTopics = parseEventTopics(xml);

		// Parse MessageDescription objects
		return deserializeGetEventPropertiesMessages(xml, parsedTopics);
	}

	/**
	 * Makes Jaxb like search for MessageDescription's
	 * 
	 * @param xml
	 *            The XML response
	 * @param parsedTopics
	 *            The topic expressions, in the order of the MessageDescription elements
	 * @return
	 */
	private static Map<String, MessageDescription> deserializeGetEventPropertiesMessages(String xml, List<String> parsedTopics) {
		XmlMapper deserializeXmlMapper = null;
		XmlFactory xmlFactory = new XmlFactory(new WstxInputFactory(), new WstxOutputFactory());
		deserializeXmlMapper = new XmlMapper(xmlFactory);
		deserializeXmlMapper.registerModule(new JaxbAnnotationModule());
		deserializeXmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
		deserializeXmlMapper.setDefaultUseWrapper(false);
		deserializeXmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		Map<String, MessageDescription> topicSet = new HashMap<>();
		XMLInputFactory inputFactory = new WstxInputFactory();
		// DTDs and external entities are turned off, so doctypes and entity references in device
		// responses are not processed.
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlStreamReader = null;
		int topicsIterator = 0;
		try {
			Reader inputReader = new StringReader(xml);
			xmlStreamReader = inputFactory.createXMLStreamReader(inputReader);
			while (xmlStreamReader.hasNext()) {
				int event = validateEvent(xmlStreamReader);
				if (event == XMLStreamConstants.START_ELEMENT) {
					QName name = xmlStreamReader.getName();
					if (name.getLocalPart().equals(MESSAGE_DESCRIPTION_TAG)) {
						MessageDescription messageDescription;
						try {
							// readValue reads the whole MessageDescription subtree from the shared
							// stream reader, and the outer loop continues after it.
							messageDescription = deserializeXmlMapper.readValue(xmlStreamReader, MessageDescription.class);
							// Topics are matched to MessageDescription elements by position, so
							// parseEventTopics must see them in the same order. If there are more
							// descriptions than topics, get throws; the catch logs it and
							// topicsIterator stays the same.
							topicSet.put(parsedTopics.get(topicsIterator), messageDescription);
							topicsIterator++;
						} catch (Exception e) {
							Log.error("Cannot map the " + MessageDescription.class.getName() + " from the xml stream.", e);
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			Log.error("Deserializing exception for class ", e);
		}

		return topicSet;
	}
	
	/**
	 * Parses XML string retrieved from GetEventProperties operation. Extracts
	 * from the wstop:TopicSet children tags each topic expression and combines
	 * them into a parent/child tree.
	 * 
	 * @param xml The raw XML response.
	 * @return A list of event topic expressions.
	 */
	public static List<String> parseEventTopics(String xml) {
		//Parsed xml event topic expressions
		List<String> topics = new ArrayList<>();

		XMLInputFactory inputFactory = new WstxInputFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		
		XMLStreamReader xmlStreamReader = null;
		
		// Start adding the event topic expressions to the list.
		boolean startAdding = false;

		// Used to store the parents tags as they were parsed.
		List<String> parentTopics = new ArrayList<>(); 

		try {
			Reader inputReader = new StringReader(xml);
			xmlStreamReader = inputFactory.createXMLStreamReader(inputReader);
			while (xmlStreamReader.hasNext()) {
				int event = validateEvent(xmlStreamReader);
				if (event == XMLStreamConstants.START_ELEMENT) {
					QName name = xmlStreamReader.getName();

					// Should stop adding new topics.
					if (name.getLocalPart().equals(MESSAGE_DESCRIPTION_TAG)) {
						startAdding = false;
					}

					if (startAdding) {
						// Add the name of the tag as found.
						parentTopics.add(fixTopicName(name));
					}
					
					// Topic expressions begin from this position.
					if (name.getLocalPart().equals("TopicSet")) {
						startAdding = true;
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					QName name = xmlStreamReader.getName();

					if (name.getLocalPart().equals(MESSAGE_DESCRIPTION_TAG)) {
						startAdding = true;

						String topicExpression = "";

						// Combine all the parents together.
						for (String topic : parentTopics) {
							topicExpression = topicExpression.concat(topic.concat("/"));
						}

						// Add the whole topic expression to the local list of known topics.
						topics.add(topicExpression.substring(0, topicExpression.length() - 1));
					}

					// Remove the closed element from the parent topics list.
					List<String> copyList = new ArrayList<>(parentTopics);
					for (String topic : copyList) {
						if (fixTopicName(name).equals(topic)) {
							parentTopics.remove(topic);
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			Log.error("Unable to parse GetEventProperties topic set!", e);
		}

		Log.debug("[ONVIF Events Util] Parsed Events TopicSet: " + topics);
		
		return topics;
	}
	
	private static String fixTopicName(QName name) {
		return name.getPrefix() != null && !name.getPrefix().isEmpty()  ? name.getPrefix().concat(":").concat(name.getLocalPart()) : name.getLocalPart();
	}
	
	/**
	 * Converts all message data item to its raw XML formatting.
	 * 
	 * @param pullMessagesResponse The current PullMessagesResponse object.
	 * @param xmlResponse The current PullMessagesResponse object in XML formatting.
	 * @return The modified PullMessagesResponse with the raw element items added.
	 */
	public static PullMessagesResponse convertElementItemsToRawFormat(PullMessagesResponse pullMessagesResponse, String xmlResponse) {
		List<NotificationMessageHolderType> notificationMessages  = pullMessagesResponse.getNotificationMessage();
		try {
			Map<String, List<ItemList.ElementItem>> elementItemsMap = parseElementItems(xmlResponse);
			// Counts the messages seen per topic, to find each message's own Data block.
			Map<String, Integer> topicOccurrences = new HashMap<>();
			
			for (NotificationMessageHolderType notificationMessage : notificationMessages) {
				// Topic content other than a String is treated as no topic. A missing topic or
				// message makes a call throw. The catch below then ends the whole loop, so
				// messages already handled keep their items and the rest get none.
				Object topicContent = notificationMessage.getTopic().getContent().get(0);
				String topic = topicContent instanceof String ? (String) topicContent : null;
				if (topic != null) {
					// A message with no matching Data block gets no items.
					int occurrence = topicOccurrences.merge(topic, 1, Integer::sum) - 1;
					List<ItemList.ElementItem> elementItems = elementItemsMap.get(occurrenceKey(topic, occurrence));
					if (elementItems != null && !elementItems.isEmpty()) {
						notificationMessage.getMessage().getDefinedMessage().getData().getDefinedElementItems().addAll(elementItems);
					}
				} else {
					Log.warn("Unable to add ElementItems, reason: Not found valid topic for the current notification message.");
				}
			}
		} catch (Exception e) {
			Log.error("Unable to parse ElementItems in raw XML format.", e);
		}

		return pullMessagesResponse;
	}

	// The key of a topic's n-th occurrence in a message: the topic itself for the first.
	private static String occurrenceKey(String topic, int occurrence) {
		return occurrence == 0 ? topic : topic + '\0' + occurrence;
	}

	/**
	 * Parses ElementItem tags within <Data/> element into raw XML format.
	 * @param xml The original XML response from GetMessages operation.
	 * @return A map with topic as a key and a list of element items to be added to the corresponding topic.
	 * @throws XMLStreamException if a streaming error occurred.
	 */
	private static Map<String, List<ItemList.ElementItem>> parseElementItems(String xml) throws XMLStreamException {
		Map<String, List<ItemList.ElementItem>> parsedElementItemsInRaw = new LinkedHashMap<>();
		List<ItemList.ElementItem> elementItems = new ArrayList<>();
		
		XMLInputFactory inputFactory = new WstxInputFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		Reader inputReader = new StringReader(xml);
		XMLStreamReader xmlStreamReader = inputFactory.createXMLStreamReader(inputReader);
		
		boolean startAdding = false;
		// Used to reference the right topic.
		String currentTopic = "";
		while (xmlStreamReader.hasNext()) {
			int event = validateEvent(xmlStreamReader);
			if (event == XMLStreamConstants.START_ELEMENT) {
				QName name = xmlStreamReader.getName();
				
				// getElementText moves the reader to the Topic end tag. A Topic with child
				// elements makes it throw, and the XMLStreamException leaves this method.
				if ("Topic".equals(name.getLocalPart())) {
					String topic = xmlStreamReader.getElementText();
					// A topic seen before gets a new key, so each message keeps its own Data items.
					currentTopic = topic;
					for (int occurrence = 1; parsedElementItemsInRaw.containsKey(currentTopic); occurrence++) {
						currentTopic = occurrenceKey(topic, occurrence);
					}
					parsedElementItemsInRaw.put(currentTopic, new ArrayList<>());
				}
				
				if ("Data".equals(name.getLocalPart())) {
					startAdding = true;
				}
				
				if (startAdding) {
					// This loop repeats as long as the reader still sits on an ElementItem start
					// tag. An ElementItem whose first attribute is null is stepped past and
					// skipped.
					while(xmlStreamReader.getEventType() == XMLStreamConstants.START_ELEMENT && "ElementItem".equals(xmlStreamReader.getLocalName())) {
						try {
							// Only Element Items with a Name attribute are extracted.
							if (xmlStreamReader.getAttributeValue(0) == null) {
								xmlStreamReader.next();
								continue;
							}
							
							ItemList.ElementItem elementItem = new ItemList.ElementItem();
							elementItem.setName(xmlStreamReader.getAttributeValue(0));
							// Steps past the ElementItem start tag so that the StAXSource begins
							// at its child content.
							xmlStreamReader.next();
							elementItem.setOnvifClass(transformXML(xmlStreamReader));
							elementItems.add(elementItem);
						} catch (TransformerException e) {
							Log.error("Unable to transform ElementItem to Raw XML format.", e);
						}
					}
				} 
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				QName name = xmlStreamReader.getName();

				if ("Data".equals(name.getLocalPart())) {
					// Each Data block is stored under the key of the topic read most recently.
					// Messages sharing a topic have distinct keys.
					parsedElementItemsInRaw.put(currentTopic, elementItems);
					startAdding = false;
					elementItems = new ArrayList<>();
				} else if ("PullMessagesResponse".equals(name.getLocalPart())) {
					// Nothing after the PullMessagesResponse end tag is scanned.
					break;
				}
			}
		}
		
		return parsedElementItemsInRaw;
	}
	
	/**
	 * Transforms the content of an ElementItem tag in raw XML format.
	 * @param xmlStreamReader Used to transform the elements from raw XML format to string.
	 * @return String representative value of raw XML format.
	 * @throws TransformerException if an issue had occurred on StAXSource or Transformer instances.
	 */
	private static String transformXML(XMLStreamReader xmlStreamReader) throws TransformerException {
		StringWriter writer = new StringWriter();
		try {
			// A new TransformerFactory is made on every call. A configuration error gives "" in
			// place of the item's XML.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.transform(new StAXSource(xmlStreamReader), new StreamResult(writer));
		} catch (TransformerFactoryConfigurationError t) {
			Log.warn("Unable to parse ElementItems in raw XML format. Reason: " + t.getMessage());
		}
		
		return writer.toString();
	}
	
	/**
	 * Converts all elements within the subscription reference tag to its raw XML formatting.
	 * 
	 * @param xml The current CreatePullPointSubscriptionResponse object in XML formatting.
	 * @param createPullPointSubscriptionResponse The current CreatePullPointSubscriptionResponse object.
	 * @return The modified CreatePullPointSubscriptionResponse with more updated ReferenceParameters.
	 */
	public static CreatePullPointSubscriptionResponse convertSubscriptionReferenceParameters(String xml, CreatePullPointSubscriptionResponse createPullPointSubscriptionResponse) {
		List<String> extractInnerTagsInPlainXML = extractInnerTagsInPlainXML(xml, "ReferenceParameters", createPullPointSubscriptionResponse);
		
		createPullPointSubscriptionResponse.getSubscriptionReference().setReferenceParameters(extractInnerTagsInPlainXML);
		
		return createPullPointSubscriptionResponse;
	}
	
	/**
	 * Parses all inner element within the specified xmlElement tag into raw XML format.
	 * @param xml String representative value of xml.
	 * @param xmlElement The XML "target" element.
	 * @param responseContainer The current xml response object which contains the xmlElement object.
	 * @return A list with each inner element in raw XML format.
	 */
	public static List<String> extractInnerTagsInPlainXML(String xml, String xmlElement, Object responseContainer) {
		List<String> innerTags = new ArrayList<>();
		XMLInputFactory inputFactory = new WstxInputFactory();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		XMLStreamReader xmlStreamReader = null;

		try {
			Reader inputReader = new StringReader(xml);
			xmlStreamReader = inputFactory.createXMLStreamReader(inputReader);
			while (xmlStreamReader.hasNext()) {
				int event = validateEvent(xmlStreamReader);
				if (event == XMLStreamConstants.START_ELEMENT) {
					QName name = xmlStreamReader.getName();

					// The xmlElement children begin from here.
					if (name.getLocalPart().equals(xmlElement)) {
						innerTags = processInnerTags(xmlStreamReader, xmlElement);
						break;
					}
				}
			}
		} catch (Exception e) {
			// On any failure the method returns null, not an empty list.
			Log.error("Unable to parse " + responseContainer.getClass().getName() + " inner tags within the " + xmlElement + " element.", e);
			innerTags = null;
		}

		return innerTags;
	}

	/**
	 * Writes each child of xmlElement as "<p:name xmlns:p=\"uri\">text</p:name>", keeping only the
	 * child's first text event; attributes and deeper nesting are dropped. Stops at the first
	 * END_ELEMENT whose local name is xmlElement.
	 */
	private static List<String> processInnerTags(XMLStreamReader xmlStreamReader, String xmlElement) throws XMLStreamException {
		List<String> innerTags = new ArrayList<>();
		while (xmlStreamReader.hasNext()) {
			int event = validateEvent(xmlStreamReader);
			if (event == XMLStreamConstants.START_ELEMENT) {
				// Used to build the whole tag easier.
				QName childName = xmlStreamReader.getName();
				String qualifiedName = fixTopicName(childName);
				String xmlnsAttribute = childName.getPrefix() == null || childName.getPrefix().isEmpty() ? " xmlns=\"" : " xmlns:" + childName.getPrefix() + "=\"";
				String elementTag = "<".concat(qualifiedName)
						.concat(xmlnsAttribute)
						.concat(childName.getNamespaceURI() + "\">")
						.concat("</" + qualifiedName + ">");

				xmlStreamReader.next();

				// The text goes right after the first "></" plus one, between the open and close
				// tags. Example: "<a:Id xmlns:a=\"u\"></a:Id>" with text 7 becomes "<a:Id
				// xmlns:a=\"u\">7</a:Id>". A child without text right after its start tag gets
				// empty text.
				innerTags.add(new StringBuilder(elementTag).insert(elementTag.indexOf("></") + 1, xmlStreamReader.hasText() ? xmlStreamReader.getText() : "").toString());
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				QName name = xmlStreamReader.getName();

				// We have reached the end of the xmlElement, which means that we have reached the end of the inner tags computation.
				if (name.getLocalPart().equals(xmlElement)) {
					break;
				}
			}
		}
		return innerTags;
	}
	
	/**
	 * Skips all white space, CDATA, comment and processing instruction events between elements.
	 * @param xmlStreamReader Used to iterate on a per tag basis.
	 * @return The event-type as an integer code. You may compare this value against the static event type constants defined in XMLStreamConstants.
	 * @throws XMLStreamException if a streaming error occurred.
	 */
	public static int validateEvent(XMLStreamReader xmlStreamReader) throws XMLStreamException {
		// Moves forward first, so the event the reader is on now is never returned. isWhiteSpace
		// skips whitespace-only text. Real text events are returned.
		int eventType = xmlStreamReader.next(); 
		while (xmlStreamReader.isWhiteSpace() || eventType == XMLStreamConstants.CDATA || eventType == XMLStreamConstants.PROCESSING_INSTRUCTION || eventType == XMLStreamConstants.COMMENT) {
			eventType = xmlStreamReader.next(); 
		}
		
		return eventType;
	}
}
