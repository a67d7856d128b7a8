/*
 * Element names for an adapter's required name and version and its optional operations and remove
 * arguments.
 */
package com.zalnoren.mbs.services.da.rest.dm.adapter;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface AdapterResourceFields {
	public static final String NAME = "name";
	public static final String VERSION = "version";
	public static final String OPERATIONS = "operations";
	public static final String REMOVE_ARGUMENTS = "removeArguments";
}
