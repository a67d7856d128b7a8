/*
 * Describes one supertype node: its raw class, its declared type variables, and the actual
 * arguments for them, aligned by index. For a parameterized type, arguments that are the parent's
 * own variables are replaced by the parent's actual types. A chain of nodes therefore carries
 * concrete types downward.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class InterfaceNode {

	public static final Type[] EMPTY_TYPE_ARRAY = new Type[0];
	private static final TypeVariable<Class>[] EMPTY_TYPE_VARIABLE_ARRAY = new TypeVariable[0];

	private Class clazz;
	private TypeVariable<Class>[] classTypeParams;
	private Type[] classActualTypes;


	public InterfaceNode(Type type, TypeVariable<Class>[] parentClassTypeParams, Type[] parentClassActualTypes) {
		if (type instanceof Class) {
			this.clazz = ((Class) type);
			this.classTypeParams = EMPTY_TYPE_VARIABLE_ARRAY;
			this.classActualTypes = EMPTY_TYPE_ARRAY;
		} else {
			this.clazz = (Class) ((ParameterizedType) type).getRawType();
			this.classTypeParams = this.clazz.getTypeParameters();
			this.classActualTypes = ((ParameterizedType) type).getActualTypeArguments();

			// A parent with no actual types leaves variable arguments unreplaced. Both parent
			// arrays must be non-null on this path.
			if (parentClassActualTypes.length == 0) {
				return;
			}
			// replace items in classActualTypes that are parent type variables with the parent's actual types
			int parentClassTypeSize = parentClassTypeParams.length;
			int actualClassTypeSize = this.classActualTypes.length;

			// For example, a parent Foo<T> given [String] that declares Bar<T>: Bar's arguments
			// [T] become [String].
			for (int p = 0; p < parentClassTypeSize; p++) {
				for (int c = 0; c < actualClassTypeSize; c++) {
					if (parentClassTypeParams[p] == this.classActualTypes[c]) {
						this.classActualTypes[c] = parentClassActualTypes[p];
					}
				}
			}
		}
	}


	public Class<?> getClazz() {
		return clazz;
	}

	public Type[] getClassActualTypes() {
		return classActualTypes;
	}

	public TypeVariable<Class>[] getClassTypeParams() {
		return classTypeParams;
	}
}
