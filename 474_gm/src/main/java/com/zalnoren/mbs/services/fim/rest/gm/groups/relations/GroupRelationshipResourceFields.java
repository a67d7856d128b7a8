/*
 * Holds the field name used to include or expand a relationship's group.
 */
package com.zalnoren.mbs.services.fim.rest.gm.groups.relations;

import org.osgi.annotation.versioning.ProviderType;

@ProviderType
public interface GroupRelationshipResourceFields {

	public static final String	GROUP	= "group";

}
