/*
 * Describes a value type for the item metadata. Each static factory fixes one kind, fills only
 * that kind's constraint and passes a null name, so a name comes only through the package-private
 * constructor. The class array is kept twice: as an unmodifiable list of Class objects for code in
 * this package, and as friendly names for getClasses.
 */
package com.zalnoren.mbs.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Metadata of a value type: its kind ({@link Type}), its type classes (the container classes
 * followed by the element class, e.g. Set, String), and the constraints of its kind: regex for
 * generic values, min/max/step for numbers, constants for enums and fields for beans.
 */
@Version("1.0.0")
public class TypeMetadata extends Details {

	/**
	 * The kinds of value types.
	 */
	public enum Type {
		GENERIC, NUMERIC, ENUM, BEAN, ITEM
	}

	private final Type type;
	/**
	 * Package-private, unlike the other fields, so code in this package can reach the Class
	 * objects. Callers elsewhere see only the friendly names.
	 */
	final List<Class<?>> typeClasses;
	private final List<String> classes;
	private final String regex;
	private final Number min;
	private final Number max;
	private final Number step;
	private final List<EnumConstMetadata> enumConsts;
	private final BeanMetadata bean;

	TypeMetadata(String name, String description, Type type, Class<?>[] classes, String regex,
		Number min, Number max, Number step, List<EnumConstMetadata> enumConstants, BeanMetadata bean) {
		super(name, description);
		this.type = type;
		// The array is cloned before wrapping, so later writes to the caller's array do not show
		// here. A null array gives null.
		this.typeClasses = (classes == null) ? null
			: Collections.unmodifiableList(Arrays.<Class<?>>asList(classes.clone()));
		this.classes = MetadataUtil.getClassesFriendlyNames(classes);
		this.regex = regex;
		this.min = min;
		this.max = max;
		this.step = step;
		// A null constant list stays null; it is checked here before wrapping.
		this.enumConsts = (enumConstants == null) ? null : unmodifiableList(enumConstants);
		this.bean = bean;
	}

	public static TypeMetadata createGenericTypeMetadata(Class<?>[] classes, String description) {
		// Delegates with a null regex.
		return createGenericTypeMetadata(classes, description, null);
	}

	public static TypeMetadata createGenericTypeMetadata(Class<?>[] classes, String description, String regex) {
		return new TypeMetadata(null, description, Type.GENERIC, classes, regex, null, null, null, null, null);
	}

	public static TypeMetadata createNumericTypeMetadata(Class<?>[] classes, Number min, Number max,
		Number step, String description) {
		return new TypeMetadata(null, description, Type.NUMERIC, classes, null, min, max, step, null, null);
	}

	public static TypeMetadata createEnumTypeMetadata(Class<?>[] classes, List<EnumConstMetadata> enums,
		String description) {
		return new TypeMetadata(null, description, Type.ENUM, classes, null, null, null, null, enums, null);
	}

	public static TypeMetadata createItemTypeMetadata(Class<?>[] classes, String description) {
		return new TypeMetadata(null, description, Type.ITEM, classes, null, null, null, null, null, null);
	}

	public static TypeMetadata createBeanTypeMetadata(Class<?>[] classes, BeanMetadata bean,
		String description) {
		return new TypeMetadata(null, description, Type.BEAN, classes, null, null, null, null, null, bean);
	}

	public Type getType() {
		return type;
	}

	/**
	 * The friendly names of the type classes, e.g. "java.util.Set", "java.lang.String" or "int[]".
	 */
	public List<String> getClasses() {
		return classes;
	}

	public String getRegex() {
		return regex;
	}

	public Number getMin() {
		return min;
	}

	public Number getMax() {
		return max;
	}

	public Number getStep() {
		return step;
	}

	public List<EnumConstMetadata> getEnumConsts() {
		return enumConsts;
	}

	public BeanMetadata getBean() {
		return bean;
	}

	/**
	 * Joins the list's elements with ", "; null for a null or empty list.
	 */
	public static String listToString(List<?> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Object o : list) {
			// The separator goes before every element except the first, judged by whether the
			// builder is still empty. An element whose text is empty leaves it empty, so the next
			// element gets no separator. For [Set, String] names the result is "java.util.Set,
			// java.lang.String".
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(o);
		}
		return sb.toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append('{');
		appendNotNullData(sb, "name=", getName());
		// The length test tells whether the name wrote anything after the opening brace, which
		// decides whether the type needs a leading comma. Factory-made instances carry no name, so
		// their text starts with "{type=".
		appendNotNullData(sb, sb.length() > 1 ? ", type=" : "type=", type);
		appendNotNullData(sb, ", classes=", listToString(classes));
		appendNotNullData(sb, ", regex=", regex);
		appendNotNullData(sb, ", min=", min);
		appendNotNullData(sb, ", max=", max);
		appendNotNullData(sb, ", step=", step);
		appendNotNullData(sb, ", enumConsts=", enumConsts);
		appendNotNullData(sb, ", bean=", bean);
		toStringBuffer(sb);
		sb.append('}');
		return sb.toString();
	}
}
