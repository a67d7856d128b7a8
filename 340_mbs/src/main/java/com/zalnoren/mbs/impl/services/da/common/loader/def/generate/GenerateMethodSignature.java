/*
 * Builds the generic signature string for one method from its reflected types.
 * generateMethodSignature first checks whether any type parameter, return type, parameter type or
 * exception type carries generics, and returns null if none does. Otherwise it appends the formal
 * type parameters, then the parameters, the return type and the exceptions, in that order, to the
 * signatureWriter inherited from GenerateSignature, and returns its text. isNoGenericsType and
 * isNotGenericParameters decide the null case. The generate helpers all write to the one shared
 * writer, so the order of their calls fixes the layout of the result.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;

/**
 * This class <b>GenerateMethodSignature</b> generate signature for method which has generics declaration or some of this return type or parameters types is generic type.
 * 
 */
public class GenerateMethodSignature extends GenerateSignature {

	// method for which to be generated signature
	private MethodInternal method;
	
	
	protected GenerateMethodSignature(MethodInternal method) {
		this.method = method;
	}
	
	/**
	 * Example: String name(int) has no type parameters and only Class types, so null is returned.
	 * <T> T get(Class<T>) fails the first test and gets a full signature. The four steps must run
	 * in this order because each appends to the same writer.
	 */
	public String generateMethodSignature() {
		// if method has no generic declaration, not return generic type and not contain generics parameters or exceptions return null. 
		if (method.getMethodTypeParameters().length == 0
				&& isNotGenericsReturnType()
				&& isNotGenericParameters(
						method.getGenericParameterTypes())
				&& isNotGenericParameters(
						method.getGenericExceptionTypes())) {
			return null;
		}		
		// declaration
		generateGenericMethodSignature(method);
		// parameters
		generateParametersSignature(
				method.getGenericParameterTypes(), 
				method.getAsmMethodTypeParameters());
		// return type
		generateReturnSignature(method.getGenericReturnType());
		// exceptions
		return generateGenericsExceptionSignature(
				method.getFilterExceptions());		
	}
	
	private void generateGenericMethodSignature(
			MethodInternal method) {
		TypeVariable<Method>[] getMethodTypeParameters = method
				.getMethodTypeParameters();
		int length = getMethodTypeParameters.length;
		if (length == 0)
			return;
		// Each type parameter is written by name, then each of its bounds. A type variable bound
		// is written directly. A parameterized or class bound is preceded by visitInterfaceBound
		// when its raw type is an interface.
		for (int i = 0; i < length; i++) {
			String getName = getMethodTypeParameters[i].getName();
			Type[] bounds = getMethodTypeParameters[i].getBounds();
			int boundLength = bounds.length;
		
			signatureWriter.visitFormalTypeParameter(getName);
			
			// bounds of the type parameter
			for (int j = 0; j < boundLength; j++) {
				if (bounds[j] instanceof TypeVariable) {
					TypeVariable<?> typeVariable = (TypeVariable<?>)bounds[j];
					signatureTypeVariable(typeVariable);
				} else if (bounds[j] instanceof ParameterizedType) {
					ParameterizedType parameterizedType = (ParameterizedType)bounds[j];
					if (((Class<?>)parameterizedType.getRawType()).isInterface()) {
						signatureWriter.visitInterfaceBound();
					}
					signatureParameterizedType(parameterizedType);
				} else {
					Class<?> clazz = (Class<?>)bounds[j];
					if (clazz.isInterface()) {
						signatureWriter.visitInterfaceBound();
					}
					signatureClassType((Class<?>)bounds[j]);
				}
			}
		}
	}
	
	private String generateGenericsExceptionSignature(
			ArrayList<Type> genericsExceptionType) {
		int size =  genericsExceptionType.size();
		// Exceptions are written only when at least one filtered exception exists and at least one
		// non-null declared exception is generic. Otherwise the signature ends after the return
		// type.
		if (size == 0
				|| isNotGenericParameters(
						method.getGenericExceptionTypes())) {
			return	signatureWriter.toString();
		}
		
		for (int i = 0; i < size; i++) {
			Type type = genericsExceptionType.get(i);
			signatureWriter.visitExceptionType();
			// An entry that is not a type variable is treated as a Class.
			if (type instanceof TypeVariable) {
				signatureTypeVariable((TypeVariable<?>)type);
			}
			else {
				signatureClassType((Class<?>)type);
			}
		}
		return signatureWriter.toString();
	}
	
	private void generateParametersSignature(
			Type []paramType,
			org.objectweb.asm.Type[] asmType) {
		int length = paramType.length;
		// Each parameter is dispatched by its reflected kind. Plain classes, including primitives,
		// use the ASM type at the same position, so paramType and asmType must line up index by
		// index.
		signatureWriter.visitParameterType();
		for (int i = 0; i < length; i++) {
			if (paramType[i] instanceof TypeVariable) {
				signatureTypeVariable((TypeVariable<?>)paramType[i]);
			} else if (paramType[i] instanceof ParameterizedType) {
				signatureParameterizedType(
						(ParameterizedType)paramType[i]);
			} else if (paramType[i] instanceof GenericArrayType) { // parameter array type
				generateGenericArraySignature(paramType[i]);
			} else if (paramType[i] instanceof Class) { // simple parameter
				signaturePrimitiveType(
						(Class<?>)paramType[i],
						asmType[i]);
			}
		}		
	}
	
	private void generateReturnSignature(
			Type returnType) {
		signatureWriter.visitReturnType();
		if (returnType instanceof TypeVariable){
			signatureTypeVariable((TypeVariable<?>)returnType);
		} else if (returnType instanceof ParameterizedType){
			signatureParameterizedType((ParameterizedType)returnType);
		} else if (returnType instanceof GenericArrayType) {
			generateGenericArraySignature(returnType);
		} else {
			// This branch reads the raw return type and its ASM form from the method rather than
			// from returnType.
			signaturePrimitiveType(
					method.getReturnType(),
					method.getAsmMethodReturnType());	
		}
	}
	
	/**
	 * A Class counts as plain. A generic array counts as plain only if its component, checked
	 * recursively, is plain. Type variables, parameterized types and any other Type return false.
	 */
	private static boolean isNoGenericsType(Type type) {
		if (type instanceof Class) {
			return true;
		} else if (type instanceof GenericArrayType) {
			Type componentType = ((GenericArrayType) type)
										.getGenericComponentType();
			return isNoGenericsType(componentType);	
		}
		return false;
	}
	
	private boolean isNotGenericsReturnType() {
		Type returnType = method.getGenericReturnType();
		return isNoGenericsType(returnType);
	}
	
	private static boolean isNotGenericParameters(
			Type[] type) {
		// Null entries are skipped, and an empty array yields true, so a method with no parameters
		// or no exceptions passes this test.
		for (int i = type.length - 1; i >= 0; i--) {
			if (type[i] != null 
					&& !isNoGenericsType(type[i])) {
				return false;
			}
		}
		return true;
	}
}
