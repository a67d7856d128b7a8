/*
 * Parses XML with SAX and builds a Tag tree at the same time. An anonymous handler keeps the stack
 * of open elements, so each new element joins its parent and text goes to the innermost open
 * element. The listener is called at start and end for elements within the depth limit. Elements
 * below the limit are still built into the tree, so an ancestor's endTag carries them. Parser and
 * feature errors come out as IOException.
 */
package com.zalnoren.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a tree of {@link Tag}s and reports the elements to an
 * {@link ExTagListener}, using the JDK's SAX parser (not namespace aware: names keep their prefix
 * and {@code xmlns} attributes are ordinary attributes; external DTDs are not loaded).
 */
public final class XMLParser {

	private XMLParser() {
	}

	/**
	 * Parses the document. Elements down to the given depth (the root element has depth 1) are
	 * reported to the listener: {@code startTag} when they open and {@code endTag}, with their whole
	 * subtree, when they close.
	 *
	 * @param in the document
	 * @param listener receives the elements
	 * @param level the deepest depth reported; 0 or less reports all elements
	 * @throws IOException if the document cannot be read or is not well-formed XML
	 * @throws IllegalArgumentException as thrown by the listener
	 */
	public static void parseXML(InputStream in, final ExTagListener listener, final int level)
			throws IOException {
		DefaultHandler handler = new DefaultHandler() {
			// Stack of open elements from the root down; its size is the current element's depth.
			private final List<Tag> open = new ArrayList<Tag>();
			private Locator locator;

			public void setDocumentLocator(Locator locator) {
				this.locator = locator;
			}

			public void startElement(String uri, String localName, String qName, Attributes attrs) {
				Map<String, String> attributes = new HashMap<String, String>();
				for (int i = 0; i < attrs.getLength(); i++) {
					attributes.put(attrs.getQName(i), attrs.getValue(i));
				}
				// The line is where the parser is when the start tag is reported, or -1 when the
				// parser gives no locator.
				Tag tag = new Tag(qName, attributes, locator != null ? locator.getLineNumber() : -1);
				if (!open.isEmpty()) {
					// Each element is attached to its parent before it is reported, so the tree is
					// complete whatever the level.
					open.get(open.size() - 1).addTag(tag);
				}
				open.add(tag);
				// With level 2 the root (size 1) and its children (size 2) are reported, while
				// grandchildren (size 3) are only added to the tree.
				if (level <= 0 || open.size() <= level) {
					listener.startTag(tag);
				}
			}

			public void endElement(String uri, String localName, String qName) {
				Tag tag = open.remove(open.size() - 1);
				// After the pop the size is the depth minus one, so "<" here matches the "<=" used
				// at start. A depth-2 element closes with size 1, which is less than 2, so it is
				// reported.
				if (level <= 0 || open.size() < level) {
					listener.endTag(tag);
				}
			}

			public void characters(char[] ch, int start, int length) {
				// Text may arrive in several chunks, each appended to the innermost open element;
				// text outside any element is dropped.
				if (!open.isEmpty()) {
					open.get(open.size() - 1).addContent(ch, start, length);
				}
			}
		};
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// A DOCTYPE's external DTD is not fetched: the parser does not validate.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, handler);
		} catch (SAXException e) {
			// Documents that are not well-formed surface here as SAXException.
			throw new IOException(e.getMessage(), e);
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
