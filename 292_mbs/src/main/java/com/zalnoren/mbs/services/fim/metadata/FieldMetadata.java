/*
 * Describes one bean property: its name, its type kind and the accessor methods used to read and
 * write it. Static factories pick the kind (generic, numeric, enum, bean or item) and pass null
 * for every slot that kind does not use. Each factory ends in the full constructor, which checks
 * the name and the accessors after the parent constructor has run. The accessor Method objects are
 * package-private so MetadataUtil can hand them out, while the public getters expose only their
 * names.
 */
package com.zalnoren.mbs.services.fim.metadata;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class FieldMetadata extends TypeMetadata {

	/**
	 * Null when the property has no getter; otherwise it is a public instance method, as the
	 * constructor checks.
	 */
	final Method getter;
	final Method setter;

	/**
	 * Only generic fields take a regex; the numeric, enum and bean slots are all null.
	 */
	public static FieldMetadata createGenericFieldMetadata(String name,
		Class<?>[] classes, String description,
		String regex, Method getter, Method setter) {
		return new FieldMetadata(
			name, description, TypeMetadata.Type.GENERIC, classes, regex, null, null, null, null, null, getter, setter);
	}
	
	public static FieldMetadata createGenericFieldMetadata(String name,
		Class<?>[] classes, String description, Method getter, Method setter) {
		return createGenericFieldMetadata(name, classes, description, null, getter, setter);
	}

	/**
	 * Min, max and step are stored as given; no ordering between them is checked here.
	 */
	public static FieldMetadata createNumericFieldMetadata(String name,
		Class<?>[] classes, Number min,
		Number max, Number step, String description,
		Method getter, Method setter) {
		return new FieldMetadata(
			name, description, TypeMetadata.Type.NUMERIC, classes, null, min, max, step, null, null, getter, setter);
	}
	
	public static FieldMetadata createEnumFieldMetadata(String name,
		Class<?>[] classes, List<EnumConstMetadata> enums,
		String description, Method getter, Method setter) {
		// A null enum list is rejected, so every enum field carries a list of its constants.
		if (enums == null) {
			throw new IllegalArgumentException("Enumeration matadata cannot be null");
		}
		return new FieldMetadata(
			name, description, TypeMetadata.Type.ENUM, classes, null, null, null, null, enums, null, getter, setter);
	}
	
	public static FieldMetadata createBeanFieldMetadata(String name,
		Class<?>[] classes,
		BeanMetadata bean,
		String description, Method getter, Method setter) {
		return new FieldMetadata(
			name, description, TypeMetadata.Type.BEAN, classes, null, null, null, null, null, bean, getter, setter);
	}
	
	public static FieldMetadata createItemFieldMetadata(String name,
		Class<?>[] classes,
		String description, Method getter, Method setter) {
		return new FieldMetadata(
			name, description, TypeMetadata.Type.ITEM, classes, null, null, null, null, null, null, getter, setter);
	}
	
	/**
	 * @deprecated The preferred constructor
	 * is of the form (String, String, TypeMetadata.Type, Class[], String, Number, Number, Number, List, BeanMetadata, Method, Method)
	 */
	@Deprecated
	protected FieldMetadata(String name, String description, TypeMetadata.Type type, Class<?>[] classes, Number min, Number max, Number step, List<EnumConstMetadata> enumConstants, BeanMetadata bean, Method getter, Method setter) {
		this(name, description, type, classes, null, min, max, step, enumConstants, bean, getter, setter);
	}
	
	/**
	 * The parent constructor runs first, so its own checks happen before the name and accessor
	 * checks below.
	 */
	protected FieldMetadata(String name, String description, TypeMetadata.Type type, Class<?>[] classes, String regex, Number min, Number max, Number step, List<EnumConstMetadata> enumConstants, BeanMetadata bean, Method getter, Method setter) {
		super(name, description, type, classes, regex, min, max, step, enumConstants, bean);
		if (name == null || name.length() == 0){
			throw new IllegalArgumentException("Property name cannot be null or empty");
		}
		if (getter != null){
			// Accessors must be public instance methods so they can be invoked reflectively on a
			// bean instance.
			if (!Modifier.isPublic(getter.getModifiers())) {
				throw new IllegalArgumentException("Property '" + name + "' getter must be public method");
			}
			if (Modifier.isStatic(getter.getModifiers())) {
				throw new IllegalArgumentException("Property '" + name + "' getter must be instance method");
			}
		}
		this.getter = getter;
		if (setter != null){
			if (!Modifier.isPublic(setter.getModifiers())) {
				throw new IllegalArgumentException("Property '" + name + "' setter must be public method");
			}
			if (Modifier.isStatic(setter.getModifiers())) {
				throw new IllegalArgumentException("Property '" + name + "' setter must be instance method");
			}
		}
		this.setter = setter;
	}

	public String getGetter() {
		return (getter != null) ? getter.getName() : null;
	}

	public String getSetter() {
		return (setter != null) ? setter.getName() : null;
	}

	/**
	 * Produces e.g. {getter=getX, setter=setX, followed by the parent's text and a closing brace;
	 * a missing accessor is skipped.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append('{');
		appendNotNullData(sb, "getter=", getGetter());
		appendNotNullData(sb, ", setter=", getSetter());
		sb.append(super.toString());
		sb.append('}');
		return sb.toString();
	}
}
