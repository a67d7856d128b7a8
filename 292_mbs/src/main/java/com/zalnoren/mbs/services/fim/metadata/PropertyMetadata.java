/*
 * Describes one functional item property. It adds three property-only facts to the type
 * constraints and accessor methods kept by FieldMetadata: whether changes are eventable, which
 * AsyncStatus property reports writes, and an attribute map wrapped by unmodifiableMap. Instances
 * come only from the static factories, one per value kind. Each factory passes null for the
 * constraints outside its kind, so only the numeric factory sets min, max and step. toString puts
 * the FieldMetadata text inside its own braces after the property fields.
 */
package com.zalnoren.mbs.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a functional item property: a field whose getter makes it readable and setter
 * writable, which may be eventable (its changes are posted as events), may report asynchronous
 * writes through an AsyncStatus property, and carries the attributes given to it.
 */
@Version("1.0.0")
public final class PropertyMetadata extends FieldMetadata {

	private final boolean eventable;
	private final String asyncStatusProperty;
	private final Map<String, String> attributes;

	/**
	 * Private, so the kind and its matching constraints are always set together by a factory. Only
	 * BEAN gets a bean and only ENUM gets enum constants.
	 */
	private PropertyMetadata(String name, String description, TypeMetadata.Type type, Class<?>[] classes,
		String regex, Number min, Number max, Number step, List<EnumConstMetadata> enumConstants,
		BeanMetadata bean, Method getter, Method setter, boolean eventable, String asyncStatusProperty,
		Map<String, String> attributes) {
		super(name, description, type, classes, regex, min, max, step, enumConstants, bean, getter, setter);
		this.eventable = eventable;
		this.asyncStatusProperty = asyncStatusProperty;
		this.attributes = unmodifiableMap(attributes);
	}

	/**
	 * Generic property without a regex; this overload can still name an AsyncStatus property.
	 */
	public static PropertyMetadata createGenericPropertyMetadata(String name, Class<?>[] classes,
		String description, Method getter, Method setter, boolean eventable, String asyncStatusProperty,
		Map<String, String> attributes) {
		return new PropertyMetadata(name, description, TypeMetadata.Type.GENERIC, classes, null, null, null,
			null, null, null, getter, setter, eventable, asyncStatusProperty, attributes);
	}

	/**
	 * Of all the factories, only this generic overload takes a regex, and it fixes
	 * asyncStatusProperty to null. A property built with a regex therefore reports no asynchronous
	 * writes.
	 */
	public static PropertyMetadata createGenericPropertyMetadata(String name, Class<?>[] classes,
		String description, String regex, Method getter, Method setter, boolean eventable,
		Map<String, String> attributes) {
		return new PropertyMetadata(name, description, TypeMetadata.Type.GENERIC, classes, regex, null, null,
			null, null, null, getter, setter, eventable, null, attributes);
	}

	public static PropertyMetadata createNumericPropertyMetadata(String name, Class<?>[] classes,
		Number min, Number max, Number step, String description, Method getter, Method setter,
		boolean eventable, String asyncStatusProperty, Map<String, String> attributes) {
		return new PropertyMetadata(name, description, TypeMetadata.Type.NUMERIC, classes, null, min, max,
			step, null, null, getter, setter, eventable, asyncStatusProperty, attributes);
	}

	public static PropertyMetadata createEnumPropertyMetadata(String name, Class<?>[] classes,
		List<EnumConstMetadata> enums, String description, Method getter, Method setter,
		boolean eventable, String asyncStatusProperty, Map<String, String> attributes) {
		return new PropertyMetadata(name, description, TypeMetadata.Type.ENUM, classes, null, null, null,
			null, enums, null, getter, setter, eventable, asyncStatusProperty, attributes);
	}

	/**
	 * The item kind carries no constraint beyond its classes; regex, range, constants and bean all
	 * stay null.
	 */
	public static PropertyMetadata createItemPropertyMetadata(String name, Class<?>[] classes,
		String description, Method getter, Method setter, boolean eventable, String asyncStatusProperty,
		Map<String, String> attributes) {
		return new PropertyMetadata(name, description, TypeMetadata.Type.ITEM, classes, null, null, null,
			null, null, null, getter, setter, eventable, asyncStatusProperty, attributes);
	}

	public static PropertyMetadata createBeanPropertyMetadata(String name, Class<?>[] classes,
		BeanMetadata bean, String description, Method getter, Method setter, boolean eventable,
		String asyncStatusProperty, Map<String, String> attributes) {
		return new PropertyMetadata(name, description, TypeMetadata.Type.BEAN, classes, null, null, null,
			null, null, bean, getter, setter, eventable, asyncStatusProperty, attributes);
	}

	public boolean getEventable() {
		return eventable;
	}

	/**
	 * The name of the AsyncStatus property that reports the asynchronous writes of this property,
	 * or null when writes are synchronous.
	 */
	public String getAsyncStatusProperty() {
		return asyncStatusProperty;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * The result starts with the eventable flag and ends with the superclass text nested before
	 * the closing brace, for example "{eventable=true, ..., {...}}".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("{eventable=").append(eventable);
		appendNotNullData(sb, ", asyncStatusProperty=", asyncStatusProperty);
		appendNotNullData(sb, ", attributes=", attributes);
		sb.append(", ").append(super.toString());
		sb.append('}');
		return sb.toString();
	}
}
