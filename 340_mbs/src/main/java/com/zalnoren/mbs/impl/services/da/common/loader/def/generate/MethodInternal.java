/*
 * Holds one method's signature data in the forms code generation uses: erased and generic return
 * and parameter types, filtered exceptions, and an ASM method descriptor. Instances come from a
 * reflected Method, from re-resolving an existing instance against a subtype's type arguments, or
 * from a fixed shape with a single Object parameter. Each constructor fills the type fields first
 * and only then derives the ASM types and descriptor from returnType and parameterTypes, so that
 * order must be kept.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;

public class MethodInternal {

	private Class<?> declaringClass;
	private String name;
	private String descriptor;
	/**
	 * Descriptor of the instance this one was resolved from. It equals descriptor except after the
	 * resolving constructor.
	 */
	private String parentDescriptor;
	private Class<?> returnType;
	private Type genericReturnType;
	private Class<?>[] parameterTypes;
	private TypeVariable<Method>[] methodTypeParameters;
	private org.objectweb.asm.Type asmMethodReturnType;
	private org.objectweb.asm.Type[] asmMethodTypeParameters;
	private Type[] genericParameterTypes;
	/**
	 * Checked, non-redundant exceptions from MethodExceptions.filterExceptions; the three
	 * exception arrays below are derived from it.
	 */
	private ArrayList<Type> filteredException;
	private Class<?>[] exceptionTypes;
	private Type[] genericExceptionTypes;
	private Class<?>[] allMethodExceptions;
	private String[] exceptionsInternalNames;

	/**
	 * parameterTypes comes from the caller rather than from the Method, while
	 * genericParameterTypes is read from the Method. The descriptor is built from the supplied
	 * classes.
	 */
	public MethodInternal(Method method, Class<?>[] parameterTypes) {
		this.declaringClass = method.getDeclaringClass();
		this.name = method.getName();
		this.returnType = method.getReturnType();
		this.genericReturnType = method.getGenericReturnType();
		this.parameterTypes = parameterTypes;
		this.genericParameterTypes = method.getGenericParameterTypes();
		this.methodTypeParameters = method.getTypeParameters();

		this.asmMethodReturnType = getASMReturnType();
		this.asmMethodTypeParameters = getASMParametersTypes();
		this.descriptor = getMethodDescriptor();
		this.parentDescriptor = this.descriptor;

		this.genericExceptionTypes = method.getGenericExceptionTypes();
		this.filteredException = MethodExceptions.filterExceptions(genericExceptionTypes);
		this.exceptionTypes = MethodExceptions.filterExceptionsTypes(filteredException);
		this.allMethodExceptions = MethodExceptions.getAllExceptionClasses(filteredException);
		this.exceptionsInternalNames = MethodExceptions.exceptionsInternalNames(filteredException);
	}


	/**
	 * Re-resolves the source's generic return, parameter and exception types through
	 * MethodGenerics. For example, T get() with T unbounded and bound here to String gives
	 * returnType String and descriptor ()Ljava/lang/String;, while parentDescriptor keeps the
	 * source's ()Ljava/lang/Object;.
	 */
	public MethodInternal(MethodInternal methodInternal, Class<?> clazz, TypeVariable<Class>[] classTypeParams,
	                      Type[] classActualTypes) {
		this.declaringClass = clazz;
		this.name = methodInternal.getName();
		this.methodTypeParameters = methodInternal.getMethodTypeParameters();
		this.returnType = MethodGenerics
				.resolveReturnClass(methodInternal.genericReturnType, classTypeParams, classActualTypes,
						methodTypeParameters);
		this.genericReturnType = MethodGenerics
				.resolveReturnGenericsType(methodInternal.genericReturnType, classTypeParams, classActualTypes,
						methodTypeParameters);
		this.parameterTypes = MethodGenerics
				.resolveParameters(methodInternal.genericParameterTypes, classTypeParams, classActualTypes,
						methodTypeParameters);
		this.genericParameterTypes = MethodGenerics
				.resolveParametersGenericsType(methodInternal.genericParameterTypes, classTypeParams, classActualTypes,
						methodTypeParameters);
		this.genericExceptionTypes = MethodGenerics
				.resolveParametersGenericsType(methodInternal.genericExceptionTypes, classTypeParams, classActualTypes,
						methodTypeParameters);

		// Exceptions are filtered only after resolution, so a type variable replaced by an
		// unchecked class is dropped here.
		this.filteredException = MethodExceptions.filterExceptions(genericExceptionTypes);
		this.exceptionTypes = MethodExceptions.filterExceptionsTypes(filteredException);
		this.allMethodExceptions = MethodExceptions.getAllExceptionClasses(filteredException);
		this.exceptionsInternalNames = MethodExceptions.exceptionsInternalNames(filteredException);

		this.asmMethodReturnType = getASMReturnType();
		this.asmMethodTypeParameters = getASMParametersTypes();
		this.descriptor = getMethodDescriptor();
		this.parentDescriptor = methodInternal.getDescriptor();
	}


	/**
	 * Builds a method that takes a single Object, throws no exceptions and has the given return
	 * types; only the method type variables come from methodInternal. For example, void.class
	 * gives descriptor (Ljava/lang/Object;)V.
	 */
	public MethodInternal(MethodInternal methodInternal, Class<?> clazz, String methodName, Class<?> returnType,
	                      Type genericReturnType) {
		this.declaringClass = clazz;
		this.name = methodName;
		this.methodTypeParameters = methodInternal.getMethodTypeParameters();
		this.returnType = returnType;
		this.genericReturnType = genericReturnType;
		this.parameterTypes = new Class[] {Object.class};
		this.genericParameterTypes = new Class[] {Object.class};
		this.genericExceptionTypes = new Type[0];
		this.filteredException = new ArrayList<Type>(0);
		this.exceptionTypes = new Class[0];
		this.allMethodExceptions = new Class[0];
		this.exceptionsInternalNames = new String[0];

		this.asmMethodReturnType = getASMReturnType();
		this.asmMethodTypeParameters = getASMParametersTypes();
		this.descriptor = getMethodDescriptor();
		this.parentDescriptor = this.descriptor;
	}


	public String getName() {
		return name;
	}

	public Class<?> getDeclaringClass() {
		return declaringClass;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public String getParentDescriptor() {
		return parentDescriptor;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

	public Type getGenericReturnType() {
		return genericReturnType;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	public Type[] getGenericParameterTypes() {
		return genericParameterTypes;
	}

	public Class<?>[] getExceptionTypes() {
		return exceptionTypes;
	}

	public ArrayList<Type> getFilterExceptions() {
		return filteredException;
	}

	public Type[] getGenericExceptionTypes() {
		return genericExceptionTypes;
	}

	public Class<?>[] getAllMethodExceptions() {
		return allMethodExceptions;
	}

	public String[] getExceptionsInternalNames() {
		return exceptionsInternalNames;
	}

	public TypeVariable<java.lang.reflect.Method>[] getMethodTypeParameters() {
		return methodTypeParameters;
	}

	public org.objectweb.asm.Type getAsmMethodReturnType() {
		return asmMethodReturnType;
	}

	public org.objectweb.asm.Type[] getAsmMethodTypeParameters() {
		return asmMethodTypeParameters;
	}


	/**
	 * Reads returnType, so it must run after that field is set; e.g. String gives
	 * Ljava/lang/String;.
	 */
	private org.objectweb.asm.Type getASMReturnType() {
		return org.objectweb.asm.Type.getType(returnType);
	}


	/**
	 * Reads parameterTypes, so it must run after that field is set. ASM Type.getType maps each
	 * class, e.g. int to I.
	 */
	private org.objectweb.asm.Type[] getASMParametersTypes() {
		int length = parameterTypes.length;
		org.objectweb.asm.Type[] asmTypes = new org.objectweb.asm.Type[length];
		for (int i = 0; i < length; i++) {
			asmTypes[i] = org.objectweb.asm.Type.getType(parameterTypes[i]);
		}
		return asmTypes;
	}

	private String getMethodDescriptor() {
		return org.objectweb.asm.Type.getMethodDescriptor(asmMethodReturnType, asmMethodTypeParameters);
	}
}
