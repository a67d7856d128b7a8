/*
 * Byte tags that name the type of a value in its persisted form, plus the Java type names of the
 * array types those tags cover. Every tag is distinct, no tag uses 0, and codes are grouped by
 * kind rather than numbered in declaration order.
 */
package com.zalnoren.mbs.impl.services.history.core.sqlite;

/**
 * Constants used for coding the object values to persistent form.
 */
public interface TypeInfo {
	
	/**
	 * Both null markers are negative, below every positive type tag.
	 */
	byte TYPE_NULL    = -2;
	byte TYPE_NULL_OBJECT    = -1;
	byte TYPE_STRING         = 1;
	byte TYPE_INTEGER        = 2;
	byte TYPE_BYTE           = 3;
	byte TYPE_BOOLEAN        = 4;
	byte TYPE_LONG           = 5;	
	byte TYPE_DOUBLE         = 6;	
	byte TYPE_FLOAT          = 7;
	byte TYPE_BYTE_ARRAY     = 8;
	/**
	 * Char and short take 18 and 19, after the map tag 17, not next to the other scalars.
	 */
	byte TYPE_CHAR           = 18;
	byte TYPE_SHORT          = 19;
	byte TYPE_BIG_INTEGER    = 52;
	byte TYPE_BIG_DECIMAL    = 53;
	
	// primitive arrays
	byte TYPE_CHAR_ARRAY      = 10;
	byte TYPE_INT_ARRAY       = 11;
	byte TYPE_BOOLEAN_ARRAY   = 12;
	byte TYPE_LONG_ARRAY      = 13;
	byte TYPE_SHORT_ARRAY     = 14;
	byte TYPE_DOUBLE_ARRAY    = 15;
	byte TYPE_FLOAT_ARRAY     = 16;
	/**
	 * With TYPE_BYTE_ARRAY at 8, the string array at 9 makes codes 8 through 16 one unbroken run
	 * of the single-dimension arrays.
	 */
	byte TYPE_STRING_ARRAY    = 9;
	
	// object arrays
	byte TYPE_BOOLEAN_OBJECT_ARRAY    = 20;								
	/**
	 * The eight wrapper-object arrays take the unbroken run 20 through 27.
	 */
	byte TYPE_BYTE_OBJECT_ARRAY       = 21;								
	byte TYPE_CHAR_OBJECT_ARRAY       = 22;								
	byte TYPE_INT_OBJECT_ARRAY        = 23;								
	byte TYPE_SHORT_OBJECT_ARRAY      = 24;								
	byte TYPE_DOUBLE_OBJECT_ARRAY     = 25;								
	byte TYPE_FLOAT_OBJECT_ARRAY      = 26;								
	byte TYPE_LONG_OBJECT_ARRAY       = 27;

	byte TYPE_MAP     = 17;
	
	byte TYPE_LIST    = 30;
	byte TYPE_SET     = 43;

	byte TYPE_COLLECTION	= 50;
	/**
	 * The with-null variants (41, 42, 49) are numbered apart from their plain forms (30, 43, 50).
	 */
	byte TYPE_LIST_WITH_NULL    = 41;
	byte TYPE_SET_WITH_NULL     = 42;
	byte TYPE_COLLECTION_WITH_NULL    = 49;
	
	/**
	 * The _NEW tags 70 to 73 and the array _NEW tags 74 to 77 follow the same map, list, set,
	 * collection order.
	 */
	byte TYPE_MAP_NEW = 70;
	byte TYPE_LIST_NEW = 71;
	byte TYPE_SET_NEW = 72;
	byte TYPE_COLLECTION_NEW = 73;						
	
	byte TYPE_MAP_ARRAY = 28;
	byte TYPE_LIST_ARRAY = 61;
	byte TYPE_SET_ARRAY = 62;				
	byte TYPE_COLLECTION_ARRAY  = 63;
	byte TYPE_MAP_ARRAY_NEW = 74;
	byte TYPE_LIST_ARRAY_NEW = 75;
	byte TYPE_SET_ARRAY_NEW  = 76;
	byte TYPE_COLLECTION_ARRAY_NEW = 77;						
	
	byte TYPE_MULTI_ARRAY = 32;

	// primitive array type names
	String BYTE_ARRAY    = "byte[]";
	/**
	 * These strings match Class.getCanonicalName for the array classes, not Class.getName, which
	 * gives forms like "[B".
	 */
	String CHAR_ARRAY    = "char[]";
	String BOOLEAN_ARRAY = "boolean[]";
	String SHORT_ARRAY   = "short[]";
	String INT_ARRAY     = "int[]";
	String LONG_ARRAY    = "long[]";
	String FLOAT_ARRAY   = "float[]";
	String DOUBLE_ARRAY  = "double[]";
	String STRING_ARRAY  = "java.lang.String[]";
	
	// object array type names
	String BYTE_OBJECT_ARRAY      = "java.lang.Byte[]";
	String CHARACTER_OBJECT_ARRAY = "java.lang.Character[]";
	String BOOLEAN_OBJECT_ARRAY   = "java.lang.Boolean[]";
	String SHORT_OBJECT_ARRAY     = "java.lang.Short[]";
	String INT_OBJECT_ARRAY       = "java.lang.Integer[]";
	String LONG_OBJECT_ARRAY      = "java.lang.Long[]";
	String FLOAT_OBJECT_ARRAY     = "java.lang.Float[]";
	String DOUBLE_OBJECT_ARRAY    = "java.lang.Double[]";
	
	// collection array type names
	String MAP_ARRAY       = "java.util.Map[]";
	String LIST_ARRAY      = "java.util.List[]";
	String SET_ARRAY       = "java.util.Set[]";
	String COLLECTION_ARRAY = "java.util.Collection[]";
}
