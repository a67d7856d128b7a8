/*
 * Collects the ScriptEngineFactory implementations found by ServiceLoader in active bundles and
 * hands out engines wrapped for a requesting bundle. open stores the collaborators, creates the
 * ItemsMap and starts a BundleTracker on ACTIVE bundles. addingBundle puts each factory into a
 * shared copy-on-write set and posts an appeared event. removedBundle removes those factories and
 * posts a disappeared event. Lookups by name, extension or MIME type scan the set and pass the
 * first match to getEngine. getEngine picks the Nashorn wrapper, a Graal variant fed flags from
 * system properties, or the plain wrapper. open must run before any lookup.
 */
package com.zalnoren.mbs.impl.services.scripting.core;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.impl.services.scripting.core.bindings.ItemsMap;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngine;
import com.zalnoren.mbs.services.scripting.OSGiScriptEngineManager;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.BundleTracker;
import org.osgi.util.tracker.BundleTrackerCustomizer;

public class OSGiScriptEngineManagerImpl implements BundleTrackerCustomizer<List<ScriptEngineFactory>>, OSGiScriptEngineManager {

	private static final String NASHORN = "nashorn";

	private static final String GRAAL = "graal";
	private static final String GRAAL_GRAAL_PREFIX = "mbs.scripting.graal.flags.";

	private BundleTracker<List<ScriptEngineFactory>> bundleTracker;
	/**
	 * Copy-on-write lets lookups iterate while the tracker adds or removes factories. Iteration
	 * follows insertion order, and an equal factory is stored only once.
	 */
	private final Set<ScriptEngineFactory> factories = new CopyOnWriteArraySet<ScriptEngineFactory>();

	private EventAdmin eventAdmin;

	private ItemsMap items;

	private ScriptingConfig config;

	private FrameworkAccess frameworkAccess;

	private FunctionalItemHelper fimHelper;

	public void open(BundleContext bc, ScriptingConfig config, FrameworkAccess frameworkAccess,
			FunctionalItemHelper fimHelper, EventAdmin eventAdmin) {
		this.config = config;
		this.eventAdmin = eventAdmin;

		this.frameworkAccess = frameworkAccess;
		this.fimHelper = fimHelper;
		this.items = new ItemsMap(bc);

		// The mask only tracks bundles in the ACTIVE state. A bundle that leaves it goes through
		// removedBundle with the list addingBundle returned.
		bundleTracker = new BundleTracker<List<ScriptEngineFactory>>(bc, Bundle.ACTIVE, this);
		bundleTracker.open();
	}

	public void close() {
		if (bundleTracker != null) {
			bundleTracker.close();
			bundleTracker = null;
		}

		if (items != null) {
			items.close();
			items = null;
		}
	}

	/**
	 * Returns the first factory, in insertion order, whose names contain engineName, or null when
	 * none does. The extension and MIME type lookups below work the same way.
	 */
	public OSGiScriptEngine getEngineByName(String engineName, Bundle bundle) {
		Iterator<ScriptEngineFactory> iterator = factories.iterator();
		while (iterator.hasNext()) {
			ScriptEngineFactory factory = iterator.next();
			List<String> names = factory.getNames();
			if (names != null && names.contains(engineName)) {
				return getEngine(factory, bundle);
			}
		}
		return null;
	}

	public OSGiScriptEngine getEngineByExtension(String fileExtension, Bundle bundle) {
		Iterator<ScriptEngineFactory> iterator = factories.iterator();
		while (iterator.hasNext()) {
			ScriptEngineFactory factory = iterator.next();
			List<String> extension = factory.getExtensions();
			if (extension != null && extension.contains(fileExtension)) {
				return getEngine(factory, bundle);
			}
		}
		return null;
	}

	public OSGiScriptEngine getEngineByMimeType(String mimeType, Bundle bundle) {
		Iterator<ScriptEngineFactory> iterator = factories.iterator();
		while (iterator.hasNext()) {
			ScriptEngineFactory factory = iterator.next();
			List<String> mimeTypes = factory.getMimeTypes();
			if (mimeTypes != null && mimeTypes.contains(mimeType)) {
				return getEngine(factory, bundle);
			}
		}
		return null;
	}

	/**
	 * The engine is created with the bundle's loader as the thread context class loader, and the
	 * previous loader is restored in finally. The bundle's protection domain becomes the
	 * single-domain context that the wrapper uses as its owner context.
	 */
	public OSGiScriptEngine getEngine(final ScriptEngineFactory factory, final Bundle bundle) {
		return AccessController.doPrivileged(new PrivilegedAction<OSGiScriptEngine>() {
			public OSGiScriptEngine run() {
				ClassLoader bundleClassLoader = bundle.adapt(BundleWiring.class).getClassLoader();
				ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(bundleClassLoader);
				try {
					ScriptEngine engine = factory.getScriptEngine();
					ProtectionDomain pd = frameworkAccess.getProtectionDomain(bundle);
					AccessControlContext callerACC = new AccessControlContext(new ProtectionDomain[] { pd });

					// Nashorn is tested first, so a factory whose names match both short names
					// gets the Nashorn wrapper. For example, an engine name of "Nashorn"
					// lowercases to "nashorn" and matches.
					if (isEngine(factory, NASHORN)) {
						return new NashornScriptEngineWrapper(engine, bundle,
								config, callerACC, frameworkAccess, fimHelper, items);
					} else if (isEngine(factory, GRAAL)) {
						// Graal takes the flags only before another entry creates its context, so
						// they go into each fresh bindings ahead of "mbs".
						return new OSGiScriptEngineImpl(engine, bundle, config,
								callerACC, frameworkAccess, fimHelper, items) {
							@Override
							Bindings newBindings() {
								return setGraalProperties(super.newBindings());
							}
						};
					} else {
						return new OSGiScriptEngineImpl(engine, bundle, config,
								callerACC, frameworkAccess, fimHelper, items);
					}
				} finally {
					Thread.currentThread().setContextClassLoader(oldClassLoader);
				}
			}
		});
	}

