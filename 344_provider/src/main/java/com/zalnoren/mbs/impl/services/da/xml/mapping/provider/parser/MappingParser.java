/*
 * Parses a mapping XML document with a pull parser into a list of XMLMappingData objects, one for
 * each <mapping> element. Each handle method expects the parser to be on its element's start tag.
 * It reads that tag's attributes first, then loops on next(), skipping text and comments and
 * passing each child start tag to a nested handler, and it returns only when it reaches an end
 * tag, so the call stack follows the element nesting. Child counts are tallied in these loops and
 * checked with XMLTagValidator strategies once the closing tag has been read. Every error path
 * goes through debugLogXmlPullParserException, which always throws, so the first problem ends the
 * whole parse. Each mapping gets its own script-language list, which is passed down so that every
 * script-bearing value can record its language in it.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.parser;

import static org.xmlpull.v1.XmlPullParser.COMMENT;
import static org.xmlpull.v1.XmlPullParser.END_TAG;
import static org.xmlpull.v1.XmlPullParser.START_DOCUMENT;
import static org.xmlpull.v1.XmlPullParser.START_TAG;
import static org.xmlpull.v1.XmlPullParser.TEXT;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper.AbstractLogger;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.common.xml.AbstractParser;
import com.zalnoren.mbs.impl.services.da.common.xml.validator.Strategy;
import com.zalnoren.mbs.impl.services.da.common.xml.validator.XMLTagValidator;
import com.zalnoren.mbs.impl.services.da.mapping.MappingSourceInfo;
import com.zalnoren.mbs.impl.services.da.mapping.MappingTargetInfo;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.Log;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.Clazz;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.Entry;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.EventMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.OperationMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.Property;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.PropertyMapping;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ReadMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ScriptData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.SourceOperation;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.ValueMapping;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.WriteMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.XMLMappingData;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.AttributeValue;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.ListValue;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.MapValue;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.ReferenceValue;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.ScalarValue;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.ScriptDataValue;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.TargetArgumentIndexValue;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.data.value.Value;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.ScriptResolver;
import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.xmlpull.v1.XmlPullParserException;

/**    
 * This class is used for parsing mapping xml files.
 */
public class MappingParser extends AbstractParser {

	/**
	 * Used as the only entry of an attribute's class-name list when the <attribute> has no nested
	 * <class>, so an untyped attribute carries java.lang.String as its single class name.
	 */
	private static final String STRING_CLASSNAME = String.class.getName();

	/**
	 * Initial capacity for the small per-element collections (attribute maps, tag sets, map and
	 * list values). It only sizes the collections and does not limit how many children are
	 * accepted.
	 */
	private static final int DEFAULT_SIZE = 5;

	/**
	 * Handed to AttributeValue.constructObjectValue when source-info attributes are turned into
	 * FunctionalItemObjects; no other method here uses it.
	 */
	private FunctionalItemHelper fiHelper;

	/**
	 * Appears in every error and debug message and is passed to the XMLTagValidator checks and
	 * endDocument, so failures can be traced to the file being read.
	 */
	private String fileName;

	/**
	 * Passed into every ScriptData built from a script or returnScript attribute.
	 */
	private Bundle bundle;

	/**
	 * Only stores the context. No input is attached until parseXML(InputStream) is called, and the
	 * file name and bundle given here are used for everything parsed afterwards.
	 */
	public MappingParser(Bundle bundle, String fileName,
			FunctionalItemHelper fiHelper) {
		this.fileName = fileName;
		this.bundle = bundle;
		this.fiHelper = fiHelper;
	}

	/**
	 * Parses the xml file using kxmlparser and returns an {@link ArrayList} of {@link XMLMappingData} objects.
	 * @param is the xml input stream to be parsed
	 * @return an {@link ArrayList} of {@link XMLMappingData} objects
	 * @throws IOException in case of IO exception while
	 * reading from the xml input stream
	 * @throws XmlPullParserException if an error occurs while parsing the document
	 */
	public ArrayList<XMLMappingData> parseXML(InputStream is)
			throws IOException, XmlPullParserException {
		// Passing null lets the pull parser work out the encoding itself, as the XmlPullParser
		// contract allows, instead of forcing one.
		kxmlparser.setInput(is, null); // 2nd arg is character encoding
		// The input must be attached before this call, because the no-argument parseXML begins by
		// requiring the START_DOCUMENT state.
		return parseXML();
	}

	/**
	 * Overrides only to delegate; this parser adds no cleanup of its own.
	 */
	@Override
	public void stop() {
		super.stop();
	}

