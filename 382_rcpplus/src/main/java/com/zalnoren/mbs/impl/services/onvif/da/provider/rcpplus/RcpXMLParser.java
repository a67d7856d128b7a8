package com.zalnoren.mbs.impl.services.onvif.da.provider.rcpplus;

import java.util.ArrayList;

/**
 * Index-based string scanning, not a full XML parser. The first match from the start position
 * wins.
 */
public class RcpXMLParser {
	
	private RcpXMLParser() {}

	/**
	 * Returns the SoapBody node of the passed XML content
	 * 
	 * @param soapXML
	 *            - a xml formatted String
	 * @return String representing the SoapBody node of the xml
	 */
	public static String getSoapBody(String soapXML) {
		String namespace = getNamespace(soapXML);
		String soapBody = getTagContent(soapXML, namespace + ":Body");
		// Drops one leading CRLF left after the Body start tag.
		if (soapBody.startsWith("\r\n")) {
			soapBody = soapBody.substring(2);
		}
		return soapBody;
	}

	/**
	 * Returns the namespace of the passed xml
	 * 
	 * @param xml
	 *            - a xml formatted String
	 * @return namespace of the passed xml
	 */
	public static String getNamespace(String xml) {
		// Skips the declaration so "<?xml" is not read as the first element.
		if (xml.startsWith("<?xml")) {
			int index = xml.indexOf('>');
			if (index != -1) {
				xml = xml.substring(index + 1);
			}
		}

		int beginIndex = xml.indexOf('<');
		if (beginIndex != -1) {
			int endIndex = xml.indexOf(':',
					beginIndex + 1);
			if (endIndex != -1) {
				String namespace = xml.substring(
						beginIndex + 1,
						endIndex);
				return namespace;
			}

		}

		// With no prefix found, getSoapBody searches for ":Body".
		return "";
	}

	/**
	 * Find the start position of the passed XML tag in a given xml content
	 * 
	 * @param xmlContent
	 *            XML content
	 * @param tagName
	 *            tag which start position is to be identified
	 * @param startIndex
	 *            start search from this position
	 * @return index of the start tag, -1 if the passed tag is not found
	 */
	public static int getStartOfXMLTag(
			String xmlContent, String tagName, int startIndex) {
		// This is a prefix match: "<hex" also matches "<hexa". indexOf treats a negative
		// startIndex as 0.
		int indexExactTag = xmlContent.indexOf(
				"<" + tagName, startIndex);
		if (indexExactTag != -1) {
			return indexExactTag;
		}
		int indexNamespace = xmlContent.indexOf(
				":" + tagName, startIndex);
		if (indexNamespace != -1) {
			// xml namespace was found, continue searching for opening tag
			// backward starting from the position of the namespace
			for (int openIndex = indexNamespace; openIndex >= startIndex; openIndex--) {
				char ch = xmlContent.charAt(openIndex);
				// if no opening bracket is found the method returns -1
				if (ch == '<') {
					return openIndex;
				}
			}
		}
		return -1;
	}