	public List<ScriptEngineFactory> getEngineFactories() {
		// Returns a snapshot copy, so callers cannot change the tracked set.
		return new ArrayList<ScriptEngineFactory>(factories);
	}

	public List<ScriptEngineFactory> addingBundle(Bundle bundle, BundleEvent event) {
		// Fragments are skipped because they have no class loader of their own. Returning null
		// leaves them untracked, so removedBundle never sees them.
		if (isFragmentBundle(bundle)) {
			return null;
		}

		ClassLoader bundleClassLoader = bundle.adapt(BundleWiring.class).getClassLoader();
		// Only providers visible through this bundle's class loader are found.
		ServiceLoader<ScriptEngineFactory> loader = ServiceLoader.load(ScriptEngineFactory.class,
				bundleClassLoader);

		List<ScriptEngineFactory> bundleFactories = new ArrayList<ScriptEngineFactory>();
		Iterator<ScriptEngineFactory> iterator = loader.iterator();
		while (iterator.hasNext()) {
				ScriptEngineFactory factory = iterator.next();
				// The appeared event is posted for each provider found, even when an equal factory
				// was already in the set.
				factories.add(factory);
				sendEvent(factory, "com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_APPEARED");
				bundleFactories.add(factory);
		}

		// Returning null for a bundle without factories keeps it untracked, so removedBundle
		// always gets a non-empty list.
		return bundleFactories.size() > 0 ? bundleFactories : null;
	}

	public void modifiedBundle(Bundle bundle, BundleEvent event, List<ScriptEngineFactory> bundleFactories) {

	}

	/**
	 * Each event is posted with the bundle's loader as the context class loader, so the factory
	 * getters called to build the event properties run under that loader.
	 */
	public void removedBundle(Bundle bundle, BundleEvent event, List<ScriptEngineFactory> bundleFactories) {
		for (ScriptEngineFactory factory : bundleFactories) {
			factories.remove(factory);
			ClassLoader bundleClassLoader = bundle.adapt(BundleWiring.class).getClassLoader();
			ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(bundleClassLoader);
			try {
				sendEvent(factory, "com/zalnoren/mbs/services/scripting/ScriptingEvent/ENGINE_DISAPPEARED");
			} finally {
				Thread.currentThread().setContextClassLoader(oldClassLoader);
			}
		}
	}

	/**
	 * Checks the engine name first, then each alias, stopping at the first that contains the short
	 * name.
	 */
	private boolean isEngine(ScriptEngineFactory factory, String name) {
		if (containsShortName(factory.getEngineName(), name)) {
			return true;
		}

		List<String> names = factory.getNames();
		if (names == null) {
			return false;
		}

		Iterator<String> iterator = names.iterator();
		while (iterator.hasNext()) {
			if (containsShortName(iterator.next(), name)) {
				return true;
			}
		}

		return false;
	}

	public boolean containsShortName(String fullName, String shortName) {
		// Only fullName is lowercased, so shortName must already be lowercase. For example,
		// "Graal.js" becomes "graal.js" and contains "graal".
		return fullName != null && fullName.toLowerCase().contains(shortName);
	}

	private static boolean isFragmentBundle(Bundle bundle) {
		return (bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0;
	}

	/**
	 * postEvent delivers asynchronously, and eventAdmin must have been set by open.
	 */
	private void sendEvent(ScriptEngineFactory factory, String topic) {
		Map<String, Object> properties = getCommonProperties(factory);
		Event event = new Event(topic, properties);
		eventAdmin.postEvent(event);
	}

	/**
	 * For example, the system property "mbs.scripting.graal.flags.someFlag" with value "TRUE"
	 * becomes the entry "someFlag" mapped to Boolean.TRUE. Any value other than "true", ignoring
	 * case, gives FALSE. A property key that is not a String makes the cast throw
	 * ClassCastException.
	 */
	private Bindings setGraalProperties(Bindings bindings) {
		Properties properties = System.getProperties();
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String name = (String) entry.getKey();
			if (name.startsWith(GRAAL_GRAAL_PREFIX)) {
				String flagName = name.substring(GRAAL_GRAAL_PREFIX.length());
				boolean value = Boolean.valueOf((String) entry.getValue());
				bindings.put(flagName, Boolean.valueOf(value));
			}
		}
		return bindings;
	}

	/**
	 * The keys are fixed, and any value can be null when the factory returns null for it. The
	 * HashMap accepts null values.
	 */
	private Map<String, Object> getCommonProperties(ScriptEngineFactory factory) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("property.engine.name", factory.getEngineName());
		result.put("property.engine.version", factory.getEngineVersion());
		result.put("property.language.name", factory.getLanguageName());
		result.put("property.language.version", factory.getLanguageVersion());
		result.put("property.names", factory.getNames());
		result.put("property.extensions", factory.getExtensions());
		result.put("property.mime.types", factory.getMimeTypes());

		return result;
	}

}
