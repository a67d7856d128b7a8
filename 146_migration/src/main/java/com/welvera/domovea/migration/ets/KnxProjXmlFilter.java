/*
 * Makes every KNX project namespace look like no namespace at all to the XML binder, and stores
 * the number at the end of the namespace as a synthetic "version" attribute on the KNX element.
 * State is shared between calls: getNamespaceURI records the version, getLocalName marks whether
 * the current element is KNX, and the attribute methods use both. The filter therefore relies on
 * those two being called before the attributes of each element are read. Example: namespace
 * ".../project/20" and a KNX element with 3 attributes report 4, where index 3 is version="20".
 */
package com.welvera.domovea.migration.ets;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

public class KnxProjXmlFilter extends StreamReaderDelegate {

	private final static String XMLNS_PATTERN_STRING = "http://knx.org/xml/project/(\\d+)";
	private final static Pattern XMLNS_PATTERN = Pattern.compile(XMLNS_PATTERN_STRING);

	private boolean isKnxNode;
	private int virtualVersionAttributeIndex = -1;
	private String virtualVersion;

	public KnxProjXmlFilter(XMLStreamReader reader) {
		super(reader);
	}

	@Override
	public String getNamespaceURI() {
		String namespaceURI = super.getNamespaceURI();
		// Every element queried must use this namespace form, otherwise IllegalArgumentException
		// stops the parse.
		Matcher matcher = XMLNS_PATTERN.matcher(namespaceURI);

		if (matcher.matches()) {
			virtualVersion = matcher.group(1);
		} else {
			throw new IllegalArgumentException("Invalid xmlns");
		}

		// Returning an empty namespace lets classes mapped without a namespace bind to files of
		// any supported version.
		return "";
	}

	@Override
	public String getLocalName() {
		String localname = super.getLocalName();

		// If attached to KNX node, saves this information to "insert" virtual
		// attribute
		isKnxNode = "KNX".equals(localname);

		return super.getLocalName();
	}

	@Override
	public int getAttributeCount() {
		int attributeCount = super.getAttributeCount();

		if (isKnxNode) {
			// Only for KNX node, "insert" a virtual attribute to save the xml version
			virtualVersionAttributeIndex = attributeCount;
			return attributeCount + 1;
		}

		// For other nodes, do nothing
		return attributeCount;
	}

	@Override
	public String getAttributeLocalName(int index) {
		// Both checks are needed, because the stored index is left over from the last KNX element
		// and could match a real attribute on another element.
		if (isKnxNode && index == virtualVersionAttributeIndex) {
			return "version";
		}

		return super.getAttributeLocalName(index);
	}

	@Override
	public String getAttributeValue(int index) {
		if (isKnxNode && index == virtualVersionAttributeIndex) {
			return virtualVersion;
		}

		return super.getAttributeValue(index);
	}
}