	/**
	 * Find the end position of the passed XML tag in a given xml content
	 * 
	 * @param xmlContent
	 *            XML content
	 * @param tagName
	 *            tag which end position is to be identified
	 * @param startIndex
	 *            start search from this position
	 * @return index of the end tag, -1 if the passed tag is not found
	 */
	public static int getEndOfXMLTag(
			String xmlContent, String tagName, int startIndex) {
		String closingTag = "<"
				+ "/"
				+ tagName + ">";
		int endIndexExactTag = xmlContent.indexOf(closingTag, startIndex);
		if (endIndexExactTag != -1) {
			// The returned index is just past the closing tag, so it works as an exclusive
			// substring end.
			endIndexExactTag += closingTag.length();
			return endIndexExactTag;
		} else {
			// if not found this is a case with namespaces
			String endSequence = ":" + tagName
					+ ">";
			int indexNamespace = xmlContent.indexOf(endSequence, startIndex);
			while (indexNamespace != -1) {
				// A match counts as closing when a '/' lies between startIndex and the match.
				// Otherwise the search resumes after that match.
				for (int closingIndex = indexNamespace; closingIndex >= startIndex; closingIndex--) {
					char ch = xmlContent.charAt(closingIndex);
					// a slash before the sequence marks the closing tag
					if (ch == '/') {
						return indexNamespace + endSequence.length();
					}
				}
				// not closing tag, set a new startIndex (after :tag)
				startIndex = indexNamespace + endSequence.length();
				indexNamespace = xmlContent.indexOf(endSequence,
						startIndex);
			}
			// find the closing tag for the case of <tag type="example"/>
			final String altClosingTag = "/>";
			// Fallback for self-closing tags: the first "/>" after the current startIndex.
			int endIndexSingleTag = xmlContent.indexOf(altClosingTag, startIndex);
			if (endIndexSingleTag != -1) {
				endIndexSingleTag += altClosingTag.length();
				return endIndexSingleTag;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the XML tag with the passed name from a given xml content
	 * 
	 * @param xmlContent
	 *            XML content
	 * @param tagName
	 *            tag name
	 * @param startIndex
	 *            start search from this position
	 * @return a xml tag with the passed name <tag_name>xml tag content</tag_name>
	 */
	public static String getXMLTag(
			String xmlContent, String tagName, int startIndex) {
		final int index = getStartOfXMLTag(xmlContent, tagName, startIndex);
		if (index != -1) {
			// index + 1 starts the search inside the opening tag, so that tag cannot be taken as
			// its own end.
			final int index2 = getEndOfXMLTag(xmlContent, tagName, index + 1);
			if (index2 != -1) {
				return xmlContent.substring(index, index2);
			}
		}
		return "";
	}
	
	/**
	 * Returns the content of the XML tag with the passed name
	 * 
	 * @param xmlContent
	 *            XML content
	 * @param tagName
	 *            tag name
	 * @return xml tag content
	 */
	public static String getTagContent(String xmlContent, String tagName) {
		String contentOfTag = "";
		xmlContent = getXMLTag(xmlContent, tagName, 0);
		int startIndex = xmlContent.indexOf('>');
		if (startIndex != -1) {
			startIndex++;
			int endIndex = getEndOfXMLTag(xmlContent, tagName, startIndex);
			if (endIndex != -1) {
				// Steps back from the end of the closing tag to its "</". For "<hex>0x1A</hex>",
				// startIndex is 5 and endIndex 9, giving "0x1A".
				endIndex = xmlContent.lastIndexOf("</", endIndex);
				contentOfTag = xmlContent.substring(startIndex, endIndex);
			}
		}

		return contentOfTag;
	}
	
	/**
	 * Returns the soap tag attribute value from a given xml content
	 * 
	 * @param xmlTag
	 *            xml tag content sample: <tag\> tag attributes are:
	 *            "<tag noHeading="true" numberOfBlocks="1" secondAttribute="Sec_Attr_Value">contentOfTagAttribute</tag\>"
	 * @param attributeName
	 *            attribute which value if to be identified
	 * @param startIndex
	 *            start search from this position
	 * @return the attribute value of found attribute or empty string otherwise
	 */
	public static String getAttributeValue(
			String xmlTag, String attributeName, int startIndex) {
		// The name is found as a substring anywhere from startIndex. The value must follow
		// immediately as ="..." with no spaces, otherwise "" is returned.
		final int index = xmlTag.indexOf(attributeName, startIndex);
		if (index != -1) {
			int i = index + attributeName.length();

			if (i + 2 < xmlTag.length() && xmlTag.charAt(i) == '='
					&& xmlTag.charAt(i + 1) == '"') {
				i += 2;
				int i2 = xmlTag.indexOf('"', i);
				if (i2 != -1) {
					return xmlTag.substring(i, i2);
				}
			}
		}
		return "";
	}
	
	/**
	 * Returns all appearances of a tags from the SOAP response as array
	 * 
	 * @param soapXML
	 *            - a xml formatted String
	 * @param tagName
	 *            tag name
	 * @return string tag array
	 */
	public static ArrayList<String> getTagsAsList(String soapXML, String tagName) {
		ArrayList<String> notifications = new ArrayList<>();
		//Search "<tag_name " and ">"
		int indexStart = getStartOfXMLTag(soapXML, tagName, -1);
		int indexEnd = -1;
		while (indexStart != -1) {
			indexEnd = getEndOfXMLTag(soapXML, tagName, indexStart + 1);
			if (indexEnd != -1) {
				final String tagXML = soapXML.substring(indexStart, indexEnd);
				notifications.add(tagXML);
				//Set new search start after last tag's ending 
				indexStart = getStartOfXMLTag(soapXML, tagName, indexEnd);
			} else {
				break;
			}
		}
		return notifications;
	}
	
	/**
	 * Returns all appearances of a hex tags numeric values from the SOAP response as array
	 * 
	 * @param rcpXML
	 *            - a xml formatted String
	 * @return FW status code array
	 */
	public static ArrayList<Integer> getFWStatusCodes(String rcpXML) {
		final String tagName = "hex";
		ArrayList<String> hexTags = getTagsAsList(rcpXML, tagName);
		ArrayList<Integer> decCodes = new ArrayList<>();
		Log.debug("FirmwareUpdate status hex tags {}", hexTags);
		
		for (String hexTag : hexTags) {
			final String hexCode = getTagContent(hexTag, tagName);
			// "0x1A" decodes to 26; "010" decodes to 8 (octal). Empty or non-numeric content
			// throws NumberFormatException to the caller.
			final int decCode = Integer.decode(hexCode);
			decCodes.add(decCode);
			Log.debug("FirmwareUpdate status status code (dec) {}", decCode);
		}
		return decCodes;
	}
	
}
