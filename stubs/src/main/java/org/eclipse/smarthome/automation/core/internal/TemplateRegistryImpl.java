// Stand-in for the Eclipse SmartHome rule engine's template registry (org.eclipse.smarthome, not served by any
// registry): gathers the rule templates of the registered rule template providers, keeps the ones added through it
// in the managed provider and tells its listeners of those changes.
package org.eclipse.smarthome.automation.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.automation.template.RuleTemplate;
import org.eclipse.smarthome.automation.template.RuleTemplateProvider;
import org.eclipse.smarthome.automation.template.TemplateRegistry;
import org.eclipse.smarthome.core.common.registry.ManagedProvider;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * The rule template registry: the templates of all providers by UID; adds, updates and removes go to the managed
 * provider.
 */
@Component(immediate = true, service = TemplateRegistry.class)
public class TemplateRegistryImpl implements TemplateRegistry<RuleTemplate> {

	private final List<RuleTemplateProvider> providers = new CopyOnWriteArrayList<RuleTemplateProvider>();
	private final List<RegistryChangeListener<RuleTemplate>> listeners = new CopyOnWriteArrayList<RegistryChangeListener<RuleTemplate>>();

	/**
	 * Unlike the real registry, the listeners are not told of the templates a provider brings or
	 * takes away when it joins or leaves, nor of changes a provider makes itself; they hear only
	 * of adds, updates and removes made through this registry.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeProvider")
	protected void addProvider(RuleTemplateProvider provider) {
		providers.add(provider);
	}

	protected void removeProvider(RuleTemplateProvider provider) {
		providers.remove(provider);
	}

	@SuppressWarnings("unchecked")
	private ManagedProvider<RuleTemplate, String> managed() {
		for (RuleTemplateProvider provider : providers) {
			if (provider instanceof ManagedProvider) {
				return (ManagedProvider<RuleTemplate, String>) provider;
			}
		}
		throw new IllegalStateException("No managed rule template provider");
	}

	@Override
	public void addRegistryChangeListener(RegistryChangeListener<RuleTemplate> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeRegistryChangeListener(RegistryChangeListener<RuleTemplate> listener) {
		listeners.remove(listener);
	}

	@Override
	public Collection<RuleTemplate> getAll() {
		return getAll(null);
	}

	@Override
	public Collection<RuleTemplate> getAll(Locale locale) {
		return getByTags(locale);
	}

	@Override
	public Collection<RuleTemplate> getByTags(Locale locale, String... tags) {
		List<RuleTemplate> result = new ArrayList<RuleTemplate>();
		for (RuleTemplateProvider provider : providers) {
			for (RuleTemplate template : provider.getTemplates(locale)) {
				if (template.getTags().containsAll(Arrays.asList(tags))) {
					result.add(template);
				}
			}
		}
		return result;
	}

	@Override
	public RuleTemplate get(String key) {
		return get(key, null);
	}

	@Override
	public RuleTemplate get(String uid, Locale locale) {
		for (RuleTemplateProvider provider : providers) {
			RuleTemplate template = provider.getTemplate(uid, locale);
			if (template != null) {
				return template;
			}
		}
		return null;
	}

	@Override
	public RuleTemplate add(RuleTemplate element) {
		if (get(element.getUID()) != null) {
			throw new IllegalArgumentException("There is already a template with UID " + element.getUID());
		}
		ManagedProvider<RuleTemplate, String> managed = managed();
		managed.add(element);
		RuleTemplate added = managed.get(element.getUID());
		for (RegistryChangeListener<RuleTemplate> listener : listeners) {
			listener.added(added);
		}
		return added;
	}

	@Override
	public RuleTemplate update(RuleTemplate element) {
		ManagedProvider<RuleTemplate, String> managed = managed();
		RuleTemplate old = managed.update(element);
		if (old != null) {
			RuleTemplate updated = managed.get(element.getUID());
			for (RegistryChangeListener<RuleTemplate> listener : listeners) {
				listener.updated(old, updated);
			}
		}
		return old;
	}

	@Override
	public RuleTemplate remove(String key) {
		RuleTemplate old = managed().remove(key);
		if (old != null) {
			for (RegistryChangeListener<RuleTemplate> listener : listeners) {
				listener.removed(old);
			}
		}
		return old;
	}
}
