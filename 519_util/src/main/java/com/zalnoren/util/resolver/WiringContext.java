package com.zalnoren.util.resolver;

import java.util.List;
import java.util.Map;

import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

/**
 * What a {@link ResourceResolver} needs from its surroundings: the providers of requirements,
 * the wirings that exist already, revisions standing in for plain resources, and a place to keep
 * the status of each resolved resource.
 */
public interface WiringContext {

	/** Returns the capabilities that may satisfy the requirement, best first. */
	public List<Capability> findProviders(Requirement requirement);

	/**
	 * Returns the capabilities that may satisfy the requirement, followed by the matching ones of
	 * the re-exported capabilities.
	 */
	public List<Capability> findProviders(Requirement requirement,
			Map<BundleRevision, List<Capability>> reexportMap);

	/** Tells whether the requirement must be satisfied when resolving. */
	public boolean isEffective(Requirement requirement);

	/** Inserts a hosted capability into the list of capabilities; returns its index. */
	public int insertHostedCapability(List<Capability> capabilities, Capability hostedCapability);

	/** Returns the capability as hosted by the host resource. */
	public Capability createHostedCapability(Capability capability, Resource host);

	/** Tells whether the revision is a stand-in made by {@link #createMockRevision(Resource)}. */
	public boolean isMockRevision(BundleRevision revision);

	/** Returns a revision standing in for the resource (the same one for the same resource). */
	public BundleRevision createMockRevision(Resource resource);

	/** Tells whether the resource's requirement is wired to the capability already. */
	public boolean hasWire(Resource resource, Requirement requirement, Capability capability);

	/** Tells whether the resource was resolved before, with all its effective requirements wired. */
	public boolean wasResourceResolved(Resource resource);

	/** Keeps the status of the resolved resource. */
	public void setStatus(Resource resource, ResolveStatus status);

	/** Returns the status kept for the resource, or null. */
	public ResolveStatus getStatus(Resource resource);

	/** Returns the status kept for the resource from an earlier resolution, or null. */
	public ResolveStatus getCachedStatus(Resource resource);
}
