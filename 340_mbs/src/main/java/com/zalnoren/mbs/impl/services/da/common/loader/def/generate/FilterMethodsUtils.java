/*
 * Static helpers that trim the bridge map built by FilterMethods and query reflective generic
 * types. The type queries unwrap GenericArrayType down to its component, so T[][] is treated like
 * T and List<String>[] like List<String>.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FilterMethodsUtils {
	
	/**
	 * Each list drops the entries whose descriptor equals its key's, including the key itself when
	 * it sits in its own list, leaving only methods that still need a bridge.
	 */
	public static void filterBridgeMethods(HashMap<MethodInternal, ArrayList<MethodInternal>> map){
		for(Map.Entry<MethodInternal, ArrayList<MethodInternal>> entry : map.entrySet()){
			remove(entry.getKey(), entry.getValue());
		}
	}
	
	public static ArrayList<MethodInternal> filterKeySet(Set<MethodInternal> set){
		// the list can be at most as big as the set
		ArrayList<MethodInternal> helperList = new ArrayList<MethodInternal>(set.size());
		// Keeps the first method met for each name-and-descriptor pair, in the set's iteration
		// order, by scanning the methods already kept.
		outer: for(MethodInternal methodInternal : set){
			for(int i = helperList.size() - 1; i >= 0; i--){
				MethodInternal currentMethod = helperList.get(i);
				if(methodInternal.getName().equals(currentMethod.getName())
					&& methodInternal.getDescriptor().equals(currentMethod.getDescriptor())){
					continue outer;
				}
			}
			helperList.add(methodInternal);
		}
		return helperList;
	}
	
	private static void remove(MethodInternal key, ArrayList<MethodInternal> values){
		String keyDescriptor = key.getDescriptor();
		// Walks backwards so that removing index i doesn't shift the entries still to be visited.
		for(int i = values.size() - 1; i >= 0; i--){
			MethodInternal value = values.get(i);
			String valueDescriptor = value.getDescriptor();
			if(keyDescriptor.equals(valueDescriptor)){
				values.remove(i);
			}
		}
	}
	
	
	public static TypeVariable<?> getTypeVariable(Type type){
		if(type instanceof TypeVariable){
			return (TypeVariable<?>) type;
		}else if(type instanceof GenericArrayType){
			Type componentType = ((GenericArrayType) type).getGenericComponentType();
			return getTypeVariable(componentType);
		}
		return null;
	}
	
	private static boolean isParameterizedType(Type type){
		if(type instanceof ParameterizedType){
			return true;
		}else if(type instanceof GenericArrayType){
			Type componentType = ((GenericArrayType) type).getGenericComponentType();
			return isParameterizedType(componentType);
		}
		return false;
	}
	
	/**
	 * Follows only the first bound, so for <T extends U, U extends Number> T resolves to Number. A
	 * parameterized bound such as Comparable<T> gives null.
	 */
	public static Class<?> getBound(Type type){
		if(type instanceof Class){
			return (Class<?>) type;
		}else if(type instanceof TypeVariable){
			TypeVariable<?> typeVariable = (TypeVariable<?>) type;
			return getBound(typeVariable.getBounds()[0]);
		}
		return null;
	}
	
	public static boolean isParameterizedMethod(MethodInternal method){
		Type returnType = method.getGenericReturnType();
		Type[] paramTypes = method.getGenericParameterTypes();
		if(isParameterizedType(returnType) || getTypeVariable(returnType) != null){
			return true;
		}else{
			int length = paramTypes.length;
			for(int i = 0; i < length; i++){
				if(isParameterizedType(paramTypes[i]) || getTypeVariable(paramTypes[i]) != null){
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Only type variables written directly in the throws clause count here; isParameterizedMethod
	 * ignores exceptions entirely.
	 */
	public static boolean haveGenericsExceptionTypes(MethodInternal method){
		Type[] genericExceptionTypes = method.getGenericExceptionTypes();
		int length = genericExceptionTypes.length;
		for(int i = 0; i < length; i++){
			if(genericExceptionTypes[i] instanceof TypeVariable){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when the parameter is, or is an array of, one of the method's own type variables,
	 * matched by reference, with at least two bounds and a first bound that isn't an exception.
	 * For example, a T parameter with <T extends Number & Comparable<T>> gives true, and one with
	 * <T extends Number> gives false.
	 */
	public static boolean haveMultipleBounds(TypeVariable<Method>[] genericMethodType, Type paramType){
		TypeVariable<?> typeVariableParam = getTypeVariable(paramType);
		//test if parameter has generics, if no just return false
		if(typeVariableParam == null){
			return false;
		}
		for(int i = genericMethodType.length - 1; i >= 0; i--){
			Type[] bounds = genericMethodType[i].getBounds();
			if(bounds.length > 1 && !MethodExceptions.isException(bounds[0])){
				// bounds are more than one and the first one is not an exception
				if(typeVariableParam == genericMethodType[i]){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Compares Class objects by identity, position by position, so two empty arrays count as
	 * equal.
	 */
	public static boolean methodsHaveEqualsParameters(Class<?>[] paramTypes1, Class<?>[] paramTypes2){
		int lengthParam1 = paramTypes1.length;
		if(lengthParam1 == paramTypes2.length){
			for(int i = 0; i < lengthParam1; i++){
				if(paramTypes1[i] != paramTypes2[i]){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
}