	/**
	 * Reads the root <mappings> element. Apart from text and comments, only <mapping> children are
	 * accepted; any other event aborts the parse. The mappings are returned in document order.
	 */
	protected ArrayList<XMLMappingData> parseXML() throws IOException,
			XmlPullParserException {
		// The capacity of 4 only sizes the list; it grows for larger files.
		ArrayList<XMLMappingData> mappings = new ArrayList<XMLMappingData>(4);

		// Confirms that nothing has been consumed since setInput. nextTag then skips leading
		// whitespace and comments and stops on the root start tag, or throws if something else
		// comes first.
		kxmlparser.require(START_DOCUMENT, null, null);
		kxmlparser.nextTag();

		// The root must be <mappings>. If it is not, the helper throws, so the loop below never
		// runs for a wrong root.
		if (!assertTag(START_TAG, "mappings")) {
			debugLogXmlPullParserException("Invalid XML tree in file '"
					+ fileName + "'. The first tag in the file should be <"
					+ "mappings" + '>');
		}

		// Counts <mapping> children so the total can be checked with ONE_OR_MANY at the closing
		// tag.
		int mappingCount = 0;

		// The loop ends only through the return at </mappings> or through an exception.
		while (true) {
			int next = kxmlparser.next();
			// Whitespace between elements arrives as TEXT events, so ignoring TEXT and COMMENT
			// here is what lets indented files parse.
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "mapping")) {
				// Each handleMapping call consumes everything up to and including its own
				// </mapping>, so the next event seen here belongs to the root again.
				mappingCount++;
				XMLMappingData mapping = handleMapping();
				mappings.add(mapping);
			} else if (next == END_TAG) {
				// The only end tag that can reach this branch is the root's own, because every
				// child end tag is consumed by the nested handlers; requireTag confirms its name.
				requireTag(END_TAG, "mappings");

				// The count is validated only after the whole root has been read, so a file with
				// zero mappings is rejected at its closing tag.
				XMLTagValidator.check(fileName, mappingCount,
						Strategy.ONE_OR_MANY, "mapping");
				// Called only after the root has closed and the mapping count has passed
				// validation.
				endDocument(fileName);
				return mappings;
			} else {
				// Reached for any other event, such as a start tag with a different name, and
				// aborts the parse.
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName
						+ "'. Unknown tag was added in the <"
						+ "mappings"
						+ '>');
			}
		}
	}

	/**
	 * suppose that current tag is mapping
	 */
	private XMLMappingData handleMapping() throws IOException,
			XmlPullParserException {
		// The uid is read before the loop calls next(), while the parser is still on the <mapping>
		// start tag that carries it. The uid is then included in every later error message for
		// this mapping.
		String mappingUID = getRequiredAttribute(fileName, "uid", "mapping");

		// Source and target info stay null until their tags are seen. Their MANDATORY checks at
		// </mapping> run before these values are used.
		MappingSourceInfo sourceInfo = null;
		MappingTargetInfo targetInfo = null;
		// The optional sections start as CommonUtility empty lists rather than null, so
		// XMLMappingData receives a list even when the section is absent.
		List<PropertyMapping> propertyMappings = CommonUtility.emptyList();
		List<OperationMappingData> operationMappings = CommonUtility.emptyList();
		List<Property> defaults = CommonUtility.emptyList();
		// A fresh mutable list for each mapping, shared by all nested handlers of this mapping.
		// Script values append their language to it only when that language is not already
		// present.
		List<String> scriptLanguages = new ArrayList<String>(4);

		// A repeated section overwrites the earlier result in the loop and is rejected only when
		// these counts are validated at </mapping>, so a duplicate section is fully parsed before
		// the parse fails.
		int sourceInfoCount = 0;
		int targetInfoCount = 0;
		int propertyMappingsCount = 0;
		int operationMappingsCount = 0;
		int defaultsCount = 0;

		if (Log.hasDebugParser()) {
			Log.debugParser("Parsing the file '" + fileName
					+ "'. The mapping UID is " + mappingUID);
		}

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "source-info")) {
				sourceInfoCount++;
				sourceInfo = handleSourceInfo(mappingUID);
			} else if (next == START_TAG && assertTag(next, "target-info")) {
				targetInfoCount++;
				targetInfo = handleTargetInfo(mappingUID);
			} else if (next == START_TAG
					&& assertTag(next, "property-mappings")) {
				propertyMappingsCount++;
				propertyMappings = handlePropertyMappings(mappingUID, scriptLanguages);
			} else if (next == START_TAG
					&& assertTag(next, "operation-mappings")) {
				operationMappingsCount++;
				operationMappings = handleOperationMappings(mappingUID, scriptLanguages);
			} else if (next == START_TAG && assertTag(next, "defaults")) {
				defaultsCount++;
				defaults = handleDefaults(mappingUID, scriptLanguages);
			} else if (next == END_TAG) {
				// The nested handlers consume the end tags of all child sections, so this end tag
				// must be </mapping> itself.
				requireTag(END_TAG, "mapping");

				XMLTagValidator.check(fileName, sourceInfoCount,
						Strategy.MANDATORY, "source-info");
				XMLTagValidator.check(fileName, targetInfoCount,
						Strategy.MANDATORY, "target-info");
				XMLTagValidator.check(fileName, propertyMappingsCount,
						Strategy.ZERO_OR_ONE, "property-mappings");
				XMLTagValidator.check(fileName, operationMappingsCount,
						Strategy.ZERO_OR_ONE, "operation-mappings");
				XMLTagValidator.check(fileName, defaultsCount,
						Strategy.ZERO_OR_ONE, "defaults");
				// If no script was found, the mutable list is swapped for CommonUtility's empty
				// list before being stored.
				if (scriptLanguages.size() == 0) {
					scriptLanguages = CommonUtility.emptyList();
				}
				return new XMLMappingData(mappingUID, sourceInfo, targetInfo,
						propertyMappings, operationMappings, defaults,
						scriptLanguages);
			} else {
				// Any other start tag inside <mapping> aborts the parse, including well-formed but
				// unknown elements.
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + "mapping" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is <source-info>
	 */
	private MappingSourceInfo handleSourceInfo(String mappingUID)
			throws IOException, XmlPullParserException {
		// className, name, tags and attributes are set only when their child elements appear. tags
		// and attributes start as CommonUtility empty collections so absent sections are not null.
		String className = null;
		String name = null;
		Set<String> tags = CommonUtility.emptySet();
		Map<String, FunctionalItemObject<?>> attributes = CommonUtility.emptyMap();

		int classNameCount = 0;
		int nameCount = 0;
		int tagsCount = 0;
		int attributesCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "class")) {
				classNameCount++;
				// <class> carries the class name in its name attribute, while <name> below carries
				// its text in a value attribute.
				className = getSingleAttributeValue(fileName, "class", "name",
						true);
			} else if (next == START_TAG && assertTag(next, "name")) {
				nameCount++;
				name = getSingleAttributeValue(fileName, "name", "value", false);
			} else if (next == START_TAG && assertTag(next, "tags")) {
				tagsCount++;
				// The same tag handler serves both source-info and target-info.
				tags = handleTags(mappingUID);
			} else if (next == START_TAG && assertTag(next, "attributes")) {
				attributesCount++;
				attributes = handleAttributes(mappingUID);
			} else if (next == END_TAG) {
				// requireTag checks that the closing tag is </source-info> before the counts are
				// validated.
				requireTag(next, "source-info");

				// Only <class> is checked as MANDATORY; name, tags and attributes may be absent
				// and keep their initial values.
				XMLTagValidator.check(fileName, classNameCount,
						Strategy.MANDATORY, "class");
				XMLTagValidator.check(fileName, nameCount, Strategy.ZERO_OR_ONE, "name");
				XMLTagValidator.check(fileName, tagsCount, Strategy.ZERO_OR_ONE, "tags");
				XMLTagValidator.check(fileName, attributesCount,
						Strategy.ZERO_OR_ONE, "attributes");

				// The log strings are built only when parser debugging is enabled, so a normal
				// parse does not pay for the concatenation.
				if (Log.hasDebugParser()) {
					Log.debugParser("class name: " + className);
					Log.debugParser("name: " + name);
					Log.debugParser("tags: " + tags);
					Log.debugParser("attributes: " + attributes);
				}

				return new MappingSourceInfo(className, name, tags, attributes);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "source-info" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is <attributes>
	 */
	private Map<String, FunctionalItemObject<?>> handleAttributes(String mappingUID)
			throws XmlPullParserException, IOException {
		// Keyed by attribute name, so a repeated name replaces the earlier value while
		// attributeCount still counts both occurrences.
		HashMap<String, FunctionalItemObject<?>> attributes = new HashMap<String, FunctionalItemObject<?>>(
				DEFAULT_SIZE);

		int attributeCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "attribute")) {
				attributeCount++;
				putAttribute(mappingUID, attributes);
			} else if (next == END_TAG) {
				requireTag(next, "attributes");

				// ONE_OR_MANY: an <attributes> element with no <attribute> children is checked as
				// an error rather than giving an empty map.
				XMLTagValidator.check(fileName, attributeCount,
						Strategy.ONE_OR_MANY, "attribute");
				return attributes;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "attributes"
						+ '>');
			}
		}

	}

	/**
	 * suppose that current tag is attribute
	 */
	private void putAttribute(String mappingUID,
			HashMap<String, FunctionalItemObject<?>> attributes)
			throws XmlPullParserException, IOException {
		// The name is read while the parser is still on the <attribute> start tag, before the
		// value parsing moves it forward.
		String name = getRequiredAttribute(fileName, "name", "attribute");

		// Each value is converted straight away, so the map holds finished FunctionalItemObjects
		// instead of raw parsed values.
		FunctionalItemObject<?> value = convertToFunctionalItemObject(
				mappingUID, name);

		attributes.put(name, value);
	}

	private FunctionalItemObject<?> convertToFunctionalItemObject(
			String mappingUID, String attributeName)
			throws XmlPullParserException, IOException {
		// Parsing happens outside the try, so XmlPullParserExceptions from the nested tags
		// propagate unchanged; only failures of the object construction are wrapped.
		AttributeValue attributeValue = handleAttributeValue(mappingUID,
				attributeName);
		try {
			// Only fiHelper is supplied; the other three arguments are passed as null.
			return attributeValue.constructObjectValue(null, null, null, fiHelper);
		} catch(Throwable t) {
			debugLogXmlPullParserException("Error when creating FunctionalItemObject with value " + attributeValue + ". " + t.getMessage(), t);
			// Never executed because the helper always throws. The statement is there because Java
			// requires a non-void method to end with a return or a throw, and the compiler cannot
			// see that the helper always throws.
			throw new Error("unreachable");
		}
	}

	/**
	 * suppose that current tag is attribute
	 */
	private AttributeValue handleAttributeValue(String mappingUID,
			String attributeName) throws XmlPullParserException, IOException {

		// The value attribute, if present, becomes a ScalarValue. A nested array-value or
		// map-value after it aborts the parse, and so does a second nested value.
		String strValue = getCurrentAttr("value");
		Clazz clazz = null;
		Value<?> value = null;

		int classCount = 0;

		if (strValue != null) {
			value = new ScalarValue(strValue);
		}

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "array-value")) {
				// Rejects a nested list when a value already exists. For example, <attribute
				// name="a" value="1"><array-value/></attribute> fails here.
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "attribute" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. The value is already presented. "
							+ "The value is '" + value + '\'');
				}
				// Uses the attribute-only list parser, which accepts only plain value attributes
				// and nested lists and maps in its elements.
				value = handleAttributeListValue(mappingUID);
			} else if (next == START_TAG && assertTag(next, "map-value")) {
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "attribute" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. The value is already presented. "
							+ "The value is '" + value + '\'');
				}
				value = handleAttributeMapValue(mappingUID);
			} else if (next == START_TAG && assertTag(next, "class")) {
				classCount++;
				// Only one <class> is accepted by the ZERO_OR_ONE check at the closing tag, but
				// its own nested <class> children describe a chain of classes.
				clazz = handleClass(mappingUID);
			} else if (next == END_TAG) {
				requireTag(next, "attribute");

				XMLTagValidator.check(fileName, classCount, Strategy.ZERO_OR_ONE, "class");

				// Without <class>, the list is the single name java.lang.String. For example,
				// <attribute name="x" value="5"/> yields AttributeValue(ScalarValue("5"),
				// [java.lang.String]). The value may still be null here if the tag had no value
				// attribute and no nested value.
				List<String> classNames = (clazz == null) ? Collections
						.singletonList(STRING_CLASSNAME) : clazz.toList();
				return new AttributeValue(value, classNames);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "attribute" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is map-value
	 */
	private Value<Map<String, Value<?>>> handleAttributeMapValue(String mappingUID)
			throws XmlPullParserException, IOException {
		// A LinkedHashMap keeps the elements in document order. A repeated key overwrites the
		// earlier entry, while elementCount still counts both.
		Map<String, Value<?>> mapValue = new LinkedHashMap<String, Value<?>>(
				DEFAULT_SIZE);

		int elementCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "element")) {
				elementCount++;
				// true means every element inside a map must have a key attribute; getKey aborts
				// otherwise.
				Entry<String, Value<?>> element = handleAttributeElement(
						mappingUID, true);
				mapValue.put(element.getKey(), element.getValue());
			} else if (next == END_TAG) {
				requireTag(next, "map-value");

				XMLTagValidator.check(fileName, elementCount,
						Strategy.ZERO_OR_MANY, "map-value");
				// An empty map-value is replaced with CommonUtility's empty map instead of keeping
				// the allocated one.
				if (elementCount == 0) {
					mapValue = CommonUtility.emptyMap();
				}
				// Attribute maps are always built with false, unlike handleMapValue, which derives
				// the flag from its elements.
				return new MapValue(mapValue, false);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "array-value" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is array-value
	 */
	private Value<List<Value<?>>> handleAttributeListValue(String mappingUID)
			throws XmlPullParserException, IOException {
		// Elements are appended in document order; null element values, from elements with no
		// value, are kept as list entries.
		List<Value<?>> listValue = new ArrayList<Value<?>>(DEFAULT_SIZE);
		
		int elementCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "element")) {
				elementCount++;
				// false forbids the key attribute on list elements. The entry's key is therefore
				// null and only its value is kept.
				Entry<String, Value<?>> element = handleAttributeElement(
						mappingUID, false);
				listValue.add(element.getValue());
			} else if (next == END_TAG) {
				requireTag(next, "array-value");

				XMLTagValidator.check(fileName, elementCount,
						Strategy.ZERO_OR_MANY, "array-value");
				if (elementCount == 0) {
					// Same empty-list replacement as for maps.
					listValue = CommonUtility.emptyList();
				}
				return new ListValue(listValue, false);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "array-value" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is element
	 */
	private Entry<String, Value<?>> handleAttributeElement(String mappingUID,
			boolean hasKey) throws XmlPullParserException, IOException {
		// The key must be read first, because handleValue moves the parser away from the <element>
		// start tag whose attributes hold it.
		String key = getKey(mappingUID, hasKey);
		Value<?> value = handleValue(mappingUID, "element");
		return new Entry<String, Value<?>>(key, value);
	}

	/**
	 * suppose that current tag is element
	 */
	private Value<?> handleValue(String mappingUID, String tagName)
			throws XmlPullParserException, IOException {
		// Simpler value reader for attribute contents. It understands only the value attribute and
		// nested array-value or map-value (no script, ref, targetArgument or xsi:nil), and it
		// returns null when an element has none of these.
		String strValue = getCurrentAttr("value");

		Value<?> value = null;

		if (strValue != null) {
			value = new ScalarValue(strValue);
		}

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "array-value")) {
				// A nested list after a value attribute, or after another nested value, aborts the
				// parse.
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "element" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. The value is already presented. "
							+ "The value is '" + value + '\'');
				}
				value = handleAttributeListValue(mappingUID);
			} else if (next == START_TAG && assertTag(next, "map-value")) {
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "element" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. The value is already presented. "
							+ "The value is '" + value + '\'');
				}
				value = handleAttributeMapValue(mappingUID);
			} else if (next == END_TAG) {
				// Checked against the caller's tag name, so the same method closes whichever
				// element it was called for.
				requireTag(next, tagName);
				return value;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + tagName + '>');
			}
		}
	}

	/**
	 * suppose that current tag is class
	 */
	private Clazz handleClass(String mappingUID) throws XmlPullParserException,
			IOException {
		// Reads nested <class> elements recursively. For example, <class name="A"><class
		// name="B"/></class> becomes Clazz("A", Clazz("B", null)).
		String clazzName = getRequiredAttribute(fileName, "name", "class");
		Clazz clazz = null;

		int classCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "class")) {
				classCount++;
				// Recurses for the inner class. The inner call consumes its own </class>, so the
				// end tag seen below belongs to this level.
				clazz = handleClass(mappingUID);
			} else if (next == END_TAG) {
				requireTag(next, "class");

				// At most one nested class is accepted per level; more are rejected at the closing
				// tag.
				XMLTagValidator.check(fileName, classCount, Strategy.ZERO_OR_ONE, "class");
				return new Clazz(clazzName, clazz);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + "class" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is <target-info>
	 */
	private MappingTargetInfo handleTargetInfo(String mappingUID) throws IOException,
			XmlPullParserException {
		// Like source-info but with only class and tags. className stays null until <class> is
		// read, and tags starts as an empty set.
		String className = null;
		Set<String> tags = CommonUtility.emptySet();

		int classNameCount = 0;
		int tagsCount = 0;
		
		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "class")) {
				classNameCount++;
				// Reads the class name from the <class> element's name attribute, as in
				// source-info.
				className = getSingleAttributeValue(fileName, "class", "name",
						true);
			} else if (next == START_TAG && assertTag(next, "tags")) {
				tagsCount++;
				tags = handleTags(mappingUID);
			} else if (next == END_TAG) {
				// The target side accepts no <name> or <attributes>; those fall into the
				// unknown-tag branch.
				requireTag(next, "target-info");
				
				XMLTagValidator.check(fileName, classNameCount,
						Strategy.MANDATORY, "class");
				XMLTagValidator.check(fileName, tagsCount, Strategy.ZERO_OR_ONE, "tags");
				
				if (Log.hasDebugParser()) {
					Log.debugParser("class name: " + className);
					Log.debugParser("tags: " + tags);
				}
				return new MappingTargetInfo(className, tags);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + "target-info" + '>');
			}
		}
	}

	/**
	 * suppose current tag is <tags>
	 */
	private Set<String> handleTags(String mappingUID) throws IOException,
			XmlPullParserException {
		// The debug line marks entry into the tags section so the tags logged below can be matched
		// to their parent.
		if (Log.hasDebugParser()) {
			Log.debugParser("handleTags");
		}
		// A HashSet collapses duplicate values while tagCount counts each tag. For example, two
		// <tag value="a"/> give the set {a} with a count of 2.
		Set<String> tags = new HashSet<String>(DEFAULT_SIZE);
		int tagCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (assertTag(START_TAG, "tag")) {
				tagCount++;
				// The tag value comes from the value attribute; the true argument is passed here
				// just as for <class>.
				tags.add(getSingleAttributeValue(fileName, "tag", "value", true));
			} else if (next == END_TAG) {
				requireTag(END_TAG, "tags");

				// ONE_OR_MANY means an empty <tags></tags> is checked as an error.
				XMLTagValidator.check(fileName, tagCount, Strategy.ONE_OR_MANY, "tag");
				
				if (Log.hasDebugParser()) {
					Log.debugParser("Tags: " + tags);
				}
				return tags;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + "tags" + '>');
			}
		}
	}

	/**
	 * suppose that tag is <property-mappings>
	 */
	private List<PropertyMapping> handlePropertyMappings(String mappingUID,
			List<String> scriptLanguages) throws XmlPullParserException, IOException {
		if (Log.hasDebugParser()) {
			Log.debugParser("handlePropertyMappings");
		}
		// Holds mappings in document order. The capacity of 16 only sizes the list.
		List<PropertyMapping> propertyMappings = new ArrayList<PropertyMapping>(
				16);

		int mappingsCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG
					&& assertTag(next, "property-mapping")) {
				mappingsCount++;
				// The shared scriptLanguages list is passed through so scripts inside this
				// property mapping are recorded for the enclosing mapping.
				propertyMappings.add(handlePropertyMapping(mappingUID, scriptLanguages));
			} else if (next == END_TAG) {
				requireTag(next, "property-mappings");
				
				XMLTagValidator.check(fileName, mappingsCount,
						Strategy.ONE_OR_MANY, "property-mapping");
				return propertyMappings;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "property-mappings" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is <property-mapping>
	 */
	private PropertyMapping handlePropertyMapping(String mappingUID,
			List<String> scriptLanguages) throws XmlPullParserException,
			IOException {
		// Both names are required and read before the loop. Every nested value, event, read and
		// write property is named after them.
		String targetProperty = getRequiredAttribute(fileName,
				"targetProperty", "property-mapping");
		String sourceProperty = getRequiredAttribute(fileName,
				"sourceProperty", "property-mapping");
		
		if (Log.hasDebugParser()) {
			Log.debugParser("handlePropertyMapping " + targetProperty + " >> "
					+ sourceProperty);
		}
		// valueMappings stays an empty list unless a <value-mapping> appears, while the event,
		// read and write lists collect any number of entries.
		List<ValueMapping> valueMappings = CommonUtility.emptyList();
		List<EventMappingData> eventMappings = new ArrayList<EventMappingData>(
				16);
		List<ReadMappingData> readMappings = new ArrayList<ReadMappingData>(
				16);
		List<WriteMappingData> writeMappings = new ArrayList<WriteMappingData>(
				16);

		int valueMappingCount = 0;
		int eventMappingCount = 0;
		int readMappingCount = 0;
		int writeMappingCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "value-mapping")) {
				// A value-mapping may not appear after any write, read or event. For example,
				// <read/> then <value-mapping> aborts because readMappingCount is already 1.
				validatePropertyMapping(mappingUID, writeMappingCount, readMappingCount, eventMappingCount);
				valueMappingCount++;
				valueMappings = handleValueMappings(mappingUID, sourceProperty,
						targetProperty, scriptLanguages);
			} else if (next == START_TAG && assertTag(next, "event")) {
				// The reverse rule: event, write and read may not follow a value-mapping. Together
				// with the check above, this makes a property mapping either one value-mapping or
				// any mix of events, reads and writes, whatever the element order.
				validatePropertyMapping(mappingUID, valueMappingCount);
				eventMappingCount++;
				eventMappings.add(handleEventMapping(mappingUID, sourceProperty,
						targetProperty, scriptLanguages));
			} else if (next == START_TAG && assertTag(next, "write")) {
				validatePropertyMapping(mappingUID, valueMappingCount);
				writeMappingCount++;
				writeMappings.add(handleWriteMapping(mappingUID, sourceProperty,
						targetProperty, scriptLanguages));
			} else if (next == START_TAG && assertTag(next, "read")) {
				validatePropertyMapping(mappingUID, valueMappingCount);
				readMappingCount++;
				readMappings.add(handleReadMapping(mappingUID, sourceProperty,
						targetProperty, scriptLanguages));
			} else if (next == END_TAG) {
				requireTag(next, "property-mapping");
				
				// A second value-mapping passes the order check above but is counted here and
				// checked against ZERO_OR_ONE.
				XMLTagValidator.check(fileName, valueMappingCount,
						Strategy.ZERO_OR_ONE, "value-mapping");
				XMLTagValidator.check(fileName, readMappingCount,
						Strategy.ZERO_OR_MANY, "read");
				XMLTagValidator.check(fileName, writeMappingCount,
						Strategy.ZERO_OR_MANY, "write");
				XMLTagValidator.check(fileName, eventMappingCount,
						Strategy.ZERO_OR_MANY, "event");
				
				return new PropertyMapping(targetProperty, sourceProperty,
						valueMappings, eventMappings, readMappings,
						writeMappings);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "property-mapping" + '>');
			}
		}
	}

	/**
	 * Aborts if count or any entry of others is non-zero. For example, (uid, 0, 2, 0) throws
	 * because others[0] is 2, while (uid, 0) passes.
	 */
	private void validatePropertyMapping(String mappingUID, int count, int... others) throws XmlPullParserException {
		if (count != 0) {
			debugLogXmlPullParserException("Invalid XML tree in file '"
					+ fileName + "'. The mapping UID is '" + mappingUID
					+ "'. Unknown tag was added in the <"
					+ "property-mapping" + '>');
		}
		for (int i = 0, length = others.length; i < length; i++) {
			if (others[i] != 0) {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "property-mapping" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is <value-mapping>
	 */
	private List<ValueMapping> handleValueMappings(String mappingUID,
			String sourcePropertyName, String targetPropertyName, List<String> scriptLanguages)
			throws XmlPullParserException, IOException {
		// Each <value> becomes one ValueMapping, a pair of source and target properties, kept in
		// document order.
		List<ValueMapping> valueMappings = new ArrayList<ValueMapping>(16);
		
		int valueCount = 0;
		
		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "value")) {
				valueCount++;
				valueMappings.add(handleValueMapping(mappingUID,
						sourcePropertyName, targetPropertyName, scriptLanguages));
			} else if (next == END_TAG) {
				requireTag(next, "value-mapping");
				
				// ONE_OR_MANY means an empty <value-mapping> is checked as an error.
				XMLTagValidator.check(fileName, valueCount,
						Strategy.ONE_OR_MANY, "value");
				
				return valueMappings;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "value-mapping" + '>');
			}
		}
	}
		
	/**
	 * suppose that current tag is <value>
	 */
	private ValueMapping handleValueMapping(String mappingUID,
			String sourcePropertyName, String targetPropertyName,
			List<String> scriptLanguages) throws XmlPullParserException,
			IOException {
		// Both attributes are read before the loop while the parser is still on <value>. Each
		// present attribute becomes a ScalarValue property named after the enclosing
		// property-mapping.
		String sourceValue = getCurrentAttr("sourceValue");
		String targetValue = getCurrentAttr("targetValue");

		Property sourceProperty = null;
		Property targetProperty = null;

		if (sourceValue != null) {
			sourceProperty = new Property(sourcePropertyName, new ScalarValue(
					sourceValue));
		}
		if (targetValue != null) {
			targetProperty = new Property(targetPropertyName, new ScalarValue(
					targetValue));
		}

		while (true) {
			int next = kxmlparser.next();

			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "source-value")) {
				// A side may be given either as an attribute or as a nested tag, not both; giving
				// both aborts here.
				if (sourceProperty != null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "value-mapping" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Source value " + "was specified by "
							+ "both tag and attribute");
				}
				// false means targetArgument is not allowed in a value mapping's source or target
				// value.
				sourceProperty = handleProperty(mappingUID, "source-value",
						sourcePropertyName, false, scriptLanguages);
			} else if (next == START_TAG && assertTag(next, "target-value")) {
				if (targetProperty != null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "map-value" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Target value was specified by "
							+ "both tag and attribute");
				}
				targetProperty = handleProperty(mappingUID, "target-value",
						targetPropertyName, false, scriptLanguages);

			} else if (next == END_TAG) {
				requireTag(next, "value");

				// Both sides are mandatory. Since the helper throws, reaching replacePropertyValue
				// means neither property is null.
				if (sourceProperty == null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "map-value" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Source value attribute or tag was not "
							+ "presented");
				}
				if (targetProperty == null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "map-value" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Target value attribute or tag was not "
							+ "presented");
				}
				
				// Resolving references happens only for value mappings, after both sides are
				// known.
				replacePropertyValue(targetProperty, sourceProperty);
				return new ValueMapping(sourceProperty, targetProperty);
			} else {
				debugLogXmlPullParserException("Invalid XML tag <"
						+ "map-value" + "> in file '" + fileName
						+ "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + "value" + '>');
			}
		}
	}

	/**
	 * If target property value is {@link ReferenceValue} and source property value is
	 * not {@link ReferenceValue} or {@link ScriptDataValue} then source property value
	 * will replace target property value.
	 * If target property value is not {@link ReferenceValue} or {@link ScriptDataValue}
	 * and source property value is {@link ReferenceValue} then target property value
	 * will replace source property value.
	 * 
	 */
	private static void replacePropertyValue(Property targetProperty, Property sourceProperty) {
		// Compares the runtime types of the two values and may make one property share the other's
		// value object. It does not return anything, because it changes the Property instances in
		// place.
		Value<?> targetPropertyValue = targetProperty.getPropertyValue();
		Value<?> sourcePropertyValue = sourceProperty.getPropertyValue();
		
		boolean isSourcePropertyValueRef = sourcePropertyValue instanceof ReferenceValue;
		boolean isSourcePropertyValueScript = sourcePropertyValue instanceof ScriptDataValue;
		boolean isTargetPropertyValueRef = targetPropertyValue instanceof ReferenceValue;
		
		// For example, if the target has ref="x" and the source has value="1", the target property
		// takes the source's ScalarValue object. A script on the source side blocks this.
		if (isTargetPropertyValueRef && !isSourcePropertyValueRef && !isSourcePropertyValueScript) {
			targetProperty.setPropertyValue(sourcePropertyValue);
			return;
		} 
		
		boolean isTargetPropertyValueScript = targetPropertyValue instanceof ScriptDataValue;
		
		// The mirror case: a source ref with a plain target value takes the target's value. When
		// both are refs, or a script is on the opposite side, neither property changes.
		if (isSourcePropertyValueRef
				&& !isTargetPropertyValueRef
				&& !isTargetPropertyValueScript) {
			sourceProperty.setPropertyValue(targetPropertyValue);
			return;
		}
	}

	/**
	 * suppose that current tag is <event>
	 */
	private EventMappingData handleEventMapping(String mappingUID,
			String sourcePropertyName, String targetPropertyName,
			List<String> scriptLanguages) throws XmlPullParserException,
			IOException {
		// Attributes are read up front as in the other mapping kinds. For events, only the target
		// side is mandatory; the source may remain null and is passed on as null.
		String sourceValue = getCurrentAttr("sourceValue");
		String targetValue = getCurrentAttr("targetValue");

		Property sourceProperty = null;
		Property targetProperty = null;

		if (sourceValue != null) {
			sourceProperty = new Property(sourcePropertyName, new ScalarValue(
					sourceValue));
		}
		if (targetValue != null) {
			targetProperty = new Property(targetPropertyName, new ScalarValue(
					targetValue));
		}
		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "source-value")) {
				if (sourceProperty != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + "event"
							+ "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Source value was specified by "
							+ "both tag and attribute");
				}
				sourceProperty = handleProperty(mappingUID, "source-value",
						sourcePropertyName, false, scriptLanguages);
			} else if (next == START_TAG && assertTag(next, "target-value")) {
				if (targetProperty != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + "event"
							+ "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Target value was specified by "
							+ "both tag and attribute");
				}
				targetProperty = handleProperty(mappingUID, "target-value",
						targetPropertyName, false, scriptLanguages);
			} else if (next == END_TAG) {
				requireTag(next, "event");
				
				// A missing target aborts the parse; a missing source is accepted.
				if (targetProperty == null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "event" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. <target-value> tag was not present");
				}
				
				return new EventMappingData(sourceProperty, targetProperty);
			} else {
				debugLogXmlPullParserException("Invalid XML tag <" + "event"
						+ "> in file '" + fileName
						+ "'. The mapping UID is " + mappingUID
						+ ". Unknown tag was added in the <" + "event" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is <write>
	 */
	private WriteMappingData handleWriteMapping(String mappingUID,
			String sourcePropertyName, String targetPropertyName,
			List<String> scriptLanguages) throws XmlPullParserException,
			IOException {
		// Neither side is required for a write, so both properties may stay null. An optional
		// nested <source-operation> describes an operation instead.
		String sourceValue = getCurrentAttr("sourceValue");
		String targetValue = getCurrentAttr("targetValue");

		Property sourceProperty = null;
		Property targetProperty = null;
		SourceOperation sourceOperation = null;

		int operationCount = 0;

		if (sourceValue != null) {
			sourceProperty = new Property(sourcePropertyName, new ScalarValue(
					sourceValue));
		}
		if (targetValue != null) {
			targetProperty = new Property(targetPropertyName, new ScalarValue(
					targetValue));
		}

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "source-value")) {
				if (sourceProperty != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + "write"
							+ "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Source value was specified by "
							+ "both tag and attribute");
				}
				sourceProperty = handleProperty(mappingUID, "source-value",
						sourcePropertyName, false, scriptLanguages);
			} else if (next == START_TAG && assertTag(next, "target-value")) {
				if (targetProperty != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + "write"
							+ "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID + "'. "
							+ "Target value was specified by both tag and "
							+ "attribute");
				}
				targetProperty = handleProperty(mappingUID, "target-value",
						targetPropertyName, false, scriptLanguages);
			} else if (next == START_TAG && assertTag(next, "source-operation")) {
				operationCount++;
				// The source operation shares the mapping's scriptLanguages list because its
				// params may contain scripts.
				sourceOperation = handleSourceOperation(mappingUID, scriptLanguages);
			} else if (next == END_TAG) {
				requireTag(next, "write");

				// More than one <source-operation> inside a <write> is rejected at the closing
				// tag.
				XMLTagValidator.check(fileName, operationCount,
						Strategy.ZERO_OR_ONE, "source-operation");

				return new WriteMappingData(sourceProperty, targetProperty,
						sourceOperation);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + "write"
						+ '>');
			}
		}
	}

	/**
	 * suppose that current tag is <read>
	 */
	private ReadMappingData handleReadMapping(String mappingUID,
			String sourcePropertyName, String targetPropertyName,
			List<String> scriptLanguages) throws XmlPullParserException,
			IOException {
		// Same structure as events: the target side is mandatory and the source side may be null.
		String sourceValue = getCurrentAttr("sourceValue");
		String targetValue = getCurrentAttr("targetValue");

		Property sourceProperty = null;
		Property targetProperty = null;

		if (sourceValue != null) {
			sourceProperty = new Property(sourcePropertyName, new ScalarValue(
					sourceValue));
		}
		if (targetValue != null) {
			targetProperty = new Property(targetPropertyName, new ScalarValue(
					targetValue));
		}

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "source-value")) {
				if (sourceProperty != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + "read"
							+ "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Source value was specified by "
							+ "both tag and attribute");
				}
				sourceProperty = handleProperty(mappingUID, "source-value",
						sourcePropertyName, false, scriptLanguages);
			} else if (next == START_TAG && assertTag(next, "target-value")) {
				if (targetProperty != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + "read"
							+ "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. Target value was specified by "
							+ "both tag and attribute");
				}
				targetProperty = handleProperty(mappingUID, "target-value",
						targetPropertyName, false, scriptLanguages);
			} else if (next == END_TAG) {
				requireTag(next, "read");
				
				// Since the helper throws, a returned ReadMappingData always has a non-null target
				// property.
				if (targetProperty == null) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "read" + "> in file '" + fileName
							+ "'. The mapping UID is '" + mappingUID
							+ "'. <target-value> tag was not present");
				}
				
				return new ReadMappingData(sourceProperty, targetProperty);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + "read"
						+ '>');
			}
		}
	}

	private List<OperationMappingData> handleOperationMappings(String mappingUID,
			List<String> scriptLanguages) throws IOException,
			XmlPullParserException {
		if (Log.hasDebugParser()) {
			Log.debugParser("handleOperations");
		}
		// The operation mappings are returned in document order; the capacity of 16 only sizes the
		// list.
		List<OperationMappingData> operations = new ArrayList<OperationMappingData>(
				16);

		int operationCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG
					&& assertTag(next, "operation-mapping")) {
				operationCount++;
				operations.add(handleOperation(mappingUID, scriptLanguages));
			} else if (next == END_TAG) {
				requireTag(END_TAG, "operation-mappings");
				
				// ONE_OR_MANY: an empty <operation-mappings> section is checked as an error.
				XMLTagValidator.check(fileName, operationCount,
						Strategy.ONE_OR_MANY, "operation-mapping");
				
				if (Log.hasDebugParser()) {
					Log.debugParser("Operation mappings: " + operations);
				}

				return operations;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "operation-mappings" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is <operation-mapping>
	 */
	private OperationMappingData handleOperation(String mappingUID, List<String> scriptLanguages)
			throws XmlPullParserException, IOException {
		// All three attributes are read before the loop moves the parser off the
		// <operation-mapping> start tag.
		String shouldReturnStr = getCurrentAttr("returnRef");

		String targetOperation = getRequiredAttribute(fileName,
				"targetOperation", "operation-mapping");
		String returnScript = getCurrentAttr("returnScript");

		// An absent returnRef counts as false; any value other than true or false (in any letter
		// case) aborts the parse.
		boolean shouldReturn = getBooleanAttribute(mappingUID, "returnRef", shouldReturnStr);

		ScriptData returnScriptData = null;

		// returnScript and returnRef="true" are two ways of giving a return value and cannot be
		// combined.
		if(returnScript != null) {
			if(shouldReturn) {
				debugLogXmlPullParserException("Invalid XML tag <" + "operation-mapping" + "> in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID + "'. "
						+ "Double return policy is specified.");
			}
			returnScriptData = createScriptData(bundle, returnScript);
			
			String scriptLanguage = returnScriptData.getScriptLanguage();
			// A linear search keeps each language only once in the shared list.
			if (scriptLanguages.indexOf(scriptLanguage) == -1) { // uniqueness
				scriptLanguages.add(scriptLanguage);
			}
		}

		Property sourceProperty = null;
		SourceOperation sourceOperation = null;

		int sourceOperationCount = 0;
		int sourcePropertyCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG
					&& assertTag(next, "source-operation")) {
				sourceOperationCount++;
				sourceOperation = handleSourceOperation(mappingUID, scriptLanguages);
			} else if (next == START_TAG
					&& assertTag(next, "source-property")) {
				// With returnRef set, only a source-operation is allowed; the first
				// <source-property> aborts the parse.
				if (shouldReturn) {
					debugLogXmlPullParserException("Invalid XML tag <"
							+ "operation-mapping"
							+ "> in file '"
							+ fileName
							+ "'. The mapping UID is '"
							+ mappingUID
							+ "'. Attribute '"
							+ "returnRef"
							+ "' can be only used for "
							+ "tag <" + "source-operation" + '>');
				}
				sourcePropertyCount++;
				// The name attribute of <source-property> gives the property's name; its value
				// comes from the element's attributes or nested content.
				String sourcePropertyName = getRequiredAttribute(fileName,
						"name", "source-property");
				sourceProperty = handleProperty(mappingUID,
						"source-property", sourcePropertyName, false, scriptLanguages);
			} else if (next == END_TAG) {
				requireTag(next, "operation-mapping");

				// The counts of the two alternatives are checked together. A repeated alternative
				// overwrites the earlier one in the loop before this check runs.
				XMLTagValidator.checkXor(fileName, sourcePropertyCount,
						sourceOperationCount, "source-property",
						"source-operation");
				
				if (Log.hasDebugParser()) {
					Log.debugParser("target operation: " + targetOperation);
					Log.debugParser("return script: " + returnScript);
					Log.debugParser("source property: " + sourceProperty);
					Log.debugParser("source operation: " + sourceOperation);
				}

				return new OperationMappingData(targetOperation,
						sourceOperation, sourceProperty, returnScriptData, shouldReturn);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "operation-mappings" + '>');
			}
		}
	}

	/**
	 * Parses a boolean attribute without case sensitivity. For example, "TRUE" gives true, null
	 * gives false, and "yes" aborts the parse.
	 */
	private boolean getBooleanAttribute(String mappingUID, String attributeName,
			String attributeValue) throws XmlPullParserException {
		if (attributeValue != null) {
			if ("true".equalsIgnoreCase(attributeValue)) {
				return true;
			} else if ("false".equalsIgnoreCase(attributeValue)) {
				return false;
			} else {
				debugLogXmlPullParserException("Invalid XML tag <"
						+ attributeName + "> in file '" + fileName
						+ "'. The mapping UID is '" + mappingUID + "'. The "
						+ "possible values for XML attribute <" + attributeName
						+ "> is only true or false. The value '"
						+ attributeValue + "' is not from expected values.");
			}
		}
		return false;
	}

	/**
	 * suppose that current tag is <source-operation>
	 */
	private SourceOperation handleSourceOperation(String mappingUID, List<String> scriptLanguages)
			throws XmlPullParserException, IOException {
		// The name is required; params stays an empty list when no <params> section is present.
		String operationName = getRequiredAttribute(fileName, "name",
				"source-operation");
		List<Value<?>> params = CommonUtility.emptyList();
		int paramsCount = 0;
		
		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "params")) {
				paramsCount++;
				params = handleParams(mappingUID, scriptLanguages);
			} else if (next == END_TAG) {
				requireTag(next, "source-operation");

				// At most one <params> section is accepted per source operation.
				XMLTagValidator.check(fileName, paramsCount, Strategy.ZERO_OR_ONE, "params");
				
				return new SourceOperation(operationName, params);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "source-operation" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is <params>
	 */
	private List<Value<?>> handleParams(String mappingUID, List<String> scriptLanguages)
			throws XmlPullParserException, IOException {
		// Parameters are kept in document order, since their position in the list is their
		// position in the call.
		List<Value<?>> params = new ArrayList<Value<?>>(16);
		
		int paramCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "param")) {
				paramCount++;
				// This is the only call that passes true for allowTargetArgIndex, so
				// targetArgument is accepted only inside params, including list and map values
				// nested in a param.
				params.add(handleValue(mappingUID, "param", true, scriptLanguages));
			} else if (next == END_TAG) {
				requireTag(next, "params");
				
				// ONE_OR_MANY: an empty <params> is checked as an error instead of meaning no
				// arguments.
				XMLTagValidator.check(fileName, paramCount, Strategy.ONE_OR_MANY, "param");
				return params;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + "params" + '>');
			}
		}
	}

	/**
	 * Reads the value of the current tag into a property with the given name.
	 */
	private Property handleProperty(String mappingUID, String tagName,
			String propertyName, boolean allowTargetArgIndex, List<String> scriptLanguages)
			throws XmlPullParserException, IOException {
		// The value is null only when the element used xsi:nil, because handleValue aborts on a
		// missing value otherwise; the property is built with it either way.
		Value<?> value = handleValue(mappingUID, tagName, allowTargetArgIndex, scriptLanguages);
		if (value == null) {
			return new Property(propertyName, null);
		}
		return new Property(propertyName, value);
	}

	/**
	 * suppose that current tag is map-value
	 */
	private Value<Map<String, Value<?>>> handleMapValue(String mappingUID,
			boolean allowTargetArgIndex, List<String> scriptLanguages) throws XmlPullParserException,
			IOException {
		// Full value map used by properties and params. A LinkedHashMap keeps element order, and a
		// repeated key overwrites the earlier entry.
		Map<String, Value<?>> mapValue = new LinkedHashMap<String, Value<?>>(
				DEFAULT_SIZE);

		int elementCount = 0;
		boolean hasChangeableElement = false;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "element")) {
				elementCount++;
				Entry<String, Value<?>> element = handleElement(mappingUID,
						true, allowTargetArgIndex, scriptLanguages);
				Value<?> elementValue = element.getValue();
				// If any element's value reports isChangeablePropertyValue, the whole map is
				// flagged. Null elements from xsi:nil are skipped by this test but still stored
				// under their key.
				if (elementValue != null
						&& elementValue.isChangeablePropertyValue()) {
					hasChangeableElement = true;
				}
				mapValue.put(element.getKey(), elementValue);
			} else if (next == END_TAG) {
				requireTag(next, "map-value");

				// Zero elements are allowed; the map is then replaced with CommonUtility's empty
				// map.
				XMLTagValidator.check(fileName, elementCount,
						Strategy.ZERO_OR_MANY, "element");
				if (elementCount == 0) {
					mapValue = CommonUtility.emptyMap();
				}
				// The flag tells later code whether this map holds a changeable element.
				return new MapValue(mapValue, hasChangeableElement);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "array-value" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is array-value
	 */
	private Value<List<Value<?>>> handleListValue(String mappingUID,
			boolean allowTargetArgIndex, List<String> scriptLanguages) throws XmlPullParserException,
			IOException {
		// Same as the map variant, but elements must have no key and are appended in order. The
		// capacity of 10 only sizes the list.
		List<Value<?>> listValue = new ArrayList<Value<?>>(10);

		int elementCount = 0;
		boolean hasChangeableElement = false;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "element")) {
				elementCount++;
				// The entry's key is null here because list elements may not carry one; only the
				// value is kept.
				Value<?>  element =  handleElement(mappingUID, false, allowTargetArgIndex, scriptLanguages).getValue();
				if (element != null && element.isChangeablePropertyValue()) {
					hasChangeableElement = true;
				}
				listValue.add(element);
			} else if (next == END_TAG) {
				requireTag(next, "array-value");

				XMLTagValidator.check(fileName, elementCount,
						Strategy.ZERO_OR_MANY, "element");
				if (elementCount == 0) {
					listValue = CommonUtility.emptyList();
				}
				// The changeable flag is set exactly as for maps.
				return new ListValue(listValue, hasChangeableElement);
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <"
						+ "array-value" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is element
	 */
	private Entry<String, Value<?>> handleElement(String mappingUID,
			boolean hasKey, boolean allowTargetArgIndex, List<String> scriptLanguages) throws XmlPullParserException, IOException {
		// The key is read before handleValue advances the parser. allowTargetArgIndex is passed
		// on, so nested values follow the same targetArgument rule as their outer value.
		String key = getKey(mappingUID, hasKey);
		Value<?> value = handleValue(mappingUID, "element", allowTargetArgIndex, scriptLanguages);
		return new Entry<String, Value<?>>(key, value);
	}

	/**
	 * suppose that current tag is element
	 */
	private String getKey(String mappingUID, boolean hasKey)
			throws XmlPullParserException {
		// For example, <element key="a"> inside an array-value has isKeyPresent true and hasKey
		// false and aborts with "not expected." A map element without a key aborts with
		// "expected.".
		String key = getCurrentAttr("key");
		boolean isKeyPresent = key != null;
		if (isKeyPresent != hasKey) {
			String message = isKeyPresent ? "not expected." : "expected.";
			debugLogXmlPullParserException("Invalid XML tag <" + "element"
					+ "> in file '" + fileName + "'. The mapping UID is '"
					+ mappingUID + "'. The XML attribute "
					+ "key" + " is " + message);
		}
		return key;
	}

	/**
	 * suppose that current tag is <defaults>
	 */
	private List<Property> handleDefaults(String mappingUID, List<String> scriptLanguages)
			throws IOException, XmlPullParserException {
		if (Log.hasDebugParser()) {
			Log.debugParser("handleDefaults");
		}

		// The defaults are returned in document order.
		List<Property> defaults = new ArrayList<Property>(5);

		int defaultCount = 0;

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (assertTag(START_TAG, "default")) {
				defaultCount++;
				// Each <default> must have a name, which becomes the property's name.
				String name = getRequiredAttribute(fileName, "name", "default");
				// Passing "default" as the tag name makes processNullValue reject xsi:nil on
				// defaults, so every default must carry a real value.
				defaults.add(handleProperty(mappingUID, "default", name, false, scriptLanguages));
			} else if (next == END_TAG) {
				requireTag(END_TAG, "defaults");

				// An empty <defaults> section is checked with ONE_OR_MANY.
				XMLTagValidator.check(fileName, defaultCount,
						Strategy.ONE_OR_MANY, "default");
				
				if (Log.hasDebugParser()) {
					Log.debugParser("default properties: " + defaults);
				}
				
				return defaults;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is " + mappingUID
						+ ". Unknown tag was added in the <"
						+ "defaults" + '>');
			}
		}
	}

	/**
	 * suppose that current tag is element, param or property
	 */
	private Value<?> handleValue(String mappingUID, String tagName,
			boolean allowTargetArgIndex, List<String> scriptLanguages) throws XmlPullParserException,
			IOException {
		// All five attributes are read up front because the loop below moves the parser away from
		// this start tag.
		String strValue = getCurrentAttr("value");
		String script = getCurrentAttr("script");
		String ref = getCurrentAttr("ref");
		String targetArgIndex = getCurrentAttr("targetArgument");
		String nilValue = getCurrentAttr("xsi:nil");

		Value<?> value = null;

		// The attributes are tried in the order value, targetArgument, script, ref. Each later one
		// aborts if a value already exists, so at most one of them can succeed, and a nested
		// array-value or map-value is exclusive with all of them.
		if (strValue != null) {
			value = new ScalarValue(strValue);
		}
		if (targetArgIndex != null) {
			// Outside params, targetArgument aborts the parse even when it is the only value
			// given.
			if (!allowTargetArgIndex) {
				debugLogXmlPullParserException("Invalid XML tag <" + tagName
						+ "> in file '" + fileName + "'. The mapping UID is '"
						+ mappingUID + "'. Attribute '" + "targetArgument"
						+ "' is not allowed in <" + tagName + '>');
			}
			if (value != null) {
				debugLogXmlPullParserException("Invalid XML tag <" + tagName
						+ "> in file '" + fileName + "'. The mapping UID is '"
						+ mappingUID + "'. The value '" + value
						+ "' is present twice.");
			}
			// For example, "2" becomes TargetArgumentIndexValue(2) and "0" is accepted, while "-1"
			// or "x" aborts the parse.
			Integer targetIndex = stringToPositiveInteger(targetArgIndex, tagName);
			value = new TargetArgumentIndexValue(targetIndex);
		}
		if (script != null) {
			if (value != null) {
				debugLogXmlPullParserException("Invalid XML tag <" + tagName
						+ "> in file '" + fileName + "'. The mapping UID is '"
						+ mappingUID + "'. The value '" + value
						+ "' is present twice.");
			}
			// The script text is resolved and wrapped, and its language is recorded once in the
			// mapping's shared list.
			ScriptData scriptData = createScriptData(bundle, script);
			String scriptLanguage = scriptData.getScriptLanguage();
			if (scriptLanguages.indexOf(scriptLanguage) == -1) { // uniqueness
				scriptLanguages.add(scriptLanguage);
			}
			value = new ScriptDataValue(scriptData);
		}
		if (ref != null) {
			if (value != null) {
				debugLogXmlPullParserException("Invalid XML tag <" + tagName
						+ "> in file '" + fileName + "'. The mapping UID is '"
						+ mappingUID + "'. The value '" + value
						+ "' is present twice.");
			}
			// Entered only together with a script, and that combination has already aborted at the
			// value check above.
			if (script != null) {
				debugLogXmlPullParserException("Invalid XML tag <" + tagName
						+ "> in file '" + fileName + "'. The mapping UID is '"
						+ mappingUID + "'. The value '" + value
						+ "' is present twice.");
			}
			value = new ReferenceValue(ref);
		}

		while (true) {
			int next = kxmlparser.next();
			if (next == TEXT || next == COMMENT) {
				// just skip it
			} else if (next == START_TAG && assertTag(next, "array-value")) {
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + tagName
							+ "> in file '" + fileName + "'. The mapping UID is '"
							+ mappingUID + "'. The value '" + value
							+ "' is present twice.");
				}
				value = handleListValue(mappingUID, allowTargetArgIndex, scriptLanguages);
			} else if (next == START_TAG && assertTag(next, "map-value")) {
				if (value != null) {
					debugLogXmlPullParserException("Invalid XML tag <" + tagName
							+ "> in file '" + fileName + "'. The mapping UID is '"
							+ mappingUID + "'. The value '" + value
							+ "' is present twice.");
				}
				value = handleMapValue(mappingUID, allowTargetArgIndex, scriptLanguages);
			} else if (next == END_TAG) {
				requireTag(next, tagName);
				
				// xsi:nil hands the null handling to processNullValue. Without it, a missing value
				// aborts, so a null return always means xsi:nil was present.
				if (nilValue != null) {
					processNullValue(tagName, nilValue, value, mappingUID);
				} else {
					if (value == null) {
						debugLogXmlPullParserException("Invalid XML tag <" + tagName + "> "
								+ "in file '" + fileName + "'. The mapping UID is '"
								+ mappingUID + "'. The tag <" + tagName + "> should present any value or set to null. "
								+ "If the value is not null then should be used one of the XML attributes: "
								+ "value" + ", " + "script" + ", " + "ref"
								+ ", " + "targetArgument" + ". If the value is null "
								+ "then should be used XML attribute '" + "xsi:nil" + "' with value 'true'.");
					}
				}
				return value;
			} else {
				debugLogXmlPullParserException("Invalid XML tree in file '"
						+ fileName + "'. The mapping UID is '" + mappingUID
						+ "'. Unknown tag was added in the <" + tagName + '>');
			}
		}
	}

	/**
	 * <default> may never use xsi:nil, whatever its value. For other tags, checkNullValue receives
	 * the nil attribute and whether a value was also found.
	 */
	private void processNullValue(String tagName, String nilValue, Value<?> value, String mappingUID) throws XmlPullParserException {
		if ("default".equals(tagName)) {
			debugLogXmlPullParserException("Invalid XML tag <" + tagName + "> in file '" + fileName
					+ "'. The mapping UID is '" + mappingUID + "'. The element " + "default"
					+ " must not be null.");
		}
		checkNullValue(fileName, mappingUID, nilValue,
				value == null, Log.MAPPING_PROVIDER_PARSER, (AbstractLogger) Log.getLogger());
	}

	/**
	 * Rejects negatives only, so "0" passes. For example, "7" gives 7 and "-3" aborts with an
	 * error naming the tag.
	 */
	private static Integer stringToPositiveInteger(String string, String tagName) throws XmlPullParserException {
		Integer retval = stringToInteger(string, tagName);
		if (retval.intValue() < 0) {
			debugLogXmlPullParserException("The value could not be parsed to a "
					+ "positive integer in tag <" + tagName + '>');
		}
		return retval;
	}

	/**
	 * Integer.valueOf throws NumberFormatException for text such as "abc" or a number outside the
	 * int range like "99999999999"; that exception becomes the cause of the
	 * XmlPullParserException.
	 */
	private static Integer stringToInteger(String string, String tagName) throws XmlPullParserException {
		try {
			return Integer.valueOf(string);
		} catch (NumberFormatException ex) {
			debugLogXmlPullParserException("The value could not be parsed to a "
					+ "integer in tag <" + tagName + '>', ex);
		}
		
		// Required by Java's rule that a non-void method must return or throw, since the compiler
		// cannot see that the helper always throws.
		return null; // unreachable
	}

	/**
	 * The script text is first passed through ScriptResolver.resolveScript. The language string
	 * "javascript" is always passed, whatever the script contains.
	 */
	private static ScriptData createScriptData(Bundle bundle, String script) throws XmlPullParserException {
		script = ScriptResolver.resolveScript(script);
		return new ScriptData("javascript", script, bundle);
	}
	
	/**
	 * Logs the message only when parser debugging is on, then always throws. This is why every
	 * validation branch in this class ends the parse.
	 */
	private static void debugLogXmlPullParserException(String message)
			throws XmlPullParserException {
		if (Log.hasDebugParser()) {
			Log.debugParser(message);
		}
		throw new XmlPullParserException(message);
	}

	/**
	 * The null parser argument leaves position details out of the exception, and the third
	 * argument keeps the original throwable as its cause.
	 */
	private static void debugLogXmlPullParserException(String message, Throwable t)
			throws XmlPullParserException {
		if (Log.hasDebugParser()) {
			Log.debugParser(message, t);
		}
		throw new XmlPullParserException(message, null, t);
	}
}
