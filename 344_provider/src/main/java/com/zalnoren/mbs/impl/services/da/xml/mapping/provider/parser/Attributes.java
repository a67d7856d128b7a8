/*
 * Attribute names used in the mapping XML, held as interface constants, plus the text that marks a
 * null value there.
 */
package com.zalnoren.mbs.impl.services.da.xml.mapping.provider.parser;

/**
* The attributes of the tags within the mapping XML.
* 
*/
public interface Attributes {
	
	String UID = "uid";
	String TARGET_PROPERTY = "targetProperty";
	String SOURCE_PROPERTY = "sourceProperty";
	/**
	 * The strings "targetValue", "sourceValue" and "targetOperation" are the same as the reserved
	 * script variable names in VariableNames.
	 */
	String TARGET_VALUE = "targetValue";
	String SOURCE_VALUE = "sourceValue";
	String VALUE = "value";
	String NAME = "name";
	String CLASS = "class";
	String PROPERTY = "property";
	String KEY = "key";
	String TARGET_OPERATION = "targetOperation";
	String SOURCE_OPERATION = "sourceOperation";
	String RETURN_SCRIPT = "returnScript";
    String RETURN_REF = "returnRef";
    String SCRIPT = "script";
    String REF = "ref";
    String TARGET_ARGUMENT = "targetArgument";

	/**
	 * String representation of a null value.
	 */
    String NULL_REPRESENTATION = "xsi:nil";
    
}
