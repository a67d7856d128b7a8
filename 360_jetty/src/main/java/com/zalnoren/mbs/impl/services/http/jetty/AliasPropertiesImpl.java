package com.zalnoren.mbs.impl.services.http.jetty;

import com.zalnoren.mbs.services.http.AliasProperties;

import org.osgi.service.http.HttpContext;

/**
 * One alias of the Jetty HTTP runtime: the first pattern of a servlet or resource, the prefix of a
 * resource, and the id of the bundle that registered it. Equal when all three are equal.
 */
final class AliasPropertiesImpl implements AliasProperties {

	private final long bundleId;
	private final String alias;
	private final String resourcePath;

	/** A servlet's alias. */
	AliasPropertiesImpl(long bundleId, String alias) {
		this(bundleId, alias, null);
	}

	/** A resource's alias and the prefix its resources are taken from. */
	AliasPropertiesImpl(long bundleId, String alias, String resourcePath) {
		this.bundleId = bundleId;
		this.alias = alias;
		this.resourcePath = resourcePath;
	}

	public String getAlias() {
		return alias;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	/** The runtime does not report the contexts, so this is null. */
	public HttpContext getHttpContext() {
		return null;
	}

	public long getBundleId() {
		return bundleId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AliasPropertiesImpl)) {
			return false;
		}
		AliasPropertiesImpl other = (AliasPropertiesImpl) o;
		// alias must not be null; a servlet alias (null path) never equals a resource alias with
		// the same name.
		return bundleId == other.bundleId && alias.equals(other.alias)
			&& (resourcePath == null ? other.resourcePath == null : resourcePath.equals(other.resourcePath));
	}

	@Override
	public int hashCode() {
		// resourcePath is left out, which stays consistent with equals; the cast keeps only the
		// low 32 bits of the id.
		return alias.hashCode() * 31 + (int) bundleId;
	}
}
