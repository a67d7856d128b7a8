/*
 * Persists automation module types through the storage service under a fixed storage name and
 * serves them as a module type provider. add and update reject null and pass each element through
 * prepareModuleType, so every element stored through them carries the "editable" tag. An element
 * lacking the tag is replaced by a copy of the same kind with the tag added. Lookups ignore the
 * locale and return the stored objects as they are. Storage handling lives in the inherited base
 * class, which this component feeds through its static mandatory StorageService reference.
 */
package com.zalnoren.mbs.impl.services.automation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.smarthome.automation.type.ActionType;
import org.eclipse.smarthome.automation.type.CompositeActionType;
import org.eclipse.smarthome.automation.type.CompositeConditionType;
import org.eclipse.smarthome.automation.type.CompositeTriggerType;
import org.eclipse.smarthome.automation.type.ConditionType;
import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.ModuleTypeProvider;
import org.eclipse.smarthome.automation.type.TriggerType;
import org.eclipse.smarthome.core.common.registry.DefaultAbstractManagedProvider;
import org.eclipse.smarthome.core.common.registry.ManagedProvider;
import org.eclipse.smarthome.core.common.registry.Provider;
import org.eclipse.smarthome.core.storage.StorageService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(immediate = true, property = { "provider.type=managed" }, service = { Provider.class, ManagedProvider.class,
    ModuleTypeProvider.class }, name = "ManagedModuleTypeProvider")
public class ManagedModuleTypeProvider extends DefaultAbstractManagedProvider<ModuleType, String>
    implements ManagedProvider<ModuleType, String>, ModuleTypeProvider {

  /**
   * {@inheritDoc}
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
  protected void setStorageService(StorageService storageService) {
    // Overridden only to attach the reference annotation; the inherited setter does the work.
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
  public void add(ModuleType element) {
    // Checked here because prepareModuleType reads the tags before the base class ever sees the
    // element.
    if (element == null) {
      throw new IllegalArgumentException("Cannot add null element");
    }

    // The result may be a new object, so it is the reassigned element that is stored, not the
    // caller's.
    element = prepareModuleType(element);
    super.add(element);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ModuleType update(ModuleType element) {
    if (element == null) {
      throw new IllegalArgumentException("Cannot update null element");
    }

    element = prepareModuleType(element);
    return super.update(element);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getStorageName() {
    // Entries persist under this name; a different name would open a different storage and leave
    // earlier entries unread.
    return "automation_module_types";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String keyToString(String key) {
    // Keys are already UID strings, so they serve as storage keys unchanged.
    return key;
  }

  /**
   * {@inheritDoc}
   */
  public ModuleType getModuleType(String UID, Locale locale) {
    // The locale is not used; the stored object is returned without translation.
    return super.get(UID);
  }

  /**
   * {@inheritDoc}
   */
  public Collection<ModuleType> getModuleTypes(Locale locale) {
    return super.getAll();
  }

  /**
   * Ensure the element is editable
   *
   * @param element
   * @return an element that is editable
   */
  private static ModuleType prepareModuleType(ModuleType element) {
    String editableTag = "editable";

    // prepare
    if (element.getTags().contains(editableTag)) {
      // An element that is already tagged is returned as the same instance, and nothing is copied.
      return element;
    }

    // Builds a new set instead of adding to the element's own, so the caller's object keeps its
    // tags; for example, {"light"} becomes {"light", "editable"}.
    Set<String> elementTags = new HashSet<String>();
    elementTags.addAll(element.getTags());
    elementTags.add(editableTag);

    ModuleType prepared;
    // Composite types are tested before their plain counterparts. Where a composite class extends
    // the plain one, the reverse order would take the plain branch and drop the children from the
    // copy.
    if (element instanceof CompositeActionType) {
      prepared = new CompositeActionType(element.getUID(), element.getConfigurationDescriptions(), element.getLabel(),
          element.getDescription(), elementTags, element.getVisibility(), ((CompositeActionType) element).getInputs(),
          ((CompositeActionType) element).getOutputs(), ((CompositeActionType) element).getChildren());
    } else if (element instanceof ActionType) {
      prepared = new ActionType(element.getUID(), element.getConfigurationDescriptions(), element.getLabel(),
          element.getDescription(), elementTags, element.getVisibility(), ((ActionType) element).getInputs(),
          ((ActionType) element).getOutputs());
    } else if (element instanceof CompositeConditionType) {
      prepared = new CompositeConditionType(element.getUID(), element.getConfigurationDescriptions(), element.getLabel(),
          element.getDescription(), elementTags, element.getVisibility(), ((CompositeConditionType) element).getInputs(),
          ((CompositeConditionType) element).getChildren());
    } else if (element instanceof ConditionType) {
      prepared = new ConditionType(element.getUID(), element.getConfigurationDescriptions(), element.getLabel(),
          element.getDescription(), elementTags, element.getVisibility(), ((ConditionType) element).getInputs());
    } else if (element instanceof CompositeTriggerType) {
      prepared = new CompositeTriggerType(element.getUID(), element.getConfigurationDescriptions(), element.getLabel(),
          element.getDescription(), elementTags, element.getVisibility(), ((CompositeTriggerType) element).getOutputs(),
          ((CompositeTriggerType) element).getChildren());
    } else if (element instanceof TriggerType) {
      prepared = new TriggerType(element.getUID(), element.getConfigurationDescriptions(), element.getLabel(),
          element.getDescription(), elementTags, element.getVisibility(), ((TriggerType) element).getOutputs());
    } else {
      // Any other ModuleType subclass cannot be rebuilt here, so add or update fails for it.
      throw new IllegalArgumentException(String.format("Unknown type of module type: %s", element.getClass().getName()));
    }

    element = prepared;
    return element;
  }
}
