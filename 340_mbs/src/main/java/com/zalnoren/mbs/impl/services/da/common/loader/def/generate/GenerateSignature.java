package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureWriter;

/**
 * Generates signature, e.g.
 * 
 * public <J extends java.lang.reflect.Field[][][], H extends java.lang.Class<java.lang.reflect.Field>> java.lang.Class<java.lang.reflect.Field> methodSecure(J extends java.lang.reflect.Field[][][]args[], H arg, java.lang.Class<java.lang.reflect.Field> arg) 
 * 
 * public java.lang.Class<java.lang.reflect.Field> <J extends java.lang.reflect.Field[][][], H extends java.lang.Class<java.lang.reflect.Field>> methodSecure(J extends java.lang.reflect.Field[][][]args[], H arg, java.lang.Class<java.lang.reflect.Field> arg) 
 *
 */
public abstract class GenerateSignature {

    // Used to visit signature items.
    protected SignatureWriter signatureWriter;

    /**
     * A new SignatureWriter per instance, so each generator builds one signature string.
     */
    protected GenerateSignature() {
        signatureWriter = new SignatureWriter();
    }

    /**
     * Visits ParameterizedType signature.
     * @param type - the ParameterizedType instance.
     */
    protected final void signatureParameterizedType(ParameterizedType type) {
        // The raw type of a ParameterizedType is assumed to be a Class; the cast throws otherwise.
        Class<?> getRawType = (Class<?>) type.getRawType();
        signatureWriter.visitClassType(getRawType.getName().replace('.', '/'));
        // '=' marks an exact (invariant) type argument, e.g. List<String> rather than List<?
        // extends String>.
        signatureWriter.visitTypeArgument('=');
        generateGenericSignature(type.getActualTypeArguments());
        signatureWriter.visitEnd();
    }

    /**
     * Visits ClassType signature
     * @param cls - the Class instance.
     */
    protected final void signatureClassType(Class<?> cls) {
        Class<?> getComponentType = cls.getComponentType();
        // For an array class only its component type is written; the array marker must already
        // have been visited by the caller.
        if(getComponentType != null) {
            Type param = Type.getType(getComponentType);
            if (getComponentType.isPrimitive()) {
                // The first character of the ASM descriptor is the base type code, e.g. int gives
                // 'I'.
                signatureWriter.visitBaseType(param.toString().charAt(0));
            } else if (getComponentType.isArray()) {
                signatureWriter.visitArrayType();
                signatureClassType(getComponentType);
            } else {
                signatureWriter.visitClassType(getComponentType.getName().replace('.', '/'));
                signatureWriter.visitEnd();
            }
        } else {
            signatureWriter.visitClassType(cls.getName().replace('.', '/'));
            signatureWriter.visitEnd();
        }
    }

    /**
     * Visits TypeVariable signature.
     * @param type - the TypeVariable instance.
     */
    protected final void signatureTypeVariable(TypeVariable<?> type) {
        signatureWriter.visitTypeVariable(type.getName());
    }

    /**
     * Determines the type of the generic signature. Take action depending on
     * it's type.
     * @param actualTypeArguments - the arguments.
     */
    protected final void generateGenericSignature(
            java.lang.reflect.Type[] actualTypeArguments) {
        int length = actualTypeArguments.length;
        for (int i = 0; i < length; i++) {
            java.lang.reflect.Type param = actualTypeArguments[i];
            if (param instanceof WildcardType) {
                generateWildcardSignature(param);
            } else if (param instanceof TypeVariable<?>) {
                signatureTypeVariable((TypeVariable<?>) param);
            } else if (param instanceof ParameterizedType) {
                signatureParameterizedType((ParameterizedType) param);
            } else if (param instanceof GenericArrayType) {
                generateGenericArraySignature(param);
            } else {
                // Anything not wildcard, type variable, parameterized type or generic array is cast
                // to Class.
                if (((Class<?>) param).isArray()) {
                    signatureWriter.visitArrayType();
                }
                signatureClassType((Class<?>) param);
            }
        }
    }

    /**
     * Visits code for WildcardType type.
     * @param t - the WildcardType type.
     */
    protected final void generateWildcardSignature(java.lang.reflect.Type t) {
        java.lang.reflect.Type[] lowerBounds = ((WildcardType) t).getLowerBounds();
        java.lang.reflect.Type[] upperBounds = ((WildcardType) t).getUpperBounds();

        // A lower bound means "? super X" and wins over the upper bound, which is then Object.
        if (lowerBounds.length != 0) {
            // Only the first bound is written; the rest are ignored.
            signatureWriter.visitBaseType('-');
            if (lowerBounds[0] instanceof ParameterizedType) {
                signatureParameterizedType((ParameterizedType) lowerBounds[0]);
            } else if (lowerBounds[0] instanceof TypeVariable<?>) {
                signatureTypeVariable((TypeVariable<?>) lowerBounds[0]);
            } else {
                signatureClassType((Class<?>) lowerBounds[0]);
            }
        } else if (upperBounds.length != 0) {
            // An unbounded wildcard prints as "?" and is written as a bare type argument; other
            // upper bounds mean "? extends X".
            if (t.toString().equals("?")) {
                signatureWriter.visitTypeArgument();
            } else {
                signatureWriter.visitBaseType('+');
                if (upperBounds[0] instanceof ParameterizedType) {
                    signatureParameterizedType((ParameterizedType) upperBounds[0]);
                } else if (upperBounds[0] instanceof TypeVariable<?>) {
                    signatureTypeVariable((TypeVariable<?>) upperBounds[0]);
                } else {
                    signatureClassType((Class<?>) upperBounds[0]);
                }
            }
        }
    }

    /**
     * Visits code for primitives.
     * @param cls - the Class instance.
     * @param asmType - the ASM Type instance;
     */
    protected final void signaturePrimitiveType(Class<?> cls, Type asmType) {
        if (cls.isPrimitive()) {
            signatureWriter.visitBaseType(asmType.toString().charAt(0));
        } else if(cls.isArray()){
            // Arrays get an array marker before their component type.
            generatePrimitiveTypeArraySignature(cls);
        } else {
           signatureClassType(cls);
        }
    }
    
    /**
     * Visits code for primitive type array.
     * @param t - the class instance.
     */
    protected final void generatePrimitiveTypeArraySignature(Class<?> t) {
        signatureWriter.visitArrayType();
        signatureClassType(t);
    }

    /**
     * Visits code for GenericArrayType type.
     * @param t - the generic type.
     */
    protected final void generateGenericArraySignature(java.lang.reflect.Type t) {
        java.lang.reflect.Type getArrayGenericType = ((GenericArrayType) t).getGenericComponentType();

        signatureWriter.visitArrayType();
        
        if (getArrayGenericType instanceof Class<?>) {
            signatureClassType((Class<?>) getArrayGenericType);
        } else if (getArrayGenericType instanceof TypeVariable<?>) {
            signatureTypeVariable((TypeVariable<?>) getArrayGenericType);
        } else if (getArrayGenericType instanceof ParameterizedType) {
            signatureParameterizedType((ParameterizedType) getArrayGenericType);
        } else {
            // The remaining case is a nested generic array, handled recursively one dimension at a
            // time, e.g. T[][] visits the marker twice.
            generateGenericArraySignature(getArrayGenericType);
        }
    }
}
