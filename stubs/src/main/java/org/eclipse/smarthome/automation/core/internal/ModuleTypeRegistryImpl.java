// Stand-in for the Eclipse SmartHome rule engine's module type registry (org.eclipse.smarthome, not served by any
// registry): gathers the module types of the registered module type providers, keeps the ones added through it in
// the managed provider and tells its listeners of those changes. At its start it loads the module types that bundles
// ship as JSON resources (ESH-INF/automation/moduletypes/*.json: lists "triggers", "conditions" and "actions").
package org.eclipse.smarthome.automation.core.internal;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.automation.type.ActionType;
import org.eclipse.smarthome.automation.type.ConditionType;
import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.ModuleTypeProvider;
import org.eclipse.smarthome.automation.type.ModuleTypeRegistry;
import org.eclipse.smarthome.automation.type.TriggerType;
import org.eclipse.smarthome.core.common.registry.ManagedProvider;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

/**
 * The module type registry: the module types of all providers by UID; adds, updates and removes go to the managed
 * provider.
 */
@Component(immediate = true, service = ModuleTypeRegistry.class)
public class ModuleTypeRegistryImpl implements ModuleTypeRegistry {

	private final List<ModuleTypeProvider> providers = new CopyOnWriteArrayList<ModuleTypeProvider>();
	private final List<RegistryChangeListener<ModuleType>> listeners = new CopyOnWriteArrayList<RegistryChangeListener<ModuleType>>();

	/** The module types the bundles ship, by UID. */
	private final Map<String, ModuleType> shipped = new ConcurrentHashMap<String, ModuleType>();

	/** The content of a module type resource. */
	private static class Resource {
		List<TriggerType> triggers = new ArrayList<TriggerType>();
		List<ConditionType> conditions = new ArrayList<ConditionType>();
		List<ActionType> actions = new ArrayList<ActionType>();
	}

	@Activate
	protected void activate(BundleContext context) {
		// Only the bundles present at activation are read; the real engine follows bundles as they
		// are installed, updated or removed and changes its module types with them.
		for (Bundle bundle : context.getBundles()) {
			Enumeration<URL> urls = bundle.findEntries("ESH-INF/automation/moduletypes", "*.json", false);
			while (urls != null && urls.hasMoreElements()) {
				URL url = urls.nextElement();
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					Resource read = new Gson().fromJson(reader, Resource.class);
					// built again through the constructors, which fill in what the file leaves out
					for (TriggerType t : read.triggers) {
						shipped.put(t.getUID(), new TriggerType(t.getUID(), t.getConfigurationDescriptions(), t.getLabel(),
								t.getDescription(), t.getTags(), t.getVisibility(), t.getOutputs()));
					}
					for (ConditionType c : read.conditions) {
						shipped.put(c.getUID(), new ConditionType(c.getUID(), c.getConfigurationDescriptions(), c.getLabel(),
								c.getDescription(), c.getTags(), c.getVisibility(), c.getInputs()));
					}
					for (ActionType a : read.actions) {
						shipped.put(a.getUID(), new ActionType(a.getUID(), a.getConfigurationDescriptions(), a.getLabel(),
								a.getDescription(), a.getTags(), a.getVisibility(), a.getInputs(), a.getOutputs()));
					}
				} catch (Exception e) {
					LoggerFactory.getLogger(ModuleTypeRegistryImpl.class).error("Cannot read module types of " + url, e);
				}
			}
		}
		// This provider ignores the locale and returns the types as read, whereas the real engine
		// localizes their labels and descriptions for the requested locale.
		providers.add(new ModuleTypeProvider() {
			@Override
			public Collection<ModuleType> getAll() {
				return shipped.values();
			}

			@Override
			public ModuleType getModuleType(String UID, Locale locale) {
				return shipped.get(UID);
			}

			@Override
			public Collection<ModuleType> getModuleTypes(Locale locale) {
				return shipped.values();
			}
		});
	}

	/**
	 * Unlike the real registry, this does not pass on to the listeners the types a provider brings
	 * or takes away when it joins or leaves, nor any changes a provider makes itself.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeProvider")
	protected void addProvider(ModuleTypeProvider provider) {
		providers.add(provider);
	}

	protected void removeProvider(ModuleTypeProvider provider) {
		providers.remove(provider);
	}

	@SuppressWarnings("unchecked")
	private ManagedProvider<ModuleType, String> managed() {
		for (ModuleTypeProvider provider : providers) {
			if (provider instanceof ManagedProvider) {
				return (ManagedProvider<ModuleType, String>) provider;
			}
		}
		throw new IllegalStateException("No managed module type provider");
	}

	@Override
	public void addRegistryChangeListener(RegistryChangeListener<ModuleType> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeRegistryChangeListener(RegistryChangeListener<ModuleType> listener) {
		listeners.remove(listener);
	}

	@Override
	public Collection<ModuleType> getAll() {
		return getByTags(null);
	}

	@Override
	public ModuleType add(ModuleType element) {
		if (get(element.getUID()) != null) {
			throw new IllegalArgumentException("There is already a module type with UID " + element.getUID());
		}
		ManagedProvider<ModuleType, String> managed = managed();
		managed.add(element);
		ModuleType added = managed.get(element.getUID());
		for (RegistryChangeListener<ModuleType> listener : listeners) {
			listener.added(added);
		}
		return added;
	}

	@Override
	public ModuleType update(ModuleType element) {
		ManagedProvider<ModuleType, String> managed = managed();
		ModuleType old = managed.update(element);
		if (old != null) {
			ModuleType updated = managed.get(element.getUID());
			for (RegistryChangeListener<ModuleType> listener : listeners) {
				listener.updated(old, updated);
			}
		}
		return old;
	}

	@Override
	public ModuleType remove(String key) {
		ModuleType old = managed().remove(key);
		if (old != null) {
			for (RegistryChangeListener<ModuleType> listener : listeners) {
				listener.removed(old);
			}
		}
		return old;
	}

	@Override
	public ModuleType get(String key) {
		return get(key, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends ModuleType> T get(String moduleTypeUID, Locale locale) {
		for (ModuleTypeProvider provider : providers) {
			ModuleType type = provider.getModuleType(moduleTypeUID, locale);
			if (type != null) {
				return (T) type;
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends ModuleType> Collection<T> getByTags(Locale locale, String... tags) {
		List<T> result = new ArrayList<T>();
		for (ModuleTypeProvider provider : providers) {
			for (ModuleType type : provider.getModuleTypes(locale)) {
				if (type.getTags().containsAll(Arrays.asList(tags))) {
					result.add((T) type);
				}
			}
		}
		return result;
	}

	@Override
	public Collection<TriggerType> getTriggers(Locale locale, String... tags) {
		return ofKind(TriggerType.class, locale, tags);
	}

	@Override
	public Collection<ConditionType> getConditions(Locale locale, String... tags) {
		return ofKind(ConditionType.class, locale, tags);
	}

	@Override
	public Collection<ActionType> getActions(Locale locale, String... tags) {
		return ofKind(ActionType.class, locale, tags);
	}

	private <T extends ModuleType> Collection<T> ofKind(Class<T> kind, Locale locale, String... tags) {
		List<T> result = new ArrayList<T>();
		for (ModuleType type : getByTags(locale, tags)) {
			if (kind.isInstance(type)) {
				result.add(kind.cast(type));
			}
		}
		return result;
	}
}
