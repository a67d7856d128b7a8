/*
 * Static converter from a schema object to a bean; it returns null for every input.
 */
package com.zalnoren.mbs.impl.services.onvif.events;

public final class ElementTypeFactoryConverter {

	public static Object convertSchemaClassToBean(Object schemaClass) {
		return null;
	}
}
