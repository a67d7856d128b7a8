/*
 * Field-name constants for item representations; each value matches an XmlElement name declared on
 * ItemResource, so code that selects or builds item fields by name stays aligned with the
 * serialized form.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface ItemResourceFields {

	// fields

	static final String OBJECT_CLASS = "objectClass"; //$NON-NLS-1$

	static final String ATTRIBUTES = "attributes"; //$NON-NLS-1$

	static final String PROPERTIES = "properties"; //$NON-NLS-1$

	static final String OPERATIONS = "operations"; //$NON-NLS-1$

	static final String FACTORY = "factory"; //$NON-NLS-1$

	static final String REFERENCES = "references"; //$NON-NLS-1$

	static final String METADATA = "metadata"; //$NON-NLS-1$
}
