/*
 * Thin entry points over GenericsUtils that resolve a method's return type and parameters against
 * a class's type arguments and the method's own type variables; MethodInternal also uses them for
 * exceptions. resolveReturnClass and resolveParameters give erased classes for descriptors. The
 * GenericsType variants give substituted generic types.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class MethodGenerics {

	public static Class<?> resolveReturnClass(Type type, TypeVariable<Class>[] classTypeParams, Type[] classActualType,
	                                          TypeVariable<Method>[] methodTypeParameters) {
		return GenericsUtils.resolveClass(type, classTypeParams, classActualType, methodTypeParameters);
	}


	public static Type resolveReturnGenericsType(Type genericReturnType,
	                                             TypeVariable<Class>[] classTypeParams, Type[] classActualType,
	                                             TypeVariable<Method>[] methodTypeParameters) {
		return GenericsUtils.resolveActualType(genericReturnType, classTypeParams, classActualType,
				methodTypeParameters);
	}


	/**
	 * Returns one erased class per parameter, in the same order and length as genericParams; an
	 * empty array yields an empty result.
	 */
	public static Class<?>[] resolveParameters(Type[] genericParams, TypeVariable<Class>[] classTypeParams,
	                                           Type[] classActualType,
	                                           TypeVariable<Method>[] methodTypeParameters) {
		int length = genericParams.length;
		Class<?>[] params = new Class[length];
		for (int i = 0; i < length; i++) {
			params[i] = GenericsUtils
					.resolveClass(genericParams[i], classTypeParams, classActualType, methodTypeParameters);
		}
		return params;
	}


	/**
	 * Calls resolveActualType on each element, so an unsupported Type kind leaves null in that
	 * slot.
	 */
	public static Type[] resolveParametersGenericsType(Type[] genericParams,
	                                                   TypeVariable<Class>[] classTypeParams, Type[] classActualType,
	                                                   TypeVariable<Method>[] methodTypeParameters) {
		int length = genericParams.length;
		Type[] params = new Type[length];
		for (int i = 0; i < length; i++) {
			params[i] = GenericsUtils
					.resolveActualType(genericParams[i], classTypeParams, classActualType, methodTypeParameters);
		}
		return params;
	}

}
