/*
 * String keys for the items and metadata fields of the fim root resource.
 */
package com.zalnoren.mbs.services.fim.rest.fm;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ItemManagementResourceFields {

	// fields

	static final String ITEMS = "items"; //$NON-NLS-1$

	static final String METADATA = "metadata"; //$NON-NLS-1$
}
