/*
 * Collects the string constants used when generating MethodAccess bytecode: reflection member
 * names, slash-separated JVM internal class names, and method descriptors in JVM descriptor
 * syntax.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

/**
 * Constants for MethodAccess generation.
 *
 */
public interface GeneratorConstants {
    
    /**
     * Name of the static field each wrapper class holds for its primitive Class; for example,
     * Integer.TYPE is int.class.
     */
    public static final String TYPE = "TYPE";

    public static final String GET_NAME = "getName";
    
    public static final String GET_PARAMETER_TYPES = "getParameterTypes";
    
    public static final String EQUALS = "equals";

    /**
     * Internal names use '/' in place of '.', the form ASM expects for owner and type operands.
     */
    public static final String OBJECT = "java/lang/Object";

    public static final String STRING = "java/lang/String";

    public static final String METHOD = "java/lang/reflect/Method";

    public static final String CLASS = "java/lang/Class";
    public static final String METHOD_SECURE_NAME = "methodSecure";

    public static final String METHOD_UNSECURE_NAME = "methodUnsecure";

    public static final String METHOD_INDEX_NAME = "getMethodIndex";

    public static final String GET_REAL_SPI = "getRealSpi";

    public static final String HANDLE_THROWABLE = "handleThrowable";

    public static final String THROWABLE = "java/lang/Throwable";
    
    /**
     * Despite the METHOD_ prefix, this is a field type descriptor: it has no parentheses.
     */
    public static final String METHOD_CLASS = "Ljava/lang/Class;";
    
    /**
     * Descriptors read as (parameters)return; this one takes nothing and returns Class[].
     */
    public static final String METHOD_CLASS_ARR = "()[Ljava/lang/Class;";

    public static final String METHOD_OBJECT = "()Ljava/lang/Object;";

    public static final String METHOD_STRING = "()Ljava/lang/String;";

    public static final String METHOD_OBJECT_BOOLEAN = "(Ljava/lang/Object;)Z";

    public static final String METHOD_METHOD_INT = "(Ljava/lang/reflect/Method;)I";

    /**
     * Takes int, Object, Object[] and boolean (Z) and returns Object; the next constant drops the
     * boolean.
     */
    public static final String METHOD_INT_OBJECT_OBJARRAY_BOOL_OBJECT = "(ILjava/lang/Object;[Ljava/lang/Object;Z)Ljava/lang/Object;";

    public static final String METHOD_INT_OBJECT_OBJARRAY_OBJECT = "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";

    public static final String METHOD_THROWABLE_VOID = "(Ljava/lang/Throwable;)V";
    
    /**
     * Nine internal names, one for each primitive kind including void.
     */
    public static final String[] WRAPPER_CLASS_NAMES = { "java/lang/Void",
            "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
            "java/lang/Short", "java/lang/Integer", "java/lang/Float",
            "java/lang/Long", "java/lang/Double" };
    
    public static final String FIELD_KERNEL_NAME = "kernel";
};
