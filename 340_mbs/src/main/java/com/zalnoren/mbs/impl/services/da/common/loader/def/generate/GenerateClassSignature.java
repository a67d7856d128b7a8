package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Builds the generic class signature: the interface's type parameters with their bounds, the
 * abstract class as superclass, and the interface with those same parameters as arguments.
 */
public class GenerateClassSignature extends GenerateSignature {

	// interfaceClass for which to be created signature
	private Class<?> interfaceClass;
	// abstract class that implements basics methods as example proxyTo
	private String abstractClassName;

	public GenerateClassSignature(
			Class<?> interfaceClass,
			String abstractClassName) {
		this.interfaceClass = interfaceClass;
		this.abstractClassName = abstractClassName;
	}

	/**
	 * Generate signature for class. 
	 * @return signature or null if interfaceClass is not generic type.
	 */
	public String generateClassSignature() {
		// getTypeParameter returns array of defined generic types for class.
		TypeVariable<?>[] tv = interfaceClass.getTypeParameters();

		int length = tv.length;
		// if interfaceClass is not generic type then return null
		if (length == 0)
			return null;

		// generate signature
		// set generics types
		for (int i = 0; i < length; i++) {
			// Each formal parameter must come before its bounds; a bound whose raw type is an
			// interface is marked as an interface bound, and a class bound is not.
			signatureWriter.visitFormalTypeParameter(tv[i].getName());
			Type[] bounds = tv[i].getBounds();
			int boundsLength = bounds.length;

			for (int j = 0; j < boundsLength; j++) {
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
		// visit superclass
		signatureWriter.visitSuperclass();
		// The superclass is written as a plain class type with no type arguments, so the abstract
		// class is never parameterized here.
		signatureWriter.visitClassType(abstractClassName);
		signatureWriter.visitEnd();

		// visit interface
		signatureWriter.visitClassType(
				org.objectweb.asm.Type.getInternalName(interfaceClass));

		// '=' makes every type argument of the interface exact, with no wildcard, so the generated
		// class implements the interface with its own type variables, e.g. Foo<T> gives Foo<T>.
		signatureWriter.visitTypeArgument('=');

		for (int i = 0; i < length; i++) {
			signatureTypeVariable(tv[i]);
		}
		signatureWriter.visitEnd();

		// return the generate class signature 
		return signatureWriter.toString();
	}
}
