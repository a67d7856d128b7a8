/*
 * Element names of the mapping XML, held as interface constants. Two-word names are lowercase and
 * hyphenated, unlike the camel-case attribute names in Attributes.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.parser;

/**
* The tags which we use in our XML file. 
*
*/
public interface Tags {
	String MAPPINGS = "mappings";
	String MAPPING = "mapping";
	String SOURCE_INFO = "source-info";
	/**
	 * CLASS, NAME and VALUE have the same strings as the Attributes constants of the same names,
	 * so this text names both an element and an attribute.
	 */
	String CLASS = "class";
	String NAME = "name";
	String ATTRIBUTES = "attributes";
	String ATTRIBUTE = "attribute";
	String TARGET_INFO = "target-info";
	String TAGS = "tags";
	String TAG = "tag";
	String PROPERTY_MAPPINGS = "property-mappings";
	String PROPERTY_MAPPING = "property-mapping";
	String VALUE_MAPPING = "value-mapping";
	String VALUE = "value";
	String EVENT = "event";
	String READ = "read";
	String WRITE = "write";
	/**
	 * "source-value" and "target-value" are element names. The attributes with the same meaning
	 * are spelled "sourceValue" and "targetValue".
	 */
	String SOURCE_VALUE = "source-value";
	String TARGET_VALUE = "target-value";
	String OPERATION_MAPPINGS = "operation-mappings";
	String OPERATION_MAPPING = "operation-mapping";
	String SOURCE_OPERATION = "source-operation";
	String PARAMS = "params";
	String PARAM = "param";
	String SOURCE_PROPERTY = "source-property";
	String MAP_VALUE = "map-value";
	String ARRAY_VALUE = "array-value";
	String ELEMENT = "element";
	String DEFAULTS = "defaults";
	String DEFAULT = "default";

}
