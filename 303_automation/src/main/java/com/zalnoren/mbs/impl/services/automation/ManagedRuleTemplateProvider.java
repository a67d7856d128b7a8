/*
 * Persists rule templates through the storage service under a fixed storage name and serves them
 * as a rule template provider. add and update reject null and pass the element through
 * prepareTemplate. That method returns the element unchanged if it already has the "editable" tag,
 * and otherwise returns a copy with the tag added. Lookups ignore the locale and return the stored
 * templates as they are.
 */
package com.zalnoren.mbs.impl.services.automation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.smarthome.automation.template.RuleTemplate;
import org.eclipse.smarthome.automation.template.RuleTemplateProvider;
import org.eclipse.smarthome.automation.type.ModuleTypeRegistry;
import org.eclipse.smarthome.core.common.registry.DefaultAbstractManagedProvider;
import org.eclipse.smarthome.core.common.registry.ManagedProvider;
import org.eclipse.smarthome.core.common.registry.Provider;
import org.eclipse.smarthome.core.storage.StorageService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(immediate = true, property = { "provider.type=managed" }, service = { Provider.class, ManagedProvider.class,
    RuleTemplateProvider.class }, name = "ManagedRuleTemplateProvider")
public class ManagedRuleTemplateProvider extends DefaultAbstractManagedProvider<RuleTemplate, String>
    implements RuleTemplateProvider, ManagedProvider<RuleTemplate, String> {

  /**
   * {@inheritDoc}
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  protected void setStorageService(StorageService storageService) {
    // Overridden only to attach the reference annotation; storage handling stays in the base
    // class.
    super.setStorageService(storageService);
  }

  /**
   * {@inheritDoc}
   */
  protected void unsetStorageService(StorageService storageService) {
    super.unsetStorageService(storageService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void add(RuleTemplate element) {
    // Rejected here because prepareTemplate reads the tags first.
    if (element == null) {
      throw new IllegalArgumentException("Cannot add null element");
    }

    // Stores the possibly new tagged copy, not the caller's object.
    element = prepareTemplate(element);
    super.add(element);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RuleTemplate update(RuleTemplate element) {
    if (element == null) {
      throw new IllegalArgumentException("Cannot update null element");
    }

    element = prepareTemplate(element);
    return super.update(element);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getStorageName() {
    // Templates persist under this storage name; another name would not see earlier entries.
    return "automation_templates";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String keyToString(String key) {
    // UIDs serve as storage keys unchanged.
    return key;
  }

  /**
   * {@inheritDoc}
   */
  public RuleTemplate getTemplate(String UID, Locale locale) {
    // The locale is ignored, and the stored template is returned as is.
    return super.get(UID);
  }

  /**
   * {@inheritDoc}
   */
  public Collection<RuleTemplate> getTemplates(Locale locale) {
    return super.getAll();
  }

  /**
   * Declares a mandatory dependency on the module type registry; the reference itself is not kept.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  protected void setModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
  }

  /**
   * Counterpart of {@link #setModuleTypeRegistry(ModuleTypeRegistry)}; nothing to release.
   */
  protected void unsetModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
  }

  /**
   * Ensure the element is editable
   *
   * @param element
   * @return an element that is editable
   */
  private static RuleTemplate prepareTemplate(RuleTemplate element) {
    String editableTag = "editable";

    // prepare
    if (element.getTags().contains(editableTag)) {
      // An already tagged template is returned as the same instance, with no copy made.
      return element;
    }

    // Uses a new set so the caller's template keeps its own tags; for example, {"alarm"} becomes
    // {"alarm", "editable"}.
    Set<String> elementTags = new HashSet<String>();
    elementTags.addAll(element.getTags());
    elementTags.add(editableTag);

    // Passes UID, label, description, triggers, conditions, actions, configuration descriptions
    // and visibility unchanged, so the result differs from the original only in its tags.
    RuleTemplate prepared = new RuleTemplate(element.getUID(), element.getLabel(), element.getDescription(), elementTags,
        element.getTriggers(), element.getConditions(), element.getActions(), element.getConfigurationDescriptions(),
        element.getVisibility());
    element = prepared;
    return element;
  }
}
