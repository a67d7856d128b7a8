/*
 * Resolves reflected generic types against two contexts: a class's type variables paired by index
 * with actual type arguments, and a method's own type variables. resolveClass reduces any type to
 * an erased Class for signatures, while resolveActualType rebuilds a generic Type with class
 * variables substituted and method variables kept as they are. Both send type variables through
 * declaredGeneric, whose fromType flag chooses between returning the substitution itself and
 * falling back to a bound. resolve maps resolveActualType over an array.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public class GenericsUtils {

	/**
	 * Recurses until a Class is reached. For example, List<T> with T bound to String yields
	 * List.class, and T[] where T is a method variable bounded by Number yields Number[].class
	 * through the class of a zero-length array. For a wildcard only the first upper bound counts,
	 * and that bound is Object for a ? super X wildcard.
	 */
	@SuppressWarnings("unchecked")
	public static Class<?> resolveClass(Type type, TypeVariable<Class>[] classTypeParams, Type[] classActualType,
	                                    TypeVariable<Method>[] methodTypeParameters) {
		Class<?> result;

		if (type instanceof Class) {
			result = (Class) type;
		} else if (type instanceof TypeVariable) {
			result = resolveClass(
					declaredGeneric((TypeVariable) type, classTypeParams, classActualType, methodTypeParameters,
							false), classTypeParams, classActualType, methodTypeParameters);
		} else if (type instanceof ParameterizedType) {
			result = resolveClass(((ParameterizedType) type).getRawType(), classTypeParams, classActualType,
					methodTypeParameters);
		} else if (type instanceof WildcardType) {
			Type[] upperBounds = ((WildcardType) type).getUpperBounds();
			result = resolveClass(upperBounds[0], classTypeParams, classActualType, methodTypeParameters);
		} else { // GenericArrayType
			Class<?> arrayType = resolveClass(((GenericArrayType) type).getGenericComponentType(), classTypeParams,
					classActualType, methodTypeParameters);
			result = Array.newInstance(arrayType, 0).getClass();
		}
		return result;
	}

	/**
	 * Unlike resolveClass, method type variables come back unchanged and class type variables
	 * become their actual arguments. Parameterized, array and wildcard types are rebuilt with
	 * their parts resolved recursively. Any other Type implementation yields null.
	 */
	public static Type resolveActualType(Type type, TypeVariable<Class>[] classTypeParams, Type[] classActualType,
	                                     TypeVariable<Method>[] methodTypeParameters) {
		Type resolvedGenericType = null;
		if (type instanceof TypeVariable) {
			resolvedGenericType = declaredGeneric((TypeVariable) type, classTypeParams, classActualType,
					methodTypeParameters, true);
		} else if (type instanceof Class) {
			resolvedGenericType = type;
		} else if (type instanceof ParameterizedType) {
			ParameterizedType parameterizedType = (ParameterizedType) type;
			resolvedGenericType = new ParameterizedTypeImpl(parameterizedType.getRawType(),
					resolve(parameterizedType.getActualTypeArguments(), classTypeParams, classActualType,
							methodTypeParameters));
		} else if (type instanceof GenericArrayType) {
			GenericArrayType arrayType = (GenericArrayType) type;
			resolvedGenericType = new GenericArrayTypeImpl(
					resolveActualType(arrayType.getGenericComponentType(), classTypeParams, classActualType,
							methodTypeParameters));
		} else if (type instanceof WildcardType) {
			WildcardType wildcardType = (WildcardType) type;
			resolvedGenericType = new WildcardTypeImpl(
					resolve(wildcardType.getUpperBounds(), classTypeParams, classActualType, methodTypeParameters),
					resolve(wildcardType.getLowerBounds(), classTypeParams, classActualType, methodTypeParameters));
		}
		return resolvedGenericType;
	}

	private static Type[] resolve(Type[] types, TypeVariable<Class>[] classTypeParams, Type[] classActualType,
	                              TypeVariable<Method>[] methodTypeParameters) {
		int length = types.length;
		Type[] resolved = new Type[length];
		for (int i = 0; i < length; i++) {
			resolved[i] = resolveActualType(types[i], classTypeParams, classActualType, methodTypeParameters);
		}
		return resolved;
	}

	/**
	 * Variables are matched by identity, with the method's variables checked first. With fromType
	 * set, the substitution itself is returned; otherwise the result is something resolveClass can
	 * keep recursing on. If either class array is null, any variable not declared by the method
	 * resolves to Object.class.
	 */
	private static Type declaredGeneric(TypeVariable<?> type, TypeVariable<Class>[] classTypeParams,
	                                    Type[] classActualType, TypeVariable<Method>[] methodTypeParameters,
	                                    boolean fromType) {
		int lengthMethodTypeParams = methodTypeParameters.length;
		for (int i = 0; i < lengthMethodTypeParams; i++) {
			if (type == methodTypeParameters[i]) {
				if (fromType) {
					return methodTypeParameters[i];
				}
				// Uses the first non-Object bound, e.g. Number for <N extends Number>; an
				// unbounded variable gives Object.
				Type bounds = getBoundsType(methodTypeParameters[i]);
				if (bounds == null) {
					return Object.class;
				}
				return bounds;
			}
		}

		if (classTypeParams != null && classActualType != null) {
			int lengthClassTypeParams = classTypeParams.length;
			for (int i = 0; i < lengthClassTypeParams; i++) {
				if (type == classTypeParams[i]) {
					if (fromType) {
						return classActualType[i];
					}
					// When the actual argument is itself a variable with a non-Object bound, that
					// bound is used; otherwise the actual argument goes back to resolveClass as
					// is.
					Type bounds = getBoundsType(classActualType[i]);
					if (bounds == null) {
						return classActualType[i];
					}
					return bounds;
				}
			}

			// A variable found in neither list falls back to its bound, erased to the raw class
			// when the bound is parameterized; any other bound gives Object.
			if (type instanceof TypeVariable) {
				Type bounds = getBoundsType(type);
				if (bounds instanceof Class) {
					return bounds;
				} else if (bounds instanceof ParameterizedType) {
					return ((ParameterizedType) bounds).getRawType();
				}
			}
			return Object.class;
		}
		return Object.class;
	}

	/**
	 * Returns null for a non-variable type or when every bound is Object. The caller then uses the
	 * original type.
	 */
	private static Type getBoundsType(Type type) {
		if (!(type instanceof TypeVariable)) {
			return null;
		}
		TypeVariable<?> typeVariable = (TypeVariable) type;
		Type[] bounds = typeVariable.getBounds();
		int length = bounds.length;
		for (int i = 0; i < length; i++) {
			if (bounds[i] != Object.class) {
				return bounds[i];
			}
		}
		return null;
	}

}
