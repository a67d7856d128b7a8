/*
 * Controls a mapping source: property reads and writes, operation calls that may throw any
 * Throwable, and disposal.
 */
package com.zalnoren.mbs.impl.services.da.internal.mapping;

public interface MappingSourceControlInternal {

	public void dispose();

	public void setProperty(String property, Object value) throws Throwable;

	public Object invokeOperation(String operation, Object[] arguments) throws Throwable;

	public Object getProperty(String property) throws Throwable;
}
