package com.zalnoren.util.resolver;

import com.zalnoren.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Namespace;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;

/**
 * Resolves a resource depth first: each effective requirement is wired to the first provider
 * (one that is wired to it already comes first) that resolves itself; optional requirements may
 * stay unwired. Revisions that the framework has resolved already need nothing more. A provider
 * met again while it is being resolved (a cycle) counts as resolvable. The status of every
 * resource reached is kept in the {@link WiringContext}.
 */
public class ResourceResolver {

	private final WiringContext wc;
	private final Map<Resource, BundleRevision> revisions;
	private final Logger logger;
	/**
	 * Holds the revisions on the current resolution path. It is shared by every call on this
	 * instance, so nested calls see the outer ones.
	 */
	private final Set<BundleRevision> inProgress = new HashSet<BundleRevision>();

	/**
	 * @param wc the context that finds providers and keeps the statuses
	 * @param revisions the revisions standing in for the plain resources known at the start
	 * @param logger where unsatisfied requirements are logged (debug level)
	 */
	public ResourceResolver(WiringContext wc, Map<Resource, BundleRevision> revisions, Logger logger) {
		this.wc = wc;
		this.revisions = revisions;
		this.logger = logger;
	}

	/**
	 * Resolves the revision and the providers it needs.
	 *
	 * @param revision the revision to resolve
	 * @return its status; {@link ResolveStatus#RESOLVED} with its wires, or
	 *         {@link ResolveStatus#UNRESOLVED}
	 */
	public ResolveStatus resolveResource(BundleRevision revision) {
		// Order matters. First comes a status from this run, then one from an earlier run, which
		// is copied into this run so the next lookup stops at the first check.
		ResolveStatus status = wc.getStatus(revision);
		if (status != null) {
			return status;
		}
		status = wc.getCachedStatus(revision);
		if (status != null) {
			wc.setStatus(revision, status);
			return status;
		}
		List<Wire> none = Collections.emptyList();
		if (!wc.isMockRevision(revision)
				&& (revision.getWiring() != null || wc.wasResourceResolved(revision))) {
			status = new ResolveStatus(ResolveStatus.RESOLVED, none);
			wc.setStatus(revision, status);
			return status;
		}
		// This is a cycle, so it is assumed resolvable. The answer is not stored, so the outer
		// call that is still resolving this revision decides its final status.
		if (inProgress.contains(revision)) {
			return new ResolveStatus(ResolveStatus.RESOLVED, none);
		}

		inProgress.add(revision);
		List<Wire> wires = new ArrayList<Wire>();
		boolean resolved = true;
		try {
			// A null namespace asks for the requirements of every namespace.
			for (Requirement requirement : revision.getRequirements(null)) {
				if (!wc.isEffective(requirement)) {
					continue;
				}
				Wire wire = resolveRequirement(revision, requirement);
				if (wire != null) {
					wires.add(wire);
				} else if (!Namespace.RESOLUTION_OPTIONAL.equals(
						requirement.getDirectives().get(Namespace.REQUIREMENT_RESOLUTION_DIRECTIVE))) {
					if (logger != null) {
						logger.debug(0, "Unresolved requirement " + requirement + " of " + revision, null);
					}
					resolved = false;
					// The first unsatisfied mandatory requirement ends the loop. The wires found
					// so far are dropped, and UNRESOLVED carries an empty list.
					break;
				}
			}
		} finally {
			// The entry is removed even on an exception, so a later call does not take this
			// revision for a cycle.
			inProgress.remove(revision);
		}
		status = resolved ? new ResolveStatus(ResolveStatus.RESOLVED, wires)
				: new ResolveStatus(ResolveStatus.UNRESOLVED, none);
		wc.setStatus(revision, status);
		return status;
	}

	/**
	 * Returns a wire from the requirement to a provider that resolves, or null.
	 */
	private Wire resolveRequirement(BundleRevision revision, Requirement requirement) {
		Resource requirer = requirement.getResource();
		List<Capability> candidates = new ArrayList<Capability>(wc.findProviders(requirement));
		// Index 0 is already first, so the loop starts at 1. Only the first candidate that is
		// wired already moves to the front, and the others keep their order. For example, [A, B,
		// C] with C wired becomes [C, A, B].
		for (int i = 1; i < candidates.size(); i++) {
			if (wc.hasWire(requirer, requirement, candidates.get(i))) {
				candidates.add(0, candidates.remove(i));
				break;
			}
		}
		for (Capability capability : candidates) {
			Resource provider = capability.getResource();
			// A capability with no resource cannot be resolved and is skipped.
			if (provider == null) {
				continue;
			}
			BundleRevision providerRev = revisionOf(provider);
			// A revision that satisfies its own requirement is wired without a recursive call.
			if (providerRev == revision
					|| resolveResource(providerRev).getStatus() == ResolveStatus.RESOLVED) {
				return new ResolvedWire(capability, requirement, provider, requirer);
			}
		}
		return null;
	}

	/**
	 * Returns the revision of the resource: itself, the stand-in known at the start, or a new
	 * stand-in.
	 */
	private BundleRevision revisionOf(Resource resource) {
		if (resource instanceof BundleRevision) {
			return (BundleRevision) resource;
		}
		BundleRevision rev = revisions.get(resource);
		return rev != null ? rev : wc.createMockRevision(resource);
	}

	/**
	 * A wire found by the resolver.
	 */
	private static final class ResolvedWire implements Wire {
		private final Capability capability;
		private final Requirement requirement;
		private final Resource provider;
		private final Resource requirer;

		ResolvedWire(Capability capability, Requirement requirement, Resource provider,
				Resource requirer) {
			this.capability = capability;
			this.requirement = requirement;
			this.provider = provider;
			this.requirer = requirer;
		}

		public Capability getCapability() {
			return capability;
		}

		public Requirement getRequirement() {
			return requirement;
		}

		public Resource getProvider() {
			return provider;
		}

		public Resource getRequirer() {
			return requirer;
		}

		/**
		 * Equality uses the same four parts as hashCode. Any Wire with equal parts counts as
		 * equal.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Wire)) {
				return false;
			}
			Wire w = (Wire) o;
			return Objects.equals(capability, w.getCapability())
					&& Objects.equals(requirement, w.getRequirement())
					&& Objects.equals(provider, w.getProvider())
					&& Objects.equals(requirer, w.getRequirer());
		}

		public int hashCode() {
			return Objects.hash(capability, requirement, provider, requirer);
		}

		public String toString() {
			return requirement + " -> " + capability;
		}
	}
}
