/*
 * Stands in as the wiring of a resource that has no wires. Every query returns a fresh empty list
 * whatever the namespace, and only getResource reports the given resource.
 */
package com.zalnoren.mbs.services.resolver;

import java.util.ArrayList;
import java.util.List;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;

class EmptyWiring implements Wiring {
	private final Resource resource;

	EmptyWiring(Resource resource) {
		this.resource = resource;
	}

	/**
	 * A new list per call, so callers may add to it without affecting other calls.
	 */
	public List<Capability> getResourceCapabilities(String namespace) {
		return new ArrayList<Capability>(0);
	}

	public List<Requirement> getResourceRequirements(String namespace) {
		return new ArrayList<Requirement>(0);
	}

	public List<Wire> getProvidedResourceWires(String namespace) {
		return new ArrayList<Wire>(0);
	}

	public List<Wire> getRequiredResourceWires(String namespace) {
		return new ArrayList<Wire>(0);
	}

	public Resource getResource() {
		return resource;
	}
} // end-of-class EmptyWiring
