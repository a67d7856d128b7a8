package com.zalnoren.mbs.impl.services.da.common.xml;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper.AbstractLogger;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;

import java.io.IOException;
import java.util.HashMap;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shared helpers for pull parsing over one KXmlParser; an instance is not meant for concurrent
 * parses.
 */
public class AbstractParser {

	protected static final String TRUE = "true";
	protected static final String FALSE = "false";
	protected boolean isStopped = false;

	protected KXmlParser kxmlparser = new KXmlParser();

	protected AbstractParser() {
		super();
	}

	/**
	 * Stops the parser in case it is busy.
	 */
	protected void stop() {
		// Only sets a flag; a parse loop sees it only where a subclass checks isStopped.
		isStopped = true;
	}

	/**
	 * Asserts whether the current tag is the same as the given.
	 * 
	 * @param type expected type of the current tag
	 * @param tagName expected name of the current tag. null for no assertion of the tag name.
	 * @return true if the assertion of the given type and name is successful, otherwise false. 
	 * @throws IOException if reading from the source fails
	 */
	protected boolean assertTag(int type, String tagName) throws IOException {
		try {
			// Tag names are matched case-insensitively as a fallback, and a failed match returns
			// false rather than throwing.
			return assertTag0(type, tagName, true, false);
		} catch (XmlPullParserException e) {
			return false;
		}
	}

	/**
	 * Throws an error if the current tag is not the same as the given.
	 * 
	 * @param type expected type of the current tag
	 * @param tagName expected name of the current tag. null for no assertion of the tag name.
	 * @throws XmlPullParserException if the assertion for the type and the name fails
	 * @throws IOException if reading from the source fails
	 */
	protected void requireTag(int type, String tagName) throws XmlPullParserException, IOException {
		assertTag0(type, tagName, true, true);
	}

	/**
	 * Duplicate attribute names keep the last value, because put overwrites the earlier one.
	 */
	protected HashMap<String, String> getCurrentAttributes() {
		int cnt = kxmlparser.getAttributeCount();
		HashMap<String, String> crnt = new HashMap<String, String>(cnt);
		for (int i = 0; i < cnt; i++) {
			crnt.put(kxmlparser.getAttributeName(i), kxmlparser.getAttributeValue(i));
		}
		return crnt;
	}

	/**
	 * The first matching attribute wins, and null means the attribute is absent.
	 */
	protected String getCurrentAttr(String name) {
		for (int i = 0; i < kxmlparser.getAttributeCount(); i++) {
			if (name.equals(kxmlparser.getAttributeName(i))) {
				return kxmlparser.getAttributeValue(i);
			}
		}
		return null;
	}

	/**
	 * Gets the tag value. The given tagName is used for validation.
	 * 
	 * @param tagName
	 *            defines the tag value that will be returned.
	 * @return the current tag name value.
	 * @throws XmlPullParserException
	 *             if the value is not followed by the end tag
	 * @throws IOException
	 */
	protected String getTagValue(String tagName) throws XmlPullParserException, IOException {
		String retval = null;
		int next = kxmlparser.next();
		// Only text and whitespace may come before the end tag; when there are several text
		// events, the last trimmed one is kept.
		for (;;) {
			if (next == XmlPullParser.IGNORABLE_WHITESPACE) {
				next = kxmlparser.next();
				continue;
			} else if (next == XmlPullParser.TEXT) {
				retval = kxmlparser.getText().trim();
				next = kxmlparser.next();
				continue;
			} else if (next == XmlPullParser.END_TAG) {
				// The end tag must carry the expected name (case-insensitively), or this throws.
				requireTag(next, tagName);
				return retval;
			}
			throw new XmlPullParserException("Invalid XML Tree. Unknown tag was added in the <" + tagName + '>');
		}
	}


