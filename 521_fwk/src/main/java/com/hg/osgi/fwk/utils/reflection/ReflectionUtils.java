package com.hg.osgi.fwk.utils.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * @param type a class
	 * @param annotationClass an annotation
	 * @return the fields of the class and of its superclasses that carry the annotation, the
	 *         class's own first
	 */
	public static List<Field> getAllAnnotatedFields(final Class<?> type, final Class<? extends Annotation> annotationClass) {
		final List<Field> fields = new ArrayList<>();
		// Walks up to Object; for Object or an interface the loop stops after one pass, since
		// getSuperclass gives null. Private and static fields are included.
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				if (field.isAnnotationPresent(annotationClass)) {
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
