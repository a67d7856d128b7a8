/*
 * Picks, for each group of a class's methods sharing a name, one actual method, and records the
 * methods that must bridge to it. It then adds cast helpers for parameters typed by multi-bound
 * type variables. createMethods runs the steps in a fixed order: collect interface generics,
 * reduce and merge the groups, trim the bridge lists, freeze the keys into internalMethods, then
 * build the helpers from those indexes. The getters hold results only after createMethods, and the
 * maps are never cleared between calls.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import com.zalnoren.mbs.impl.services.da.common.loader.FilterDeviceClassMethods;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FilterMethods {
	
	private static final int SIZE = 5;
	private static final float LOAD_FACTOR = 1.0f;
	
	private MethodInternal[] internalMethods;
	
	/**
	 * After filtering, each list keeps only methods whose descriptor differs from its key's.
	 */
	private HashMap<MethodInternal, ArrayList<MethodInternal>> mapMethodBridgeMethods = 
									new HashMap<MethodInternal, ArrayList<MethodInternal>>(SIZE, LOAD_FACTOR);
	/**
	 * Maps a parameter's generic Type to its helper, so there is one helper per distinct Type.
	 */
	private HashMap<Type, MethodInternal> mapHelperMethods =
								new HashMap<Type, MethodInternal>(SIZE, LOAD_FACTOR);
	
	public void createMethods(Class<?> clazz){
		AdditionalInformation additionalInformation = new AdditionalInformation(clazz);
		mapActualBridgeMethods(clazz, additionalInformation);
		FilterMethodsUtils.filterBridgeMethods(mapMethodBridgeMethods);
		
		Set<MethodInternal> keys = mapMethodBridgeMethods.keySet();
		// The keys are frozen only after merging and filtering, so helper names built from their
		// indexes match this array's order, which comes from the HashMap.
		internalMethods = keys.toArray(new MethodInternal[keys.size()]);
		mapMethodParamHelperMethod(clazz);
	}
	
	public HashMap<MethodInternal, ArrayList<MethodInternal>> getMapMethodBridgeMethod(){
		return mapMethodBridgeMethods;
	}
	
	public HashMap<Type, MethodInternal> getHelperMethods(){
		return mapHelperMethods;
	}
	
	public MethodInternal[] getMethods(){
		return internalMethods;
	}
	
	private static HashMap<MethodCustomEquality, ArrayList<MethodInternal>> groupMethodsWithSameName(Class<?> clazz){
		FilterDeviceClassMethods filterMethods = new FilterDeviceClassMethods(clazz, true);
		ArrayList<MethodInternal> uniqueMethods = getUniqueMethodInternal(filterMethods.getUniqueMethods());
		int size = uniqueMethods.size();
		// methods with same name and parameters of different types
		HashMap<MethodCustomEquality, ArrayList<MethodInternal>> result = 
							new HashMap<MethodCustomEquality, ArrayList<MethodInternal>>(size, LOAD_FACTOR);
		for(int i = 0; i < size; i++){
			MethodInternal methodInternal = uniqueMethods.get(i);
			// Each list collects, in the HashMap's iteration order, the methods whose
			// name-and-parameter keys compare equal.
			MethodCustomEquality key = new MethodCustomEquality(methodInternal.getName(),
			                                                    methodInternal.getParameterTypes());
			ArrayList<MethodInternal> list = result.get(key);
			if(list == null){
				list = new ArrayList<MethodInternal>(5);
				result.put(key, list);
			}
			list.add(methodInternal);
		}
		return result;
	}
	
	private static ArrayList<MethodInternal> getUniqueMethodInternal(HashMap<Method, Class<?>[]> uniqueMethodMap){
		ArrayList<MethodInternal> uniqueMethodInternal = new ArrayList<MethodInternal>(uniqueMethodMap.size());
		for (Map.Entry<Method, Class<?>[]> entry : uniqueMethodMap.entrySet()) {
			uniqueMethodInternal.add(new MethodInternal(entry.getKey(), entry.getValue()));
		}
		return uniqueMethodInternal;
	}
	
	private void mapActualBridgeMethods(Class<?> clazz, AdditionalInformation additionalInformation){
		HashMap<MethodCustomEquality, ArrayList<MethodInternal>> methodsWithSameName = groupMethodsWithSameName(clazz);
		for(ArrayList<MethodInternal> methodList : methodsWithSameName.values()){
			// method with the same SIGNATURE are added to it
			MethodInternal currentMethod = getMethod(methodList, clazz);
			if(currentMethod == null){
				// Otherwise the first entry is the start. If it uses generics, it is rebuilt with
				// the type parameters and arguments recorded for its declaring interface, so its
				// types read as the class binds them.
				currentMethod = methodList.get(0);
				if(FilterMethodsUtils.isParameterizedMethod(currentMethod)
						|| FilterMethodsUtils.haveGenericsExceptionTypes(currentMethod)){
					// take generics from "real" class
					Class<?> currentMethodClass = currentMethod.getDeclaringClass();
					InterfaceNode node = additionalInformation.getNode(currentMethodClass);
					currentMethod = new MethodInternal(currentMethod, currentMethodClass,
														node.getClassTypeParams(), node.getClassActualTypes());
				}
				currentMethod = getInterfaceMethod(currentMethod, methodList);				
			}
			mapActualToBridge(clazz, currentMethod, methodList);
		}
	}

	private static MethodInternal getMethod(ArrayList<MethodInternal> methodList, Class<?> declaringClass){
		int size = methodList.size();
		for(int i = 0; i < size; i++){
			MethodInternal methodInternal = methodList.get(i);
			if(methodInternal.getDeclaringClass().equals(declaringClass)){
				return methodInternal;
			}
		}
		return null;
	}
	
	/**
	 * At each step it keeps either the method with better exceptions, when descriptors match, or a
	 * method whose return type is a strict subtype. For example, a current method returning Object
	 * gives way to one returning String. The outcome can depend on list order.
	 */
	private static MethodInternal getInterfaceMethod(MethodInternal currentMethod, ArrayList<MethodInternal> methodList){
		for(MethodInternal method : methodList){
			String currentMethodDescriptor = currentMethod.getDescriptor();
			Class<?> currentMethodReturnType = currentMethod.getReturnType();
			if(currentMethodDescriptor.equals(method.getDescriptor())){
				currentMethod = getInterfaceMethodByExceptions(currentMethod, method);
			}else{
				Class<?> methodReturnType = method.getReturnType();
				if(currentMethodReturnType != methodReturnType && 
						currentMethodReturnType.isAssignableFrom(methodReturnType)){
					currentMethod = method;
				}
			}
		}
		return currentMethod;
	}
	
	// chooses the method with fewer or narrower exceptions
	private static MethodInternal getInterfaceMethodByExceptions(MethodInternal m1, MethodInternal m2){
		Class<?>[] exceptionsFirstMethod = m1.getAllMethodExceptions();
		Class<?>[] exceptionsSecondMethod = m2.getAllMethodExceptions();
		int exceptionsFirstMethodLength = exceptionsFirstMethod.length;
		int exceptionsSecondMethodLength = exceptionsSecondMethod.length;
		if(exceptionsFirstMethodLength < exceptionsSecondMethodLength){
			return m1;
		}else if(exceptionsSecondMethodLength < exceptionsFirstMethodLength){
			return m2;
		}else{
			// With equal counts, exceptions are compared slot by slot. m2 wins at the first slot
			// where m1's class is a strict supertype of m2's, as with IOException against
			// FileNotFoundException. Slots that differ in any other way are skipped, and ties keep
			// m1.
			for(int i = 0; i < exceptionsFirstMethodLength; i++){
				if(exceptionsFirstMethod[i] != exceptionsSecondMethod[i]){
					if(exceptionsFirstMethod[i].isAssignableFrom(exceptionsSecondMethod[i])){
						return m2;
					}
				}
			}
		}
		return m1;
	}
	
	/**
	 * If a key with the same name and descriptor already exists, the method with better exceptions
	 * becomes the key and both lists are joined under it. Otherwise the group is added under
	 * currentMethod.
	 */
	public void mapActualToBridge(Class<?> clazz, MethodInternal currentMethod,
			ArrayList<MethodInternal> methodList){			
		Iterator<Map.Entry<MethodInternal, ArrayList<MethodInternal>>> it = 
														mapMethodBridgeMethods.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<MethodInternal, ArrayList<MethodInternal>> entry = it.next();
			MethodInternal method = entry.getKey();
			if(currentMethod.getName().equals(method.getName()) && 
					currentMethod.getDescriptor().equals(method.getDescriptor())){
				currentMethod = getInterfaceMethodByExceptions(currentMethod, method);				
				ArrayList<MethodInternal> tmpList = entry.getValue();
				if(currentMethod == method){
					tmpList.addAll(methodList);
				}else{
					methodList.addAll(tmpList);
					// The old entry is removed through the iterator, and the method returns right
					// after the put, so the iterator never advances over the changed map.
					it.remove();
					mapMethodBridgeMethods.put(currentMethod, methodList);
				}
				return;
			}
		}
		// here when no such currentMethod is in mapMethodBridgeMethods
		mapMethodBridgeMethods.put(currentMethod, methodList);
	}
	
	/**
	 * Each parameter whose type is a multi-bound method type variable gets a helper with the
	 * method's declaring class and the resolved bound as its return type. A later parameter with
	 * an equal Type reuses the first helper.
	 */
	private void mapMethodParamHelperMethod(Class<?> clazz){
		int length = internalMethods.length;
		for(int i = 0; i < length; i++){
			TypeVariable<Method>[] methodTypeParams = internalMethods[i].getMethodTypeParameters();
			Type[] methodParameterTypes = internalMethods[i].getGenericParameterTypes();
			int methodParameterLength = methodParameterTypes.length;
			for(int j = 0; j < methodParameterLength; j++){
				if(FilterMethodsUtils.haveMultipleBounds(methodTypeParams, methodParameterTypes[j])){
					if(!mapHelperMethods.containsKey(methodParameterTypes[j])){
						String methodHelperCastName = methodHelperCastName(i, j);
						Class<?> returnType = MethodGenerics.resolveReturnClass(methodParameterTypes[j], null, null, methodTypeParams);
						Type returnGenericType = MethodGenerics.resolveReturnGenericsType(methodParameterTypes[j], null, null, methodTypeParams);
						MethodInternal currentMethod = new MethodInternal(internalMethods[i], internalMethods[i].getDeclaringClass(), methodHelperCastName, returnType, returnGenericType);
						mapHelperMethods.put(methodParameterTypes[j], currentMethod);
					}
				}
			}
		}
	}

	private static String methodHelperCastName(int methodIndex, int methodParamIndex){
		StringBuilder sb = new StringBuilder("methodSecure".length() + 2);
		sb.append("methodSecure");
		// The method index is shown one-based and the parameter index zero-based, so indexes 0 and
		// 2 give methodSecure1_2.
		sb.append(methodIndex + 1);
		sb.append('_');
		sb.append(methodParamIndex);
		return sb.toString();
	}

}