	/**
	 * Checks the xsi:nil value against whether the element was empty; any value other than exactly
	 * "true" or "false", null included, throws.
	 */
	protected static void checkNullValue(String fileName, String uid, String nilValue, boolean hasNoValue,
			ManagedLogObject logObject, AbstractLogger log) throws XmlPullParserException {
		if (TRUE.equals(nilValue)) {
			if (!hasNoValue) {
				debugLogXmlPullParserException(
						logObject,
						log,
						"Invalid XML tree in file '"
								+ fileName
								+ "'. The UID is "
								+ uid
								+ ". The attribute 'xsi:nil' is true that means that the element value should be null.");
			}
		} else if (FALSE.equals(nilValue)) {
			if (hasNoValue) {
				debugLogXmlPullParserException(
						logObject,
						log,
						"Invalid XML tree in file '"
								+ fileName
								+ "'. The UID is "
								+ uid
								+ ". The attribute 'xsi:nil' is false that means that the element value should not be null.");
			}
		} else {
			debugLogXmlPullParserException(logObject, log, "Invalid XML tree in file '"
					+ fileName
					+ "'. The UID is "
					+ uid
					+ ". The attribute 'xsi:nil' data type is boolean. The posible values are true and false.");
		}
	}
	

	private boolean assertTag0(int type, String tagName, boolean ign, boolean throwException) throws XmlPullParserException, IOException {

		try {
			// A null tagName skips the name check in require, so only the event type is tested.
			kxmlparser.require(type, null, tagName);
		} catch (XmlPullParserException xppe) {
			// Retries once with the parser's own spelling of the name when it differs only in
			// case; passing false stops the recursion.
			if (ign && tagName != null) {
				String name = kxmlparser.getName();
				if (tagName.equalsIgnoreCase(name)) {
					return assertTag0(type, name, false, throwException);
				}
			}

			if (throwException) {
				throw xppe;
			}

			return false;
		}


		return true;
	}

	protected String getRequiredAttribute(String fileName, String requiredAttribute, String tagName) throws XmlPullParserException {
		String attribute = getCurrentAttr(requiredAttribute);
		if (attribute == null) {
			throw new XmlPullParserException("Invalid XML tag <"
					+ tagName
					+ "> in file '"
					+ fileName
					+ "'. In the tag '"
					+ tagName
					+ "' the attribute '"
					+ requiredAttribute
					+ "' is required but was not provided.");
		}
		return attribute;
	}

	/**
	 * Reads the attribute, then consumes the element up to its end tag; any text inside is ignored
	 * and a child element throws.
	 */
	protected String getSingleAttributeValue(String fileName, String tagName, String attributeName, boolean required)
			throws XmlPullParserException, IOException {
		String retval;
		if(required) {
			retval = getRequiredAttribute(fileName, attributeName, tagName);	
		} else {
			retval = getCurrentAttr(attributeName);
		}
		int next;
		for (;;) {
			next = kxmlparser.next();
			if (next == XmlPullParser.IGNORABLE_WHITESPACE || next == XmlPullParser.TEXT) {
				continue;
			} else if (next == XmlPullParser.END_TAG) {
				requireTag(next, tagName);
				return retval;
			}
			throw new XmlPullParserException("Invalid XML Tree in file '"
					+ fileName
					+ "'. Unknown tag was added in the <"
					+ tagName
					+ '>');
		}
	}

	/**
	 * Whatever follows the root element may only be whitespace or text before the end of the
	 * document.
	 */
	protected void endDocument(String fileName) throws XmlPullParserException, IOException {
		for (int next;;) {
			next = kxmlparser.next();
			if (next == XmlPullParser.IGNORABLE_WHITESPACE || next == XmlPullParser.TEXT) {
				continue;
			} else if (next == XmlPullParser.END_DOCUMENT) {
				kxmlparser.require(XmlPullParser.END_DOCUMENT, null, null);
				return;
			} else  {
				throw new XmlPullParserException("Invalid XML Tree in file '"
						+ fileName
						+ "'. End of document expected."); 
			}
		}

	}

	/**
	 * Always throws, whether or not debug logging is on.
	 */
	private static void debugLogXmlPullParserException(final ManagedLogObject logObject,
			final AbstractLogger logger, final String message) throws XmlPullParserException {
		if (logObject.hasDebug()) {
			logger.logDebug(logObject, message, null);
		}
		throw new XmlPullParserException(message);
	}
}
