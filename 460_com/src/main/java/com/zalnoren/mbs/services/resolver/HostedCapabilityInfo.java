/*
 * Wraps a declared capability so it appears hosted by another resource: namespace, directives and
 * attributes come from the declared capability, while getResource reports the host.
 */
package com.zalnoren.mbs.services.resolver;

import java.util.Map;

import org.osgi.resource.Capability;
import org.osgi.resource.Resource;
import org.osgi.service.resolver.HostedCapability;

// non-public
class HostedCapabilityInfo implements HostedCapability {
	private final Capability c;
	private final Resource host;

	HostedCapabilityInfo(Capability c, Resource host) {
		this.c = c;
		this.host = host;
	}

	public String getNamespace() {
		return c.getNamespace();
	}

	public Map<String, String> getDirectives() {
		return c.getDirectives();
	}

	public Map<String, Object> getAttributes() {
		return c.getAttributes();
	}

	public Resource getResource() {
		return this.host;
	}

	public Capability getDeclaredCapability() {
		return c;
	}
}
