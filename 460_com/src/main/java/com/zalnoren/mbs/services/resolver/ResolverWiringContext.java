package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.resolver.ResolveStatus;
import com.zalnoren.util.resolver.WiringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;
import org.osgi.resource.Wiring;
import org.osgi.service.resolver.HostedCapability;
import org.osgi.service.resolver.ResolveContext;

/**
 * Implementation of {@link WiringContext} backed by a {@link ResolveContext}.
 */
public class ResolverWiringContext implements WiringContext {

	private final ResolveContext rc;
	private Map<Resource, Wiring> wirings;
	private List<Resource> lastResolved;
	private Map<Resource, ResolveStatus> resolved;
	private Map<Resource, ResolveStatus> cached;
	private Map<BundleRevision, Resource> mockRevCache;
	private Map<Resource, BundleRevision> createdRevs;
	private final boolean cacheMock;

	/**
	 * Initialize instance of this class
	 * 
	 * @param rc resolve context to be bound to this ResolverWiringContext
	 * @param cacheMock flag whether to cache mock registered with this ResolverWiringContext
	 */
	public ResolverWiringContext(ResolveContext rc, boolean cacheMock) {
		this.rc = rc;
		this.cacheMock = cacheMock;
		try {
			// Any failure, including unsupported operations, leaves wirings null, which turns off
			// all wire-based filtering and the checks for earlier resolution.
			this.wirings = rc.getWirings();
		} catch (Throwable ignore) { // no wirings supported by the resolve context
		} // end of try-catch
	} // end of ResolverWiringContext()

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Capability> findProviders(Requirement requirement) {
		return getFilteredCaps(requirement);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Capability> findProviders(Requirement requirement,
			Map<BundleRevision, List<Capability>> reexportMap) {
		List<Capability> providers = new ArrayList<Capability>(getFilteredCaps(requirement));
		// Re-exported capabilities are appended after the context's providers, skipping any
		// already present.
		for (List<Capability> entry : reexportMap.values()) {
			for (Capability capability : entry) {
				if (providers.indexOf(capability) == -1
						&& ManifestClause.match(requirement, capability)) {
					providers.add(capability);
				}// end of if ()
			}// end of for ()
		}// end of for ()
		return providers;
	} // end of findProviders()

	/**
	 * When the requiring resource already has a wire for this requirement, only that wired
	 * capability is offered, so existing wirings are kept. If the wired capability is not among
	 * the current providers, nothing is offered.
	 */
	private List<Capability> getFilteredCaps(Requirement requirement) {
		List<Capability> allCaps = rc.findProviders(requirement);
		if (wirings == null) {
			return allCaps;
		} // end of if ()

		// filter found capabilities with one-by-one actual wire to use
		Resource res = requirement.getResource();
		Wiring w = null;
		Capability target = null;
		if (res != null && (w = wirings.get(res)) != null) {
			List<Wire> wires = w.getRequiredResourceWires(null);
			for (int i = 0; wires != null && i < wires.size(); i++) {
				if (requirement.equals(wires.get(i).getRequirement())) {
					target = wires.get(i).getCapability();
					break;
				}// end of if ()
			} // end of for ()
		} // end of if ()

		if (target == null) {
			return allCaps;
		}// end of if ()
		if (allCaps.indexOf(target) != -1) {
			return Arrays.asList(target);
		}// end of if ()
		return Collections.EMPTY_LIST;
	} // end of getFilteredCaps()

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEffective(Requirement requirement) {
		return rc.isEffective(requirement);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int insertHostedCapability(List<Capability> capabilities,
			Capability hostedCapability) {
		// The cast assumes hosted capabilities come from createHostedCapability, so each is a
		// HostedCapabilityInfo.
		return rc.insertHostedCapability(capabilities, (HostedCapability) hostedCapability);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Capability createHostedCapability(Capability capability, Resource host) {
		return new HostedCapabilityInfo(capability, host);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isMockRevision(BundleRevision revision) {
		return revision instanceof MockBundleRev;
	}

	/**
	 * Returns the same mock for the same resource, so repeated requests give equal revisions that
	 * can serve as map keys.
	 */
	private BundleRevision getMockRev(Resource resource) {
		if (createdRevs == null) {
			createdRevs = new HashMap<Resource, BundleRevision>(2);
		} // end of if ()

		BundleRevision rev = createdRevs.get(resource);
		if (rev == null) {
			rev = new MockBundleRev(resource);
			createdRevs.put(resource, rev);
		} // end of if ()
		return rev;
	} // end of getMockRev()

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BundleRevision createMockRevision(Resource resource) {
		if (!cacheMock) {
			return getMockRev(resource);
		} // end of if ()

		if (mockRevCache == null) {
			mockRevCache = new HashMap<BundleRevision, Resource>(2);
		} // end of if ()

		BundleRevision created = getMockRev(resource);
		// Reverse map from mock to resource, read by getRawResource.
		mockRevCache.put(created, resource);
		return created;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasWire(Resource resource, Requirement requirement,
			Capability capability) {
		Wiring w = null;
		if (wirings != null && (w = wirings.get(resource)) != null) {
			List<Wire> wires = w.getRequiredResourceWires(null);
			for (int i = 0; wires != null && i < wires.size(); i++) {
				Wire wire = wires.get(i);
				if (requirement.equals(wire.getRequirement())
						&& capability.equals(wire.getCapability())) {
					return true;
				} // end of if ()
			} // end of for ()
		} // end of if ()
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean wasResourceResolved(final Resource resource) {
		Wiring wiring = null;
		if (wirings != null && (wiring = wirings.get(resource)) != null) {

			List<Requirement> wiredReqs = new ArrayList<Requirement>(2);
			// A resource counts as resolved only if every effective requirement it declares
			// already has a wire.
			for (final Wire wire : wiring.getRequiredResourceWires(null)) {
				wiredReqs.add(wire.getRequirement());
			}

			for (final Requirement req : resource.getRequirements(null)) {
				if (rc.isEffective(req) && wiredReqs.indexOf(req) == -1) {
					return false;
				}
			}
			return true;
		} // end of if ()
		return false;
	}

	/**
	 * Sets the resolve status of specified resource. The resource is added to
	 * the list of last resolved resources.
	 * 
	 * @param resource
	 *            The resource to set status for. The specified resource cannot
	 *            be <code>null</code>.
	 * @param status
	 *            The resolve status to set to the specified resource. The
	 *            status cannot be <code>null</code>.
	 */
	public void setStatus(final Resource resource, final ResolveStatus status) {
		if (resolved == null) {
			resolved = new HashMap<Resource, ResolveStatus>(2);
		}
		if (lastResolved == null) {
			lastResolved = new ArrayList<Resource>(2);
		}
		resolved.put(resource, status);
		// Stays in lastResolved until addAllToCache, so a cache only grows from chains that
		// finished.
		lastResolved.add(resource);
	} // end of setStatus()

	/**
	 * Returns resolved status of the specified resource if it is set or
	 * <code>null</code> if not set
	 * 
	 * @param resource
	 *            The resource to get status for
	 * @return resolval status of the specified resource if it is set or
	 *         <code>null</code> if not set
	 */
	public ResolveStatus getStatus(final Resource resource) {
		return resolved != null ? resolved.get(resource) : null;
	} // end of getStatus()

	/**
	 * This method returns the map resource-status of all the resources that
	 * were resolved.
	 * 
	 * @return <code>Map</code> holding resolve status for each one of the
	 *         resources. It is empty if there is no resolved resources so far.
	 */
	public Map<Resource, ResolveStatus> getResolvedResources() {
		// A new empty map is returned while nothing has been resolved, so callers never get null.
		return resolved != null ? resolved : new HashMap<Resource, ResolveStatus>(0);
	}

	/**
	 * Returns the actual revision represented by the specified wrapper.
	 * 
	 * @param wrapper
	 *            a mock revision (wrapper) by which the actual revision should
	 *            be found
	 * @param initial
	 *            the initial map passed into ResourceResolver's constructor
	 * @return the actual revision or the wrapper itself if associated actual
	 *         revision is not found
	 */
	public Resource getRawResource(Resource wrapper,
			Map<Resource, BundleRevision> initial) {
		// Checks the mock cache first, then scans the initial map by value. A resource found in
		// neither is returned unchanged.
		if (mockRevCache != null) {
			Resource raw = mockRevCache.get(wrapper);
			if (raw != null) {
				return raw; // from cache
			}// end of if ()
		}// end of if ()

		Iterator<Map.Entry<Resource, BundleRevision>> it = initial.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<Resource, BundleRevision> entry = it.next();
			if (wrapper.equals(entry.getValue())) {
				return entry.getKey();
			} // end of if ()
		} // end of while ()

		return wrapper;
	} // end of getRawResource()

	/**
	 * This method adds all the resources from last resolution chain to the
	 * cache.
	 */
	public void addAllToCache() {
		// Copies only the statuses set since the last call, then clears the list so the next chain
		// starts fresh.
		if (lastResolved == null || resolved == null) {
			return;
		}

		if (cached == null) {
			cached = new HashMap<Resource, ResolveStatus>(2);
		}

		for (Resource res : lastResolved) {
			cached.put(res, resolved.get(res));
		}
		lastResolved.clear();
	} // end of addAllToCache()

	/**
	 * Returns cached status of the specified resource if such exists.
	 * 
	 * @param resource
	 *            the resource to find cached status for
	 * @return cached status of the specified resource or <code>null</code>
	 *         if such is not present
	 */
	public ResolveStatus getCachedStatus(final Resource resource) {
		return cached != null ? cached.get(resource) : null;
	} // end of getCachedStatus()

} // end of class ResolverWiringContext
