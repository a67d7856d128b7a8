/*
 * Declares setting and reading named properties and invoking named operations with arguments; each
 * method may throw any Throwable.
 */
package com.zalnoren.mbs.impl.services.da.mapping.spi.mapping;

public interface MappingControl {
	public abstract void setProperty(String name, Object value) throws Throwable;

	public abstract Object invokeOperation(String operationName, Object... values) throws Throwable;

	public abstract Object getProperty(String name) throws Throwable;
}
