package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.mbs.services.metatype.MetaDataManager;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Binds the configurations that a fragment bundle's metatype describes to the fragment's host:
 * a fragment has no life of its own, so its configurations belong to the bundle it is attached to.
 */
class FragmentConfigsUtil {

	FragmentConfigsUtil(BundleContext bc, LoaderStorage storage) {
	}

	/**
	 * Called when the loader has both services. The host is looked up from the framework's wiring
	 * on each call, so there is nothing to set up.
	 */
	void activate(MetaDataManager mdManager, ConfigurationAdmin configAdmin) {
	}

	/** Called when the loader loses one of its services. */
	void deactivate() {
	}

	/**
	 * The location of the host bundle the given fragment is attached to, or null when the bundle
	 * is not a fragment or is not attached.
	 */
	String checkForHostBundleLocation(Bundle bundle) {
		// adapt gives null for a bundle with no current revision; like a bundle that is not a
		// fragment, it has no host.
		BundleRevision revision = bundle.adapt(BundleRevision.class);
		// getTypes is a bit mask, so only the fragment bit is tested rather than the whole value.
		if (revision == null || (revision.getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {
			return null;
		}
		// The wiring is null while the fragment is unresolved, that is, not attached to any host.
		BundleWiring wiring = revision.getWiring();
		List<BundleWire> hosts = wiring == null ? null : wiring.getRequiredWires(BundleRevision.HOST_NAMESPACE);
		// A fragment can attach to several hosts; only the first host wire's bundle location is
		// returned.
		return hosts == null || hosts.isEmpty() ? null : hosts.get(0).getProvider().getBundle().getLocation();
	}
}
