/*
 * Builds, once at class initialization, the two fixed top-level resources of the group management
 * REST service: its version description and its entry point, which links to the groups URI space.
 * Both live in static fields and every call hands out the same instances, so a caller that
 * modifies one changes what all later callers receive.
 */
package com.zalnoren.mbs.services.fim.rest.gm.util;

import com.zalnoren.mbs.services.fim.rest.gm.GroupManagementResource;
import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.ws.rs.core.UriBuilder;

public final class BaseResourceFactory {
	
	private BaseResourceFactory() {
	}

	public static final String	SPECIFICATION_VERSION = "1.0.0";

	/**
	 * Each compatible-version list holds only the current version.
	 */
	public static final String[]	COMPATIBLE_SPECIFICATION_VERSIONS = {
		SPECIFICATION_VERSION
	};
	
	public static final String	IMPLEMENTATION_VERSION = "1.0.0";

	public static final String[]	COMPATIBLE_IMPLEMENTATION_VERSIONS = {
		IMPLEMENTATION_VERSION
	};
	
	private static VersionResource	versionResource = new VersionResource();
	
	private static GroupManagementResource	gmResource;
	
	static {
		// Runs after the static field initializers, so versionResource already exists here; all
		// paths are fixed absolute paths, not derived from any request.
		versionResource.setHref(UriBuilder.fromPath("/m2m/gm/version").build());
		versionResource.setSpecificationVersion(SPECIFICATION_VERSION);
		versionResource.setImplementationVersion(IMPLEMENTATION_VERSION);
		versionResource.setCompatibleSpecificationVersions(COMPATIBLE_SPECIFICATION_VERSIONS);
		versionResource.setCompatibleImplementationVersions(COMPATIBLE_IMPLEMENTATION_VERSIONS);
		
		gmResource = new GroupManagementResource();
		gmResource.setHref(UriBuilder.fromPath("/m2m/gm").build());
		gmResource.setGroups(getGroupsDiscoveryLink());
	}

	/**
	 * @return the {@link VersionResource} of the group management service
	 */
	public static VersionResource getVersionResource() {
		return versionResource;
	}
	
	public static GroupManagementResource getGroupManagementResource() {
		return gmResource;
	}

	/**
	 * Private and called only from the static block, so this GET discovery link is built exactly
	 * once.
	 */
	private static DiscoveryLink getGroupsDiscoveryLink() {
		DiscoveryLink groups = new DiscoveryLink();
		groups.setHref(UriBuilder.fromPath("/m2m/gm/groups").build());
		groups.setDescription("Locates the groups management service URI space. Resources that represent groups containing functional item components and their relationships are located " +
				"as sub resources in this URI space," +
				"only memberships containing functional item components are exposed as resources in this URI space. ");
		groups.setMethod(DiscoveryLink.Method.GET);
		return groups;
	}
	
}
