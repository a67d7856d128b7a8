/*
 * Supplies the OSGi resolver with mandatory and optional resources, their wirings, effectiveness
 * rules and candidate capabilities per requirement. findProviders collects candidates from
 * installed bundles, then from Repository services chosen by an optional filter, then from
 * capabilities given at construction. It finally drops providers recorded through removeProvider
 * for that requirement. Under a security manager the lookup goes through SecurityUtil.doPrivileged
 * and PD, which calls back into findProviders0. The resource lists are shared: the add methods
 * change them and the getters return them directly.
 */
package com.zalnoren.mbs.services.resolver;

import com.zalnoren.util.manparser.ManifestClause;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wiring;
import org.osgi.service.repository.Repository;
import org.osgi.service.resolver.HostedCapability;
import org.osgi.service.resolver.ResolveContext;

public class DefaultResolveContext extends ResolveContext {

	private BundleContext context;
	private List<Resource> mandatory = new ArrayList<Resource>(3);
	private List<Resource> optional = new ArrayList<Resource>(1);
	private List<Capability> definedCaps;
	/**
	 * Looked up with the Requirement's equals and hashCode, so only an equal requirement sees its
	 * exclusions.
	 */
	private final Map<Requirement, List<Resource>> removedProviders = new HashMap<Requirement, List<Resource>>(1);
	private String repoFilter;
	private Log log;

	/**
	 * Set only when a security manager exists at construction; a non-null pd makes findProviders
	 * take the privileged path.
	 */
	private SecurityUtil securityUtil;
	private PD pd;

	private static final String JAVA_PREF = "java.";

	private static final String INVALID_FILTER = "Invalid repository filter - ";

	public DefaultResolveContext(BundleContext context) {
		this(context, null);
	}

	public DefaultResolveContext(BundleContext context, String repoFilter) {
		if (context == null) {
			throw new IllegalArgumentException("Null context!");
		}
		this.context = context;
		this.repoFilter = repoFilter; 
		if (System.getSecurityManager() != null) {
			this.securityUtil = new SecurityUtil(true);
			this.pd = new PD();
		}
	}

	public DefaultResolveContext(BundleContext context,
			List<Resource> mandatory, List<Resource> optional) {
		this(context, mandatory, optional, (String) null);
	}

	public DefaultResolveContext(BundleContext context, List<Resource> mandatory,
			List<Resource> optional, String repoFilter) {
		this(context, repoFilter);
		// Non-null lists are kept rather than copied, so later add calls modify the caller's list.
		if (mandatory != null) {
			this.mandatory = mandatory;
		}
		if (optional != null) {
			this.optional = optional;
		}
	}

	DefaultResolveContext(BundleContext context, List<Resource> mandatory,
			List<Resource> optional, List<Resource> providers) {
		this(context, mandatory, optional, (String) null);
		// providers must be non-null; their capabilities in all namespaces are later offered to
		// any requirement of the same namespace without ManifestClause matching.
		this.definedCaps = new ArrayList<Capability>(providers.size() * 3);
		for (Resource res : providers) {
			this.definedCaps.addAll(res.getCapabilities(null));
		}
	}

	public void addMandatoryResource(Resource res) {
		this.mandatory.add(res);
	}

	/**
	 * A stream without a manifest entry, or with an invalid one, throws IllegalArgumentException.
	 */
	public void addMandatoryResource(InputStream is) throws IOException {
		this.mandatory.add(MockBundleRev.getContent(is));
	}

	public void addOptionalResource(Resource res) {
		this.optional.add(res);
	}

	public void addOptionalResource(InputStream is) throws IOException {
		this.optional.add(MockBundleRev.getContent(is));
	}

	private List<Capability> findFWProviders(Requirement requirement) {
		Bundle[] bundles = this.context.getBundles();
		
		List<Capability> matches = new ArrayList<Capability>(1);
synchronized(bundles) {
		for (Bundle b : bundles) {
			// get the capabilities of the matching namespace
			List<BundleCapability> caps = b.adapt(BundleRevision.class).
					getDeclaredCapabilities(requirement.getNamespace());
			for (BundleCapability c : caps) {
				if (ManifestClause.match(requirement, c)) {
					matches.add(c);
				}
			}
		}
}
		return matches;
	}

	/**
	 * Any exception from the lookup yields an empty list.
	 */
	public List<Capability> findProviders(Requirement requirement) {
		try {
			if (pd != null) {
				return (List<Capability>) securityUtil.doPrivileged(pd, 0, this, requirement);
			} else {
				return findProviders0(requirement);
			}
		} catch (Exception ignore) {
			return Collections.EMPTY_LIST;
		}
	}

