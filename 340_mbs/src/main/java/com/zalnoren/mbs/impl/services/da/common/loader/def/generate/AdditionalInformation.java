/*
 * Maps each interface a class implements, directly or through other interfaces, to an
 * InterfaceNode that carries the type parameters and actual type arguments met on the way there.
 * The constructor walks this tree depth first, and getNode then answers by interface class.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;

public class AdditionalInformation {
	
	private static final int SIZE = 5;
	private static final float LOAD_FACTOR = 1.0f;
	
	private HashMap<Type, InterfaceNode> additionalInfoClass = 
							new HashMap<Type, InterfaceNode>(SIZE, LOAD_FACTOR);
	
	public AdditionalInformation(Class<?> clazz){
		init(clazz);
	}
	
	public InterfaceNode getNode(Class<?> declaringClass){
		return additionalInfoClass.get(declaringClass);
	}
	
	private void init(Class clazz){
		TypeVariable<Class>[] classTypeParams = clazz.getTypeParameters();
		// The root class has no actual type arguments, so the walk starts from its own type
		// variables and an empty array.
		childrenAdditionalInfo(clazz, classTypeParams, InterfaceNode.EMPTY_TYPE_ARRAY);
	}
	
	private void addAdditionalInfo(InterfaceNode node){
		Class<?> clazz = node.getClazz();
		additionalInfoClass.put(clazz, node);
		// Each child is built from this node's type parameters and actual types, so the arguments
		// carry down the hierarchy.
		childrenAdditionalInfo(clazz, node.getClassTypeParams(), node.getClassActualTypes());
	}
	
	private void childrenAdditionalInfo(Class<?> clazz,
							TypeVariable<Class>[] classTypeParams, Type[] classActualTypes){
		InterfaceNode tmpNode;
		Type[] genericInterfaces = clazz.getGenericInterfaces();
		int length = genericInterfaces.length;
		for(int i = 0; i < length; i++){
			if(!additionalInfoClass.containsKey(genericInterfaces[i])){
				tmpNode = new InterfaceNode(genericInterfaces[i], classTypeParams, classActualTypes);
				addAdditionalInfo(tmpNode);
			}
		}
	}
}