	List<Capability> findProviders0(Requirement requirement) {
		List<Requirement> reqs = new ArrayList<Requirement>(1);
		reqs.add(requirement);

		// Framework matches start the list, so they come before repository and defined
		// capabilities.
		List<Capability> providedCaps = findFWProviders(requirement);
		// find Repository services
		ServiceReference<?>[] refs = null;
		try {
			refs = this.context
					.getServiceReferences(Repository.class.getName(), this.repoFilter);
		} catch (InvalidSyntaxException ise) {
			// On a bad filter the error is logged, with Log created on first need, and no
			// repository is consulted.
			if (this.log == null) {
				this.log = new Log(this.context);
			}
			this.log.error(INVALID_FILTER.concat(this.repoFilter), ise);
		}
		if (refs != null) {
			for (ServiceReference<?> ref : refs) {
				Repository repo = ref != null ?
						(Repository) this.context.getService(ref) : null;
				if (repo != null) {
					try {
						Map<Requirement,Collection<Capability>> provided =
								repo.findProviders(reqs);
						// Only the repository's answer for this exact requirement key is used, and
						// each capability must still pass the namespace check and
						// ManifestClause.match.
						Collection<Capability> caps = provided.get(requirement);
						if (caps != null) {
							final String namespace = requirement.getNamespace();
							for (Capability c : caps) {
								// check the namespace and syntax
								if ((namespace == null || namespace.equals(c.getNamespace())) &&
										ManifestClause.match(requirement, c)) {
									providedCaps.add(c);
								}
							}
						}
					} finally {
						// Released even if the repository or the matching throws.
						this.context.ungetService(ref);
					}
				}
			}
		}
		if (definedCaps != null) {
			for (Capability c : definedCaps) {
				// check the namespace
				String namespace = requirement.getNamespace();
				if (namespace == null || namespace.equals(c.getNamespace())) {
					providedCaps.add(c);
				}
			}
		}
		// Example: after removeProvider(r, bundleA), findProviders(r) returns no capability whose
		// resource equals bundleA.
		List<Resource> toRemove = this.removedProviders.get(requirement);
		if (toRemove != null) {
			for (Iterator<Capability> i = providedCaps.iterator(); i.hasNext();) {
				Capability cap = i.next();
				if (toRemove.indexOf(cap.getResource()) != -1) {
					// the provider was removed for this requirement
					i.remove();
				}
			}
		}
		return providedCaps;
	}

	/**
	 * Nothing in this class clears recorded exclusions, and the same provider may be recorded
	 * twice.
	 */
	public void removeProvider(Requirement requirement, Resource provider) {
		List<Resource> list = this.removedProviders.get(requirement);
		if (list == null) {
			list = new ArrayList<Resource>(1);
			list.add(provider);
			this.removedProviders.put(requirement, list);
		} else {
			list.add(provider);
		}
	}

	/**
	 * Appending places the hosted capability last, so with three candidates it returns index 3.
	 */
	public int insertHostedCapability(List<Capability> capabilities,
			HostedCapability hostedCapability) {
		capabilities.add(hostedCapability);
		return capabilities.size() - 1;
	}

	/**
	 * Without directives a requirement is effective; with them, a java.* package import is not,
	 * and others are effective only when the effective directive is absent or resolve.
	 */
	public boolean isEffective(Requirement requirement) {
		if (requirement.getDirectives() == null) {
			// no directives so resolve mandatory
			return true;
		}

		// Example: filter (&(osgi.wiring.package=java.util)(version>=1.0)) yields java.util, so
		// this returns false.
		String reqName = getRequirementName(requirement);
		if (reqName.startsWith(JAVA_PREF)) {
			// java packages can not be wired
			return false;
		}

		String ef = requirement.getDirectives().get("effective");
		return ef == null || "resolve".equals(ef);
	}

	/**
	 * A new map per call: BundleRevision resources report their own wiring, and others get an
	 * EmptyWiring.
	 */
	public Map<Resource, Wiring> getWirings() {
		Map<Resource, Wiring> wirings = new HashMap<Resource, Wiring>(2);
		for (Resource res : this.mandatory) {
			if (res instanceof BundleRevision) {
				wirings.put(res, ((BundleRevision)res).getWiring());
			} else {
				wirings.put(res, new EmptyWiring(res));
			}
		}

		for (Resource res : this.optional) {
			if (res instanceof BundleRevision) {
				wirings.put(res, ((BundleRevision)res).getWiring());
			} else {
				wirings.put(res, new EmptyWiring(res));
			}
		}
		return wirings;
	}

	public Collection<Resource> getMandatoryResources() {
		return this.mandatory;
	}

	public Collection<Resource> getOptionalResources() {
		return this.optional;
	}

	/**
	 * Takes the value between the first = after the osgi.wiring.package key and the next ); any
	 * missing piece gives an empty string, which never starts with java..
	 */
	private String getRequirementName(Requirement req) {
		String filter = req.getDirectives().get("filter");
		if (filter == null) {
			return "";
		}

		// (name)
		// (&(name)(something)
		// (&(&(name)(something))(other))
		final String nd = "osgi.wiring.package";
		int pos = filter.indexOf(nd);
		if (pos == -1) {
			return "";
		}

		int posEq = filter.indexOf('=', pos);
		if (posEq == -1) {
			return "";
		}

		int end = filter.indexOf(')', posEq);
		if (end == -1) {
			return "";
		}

		return filter.substring(posEq + 1, end).trim();
	}
}
