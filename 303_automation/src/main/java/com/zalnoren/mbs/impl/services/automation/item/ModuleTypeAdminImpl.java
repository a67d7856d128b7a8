/*
 * Exposes the automation module type registry as a functional item. Read calls look up triggers,
 * conditions, actions or module types in a locale and wrap each one in a ModuleTypeInfo, while
 * add, update and remove unwrap a ModuleTypeInfo and forward it to the registry. Every public
 * query and change first calls checkFIPermission with the operation name and "EXEC". Binding the
 * registry also subscribes this object to its changes, so each added, removed or updated type is
 * turned into a property map and passed to operationExecuted. activate registers the item with the
 * bound FunctionalItemAdminSpi, and deactivate undoes that registration.
 */
package com.zalnoren.mbs.impl.services.automation.item;

import com.zalnoren.mbs.impl.services.automation.AbstractAdmin;
import com.zalnoren.mbs.impl.services.automation.LocateUtil;
import com.zalnoren.mbs.services.automation.items.AutomationConstants;
import com.zalnoren.mbs.services.automation.items.ModuleTypeAdmin;
import com.zalnoren.mbs.services.automation.items.ModuleTypeInfo;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.smarthome.automation.type.ActionType;
import org.eclipse.smarthome.automation.type.ConditionType;
import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.ModuleTypeRegistry;
import org.eclipse.smarthome.automation.type.TriggerType;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Default implementation of {@link ModuleTypeAdmin} Functional Item.
 */
@Component(immediate = true, service = {}, name = "ModuleTypeAdmin")
public class ModuleTypeAdminImpl extends AbstractAdmin implements
		ModuleTypeAdmin, RegistryChangeListener<ModuleType> {

	// Display name used by loadData only when the inherited loading leaves name null.
	public static final String NAME = "Automation Module Type Admin";

	// Interface names passed to the superclass constructor together with the item identifier;
	// ModuleTypeAdmin and FunctionalItem are the two listed.
	private static final List<String> interfaces = Arrays.asList(
			ModuleTypeAdmin.class.getName(), FunctionalItem.class.getName());

	private FunctionalItemAdminSpi functionalItemAdminSpi;

	/**
	 * Service, which manages with the module types.
	 */
	private ModuleTypeRegistry moduleTypeRegistry;

	/**
	 * Constructor.
	 */
	public ModuleTypeAdminImpl() {
		super("automation:moduletype:admin", interfaces);
	}

	@Activate
	protected void activate(BundleContext bc) {
		// Relies on functionalItemAdminSpi already being bound; with a mandatory static reference
		// the component runtime activates the component only after binding.
		this.register(bc, this.functionalItemAdminSpi);
	}

	@Deactivate
	protected void deactivate() {
		this.unregister();
	}

	// Besides storing the registry, this subscribes the object as a change listener, which is what
	// drives added, removed and updated; unsetModuleTypeRegistry clears the field and unsubscribes
	// from the same registry instance.
	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
		this.moduleTypeRegistry = moduleTypeRegistry;
		moduleTypeRegistry.addRegistryChangeListener(this);
	}

	protected void unsetModuleTypeRegistry(ModuleTypeRegistry moduleTypeRegistry) {
		this.moduleTypeRegistry = null;
		moduleTypeRegistry.removeRegistryChangeListener(this);
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY, policy = ReferencePolicy.STATIC)
	protected void setFunctionalItemAdminSpi(FunctionalItemAdminSpi functionalItemAdminSpi) {
		this.functionalItemAdminSpi = functionalItemAdminSpi;
	}

	protected void unsetFunctionalItemAdminSpi(FunctionalItemAdminSpi functionalItemAdminSpi) {
		this.functionalItemAdminSpi = null;
	}

	public Collection<ModuleTypeInfo> getTriggers(String locale) {
		this.checkFIPermission("get", "EXEC");
		// Each category query passes an explicit empty tag array, the same fallback getByTags
		// uses, and converts the typed result with its matching converter.
		return convertTriggerTypesToModuleTypeInfos(this.moduleTypeRegistry.getTriggers(LocateUtil.buildLocale(locale), new String[0]));
	}

	public Collection<ModuleTypeInfo> getConditions(String locale) {
		this.checkFIPermission("get", "EXEC");
		return convertConditionTypesToModuleTypeInfos(this.moduleTypeRegistry.getConditions(LocateUtil.buildLocale(locale), new String[0]));
	}

	public Collection<ModuleTypeInfo> getActions(String locale) {
		this.checkFIPermission("get", "EXEC");
		return convertActionTypesToModuleTypeInfos(this.moduleTypeRegistry.getActions(LocateUtil.buildLocale(locale), new String[0]));
	}

	// Returns null rather than throwing when the registry has no type for typeUID in the given
	// locale.
	public ModuleTypeInfo get(String typeUID, String locale) {
		this.checkFIPermission("get", "EXEC");
		ModuleType moduleType = this.moduleTypeRegistry.get(typeUID, LocateUtil.buildLocale(locale));
		if (moduleType == null) {
			return null;
		}
		return new ModuleTypeInfo(moduleType);
	}

	public Collection<ModuleTypeInfo> getAll(String locale) {
		// The cast makes the varargs array itself null, so getByTags takes its no-tags branch;
		// passing (String) null instead would give an array holding one null tag, which would go
		// to the registry as a tag.
		return this.getByTags(locale, (String[]) null);
	}

	public Collection<ModuleTypeInfo> getByTags(String locale, String... tags) {
		this.checkFIPermission("get", "EXEC");
		// A null locale string falls back to the JVM default locale instead of going through
		// LocateUtil.
		Locale l = locale == null ? Locale.getDefault() : LocateUtil.buildLocale(locale);
		if (tags != null) {
			return convertModuleTypesToModuleTypeInfos(this.moduleTypeRegistry.getByTags(l, tags));
		}
		// Null tags are replaced by an empty array before the registry call, so callers may omit
		// tags entirely.
		return convertModuleTypesToModuleTypeInfos(this.moduleTypeRegistry.getByTags(l, new String[0]));
	}

	/**
	 * Converts Collection of ModuleTypes to Collection of ModuleTypeInfos.
	 * 
	 * @param moduleTypes
	 *            - Collection of ModuleTypes
	 * @return Collection with ModuleTypeInfos
	 */
	public Collection<ModuleTypeInfo> convertModuleTypesToModuleTypeInfos(Collection<ModuleType> moduleTypes) {
		// Builds a new list in the input's iteration order; an empty collection yields an empty
		// list, and a null collection fails in the loop.
		List<ModuleTypeInfo> result = new ArrayList<ModuleTypeInfo>();
		for (ModuleType moduleType : moduleTypes) {
			result.add(new ModuleTypeInfo(moduleType));
		}
		return result;
	}

	/**
	 * Converts Collection of ActionTypes to Collection of ModuleTypeInfos.
	 * 
	 * @param moduleTypes
	 *            - Collection of ActionTypes
	 * @return Collection with ModuleTypeInfos
	 */
	public Collection<ModuleTypeInfo> convertActionTypesToModuleTypeInfos(Collection<ActionType> moduleTypes) {
		// Separate converters per subtype are needed because a Collection<ActionType> is not a
		// Collection<ModuleType> under Java generics, so the general converter cannot accept it.
		List<ModuleTypeInfo> result = new ArrayList<ModuleTypeInfo>();
		for (ModuleType moduleType : moduleTypes) {
			result.add(new ModuleTypeInfo(moduleType));
		}
		return result;
	}

	/**
	 * Converts Collection of ConditionTypes to Collection of ModuleTypeInfos.
	 * 
	 * @param moduleTypes
	 *            - Collection of ConditionTypes
	 * @return Collection with ModuleTypeInfos
	 */
	public Collection<ModuleTypeInfo> convertConditionTypesToModuleTypeInfos(Collection<ConditionType> moduleTypes) {
		List<ModuleTypeInfo> result = new ArrayList<ModuleTypeInfo>();
		for (ModuleType moduleType : moduleTypes) {
			result.add(new ModuleTypeInfo(moduleType));
		}
		return result;
	}

	/**
	 * Converts Collection of TriggerTypes to Collection of ModuleTypeInfos.
	 * 
	 * @param moduleTypes
	 *            - Collection of TriggerTypes
	 * @return Collection with ModuleTypeInfos
	 */
	private static Collection<ModuleTypeInfo> convertTriggerTypesToModuleTypeInfos(Collection<TriggerType> moduleTypes) {
		List<ModuleTypeInfo> result = new ArrayList<ModuleTypeInfo>();
		for (ModuleType moduleType : moduleTypes) {
			result.add(new ModuleTypeInfo(moduleType));
		}
		return result;
	}

	// Keeps whatever name the superclass loaded and falls back to NAME only when none was set.
	@Override
	protected void loadData() {
		super.loadData();
		if (this.name == null) {
			this.name = NAME;
		}
	}

	/*
	 * Implementation of the RegistryChangeListener
	 */

	@Override
	public void added(ModuleType element) {
		// Called by the registry once this object is subscribed; the property map of the new
		// element is reported under the operation name add.
		this.operationExecuted("add", null, getModuleTypeProperties(element));
	}

	@Override
	public void removed(ModuleType element) {
		this.operationExecuted("remove", null, getModuleTypeProperties(element));
	}

	@Override
	public void updated(ModuleType oldElement, ModuleType element) {
		// Only the new element's properties are reported; oldElement is not used.
		this.operationExecuted("update", null, getModuleTypeProperties(element));
	}

	private static Map<String, Object> getModuleTypeProperties(ModuleType element) {
		Map<String, Object> properties = new HashMap<String, Object>();
		// The uid entry is always present; label, tags and description are added only when
		// non-null, so consumers must treat them as optional.
		properties.put("moduletype.uid", element.getUID());

		Object value = element.getLabel();
		if (value != null) {
			properties.put("moduletype.label", value);
		}
		value = element.getTags();
		if (value != null) {
			properties.put("moduletype.tags", value);
		}
		value = element.getDescription();
		if (value != null) {
			properties.put("moduletype.description", value);
		}

		// At most one category is set; a module type that is not a trigger, condition or action
		// gets no category entry.
		if (element instanceof TriggerType) {
			properties.put("moduletype.category", AutomationConstants.Category.TRIGGER);
		} else if (element instanceof ConditionType) {
			properties.put("moduletype.category", AutomationConstants.Category.CONDITION);
		} else if (element instanceof ActionType) {
			properties.put("moduletype.category", AutomationConstants.Category.ACTION);
		}
		return properties;
	}

	/*
	 * Implementation of automation module type admin
	 */

	public void add(ModuleTypeInfo moduleType) {
		this.checkFIPermission("add", "EXEC");
		// Both the wrapper and its wrapped ModuleType are required, so an empty ModuleTypeInfo is
		// rejected before reaching the registry.
		if (moduleType == null) {
			throw new IllegalArgumentException("The adding module type must not be null.");
		}
		if (moduleType.getModuleType() == null) {
			throw new IllegalArgumentException("The adding module type must not be null.");
		}
		this.moduleTypeRegistry.add(moduleType.getModuleType());
	}

	public void update(ModuleTypeInfo moduleType) {
		this.checkFIPermission("update", "EXEC");
		if (moduleType == null) {
			throw new IllegalArgumentException("The updating module type must not be null.");
		}
		if (moduleType.getModuleType() == null) {
			throw new IllegalArgumentException("The updating module type must not be null.");
		}
		// The registry reports an unknown uid by returning null, which is turned into an
		// IllegalArgumentException here.
		if (this.moduleTypeRegistry.update(moduleType.getModuleType()) == null) {
			throw new IllegalArgumentException("A module type with the same uid does not exist.");
		}
	}

	public void remove(String moduleTypeUID) {
		this.checkFIPermission("remove", "EXEC");
		if (moduleTypeUID == null) {
			throw new IllegalArgumentException("The UID for module type must not be null.");
		}
		// Same convention as update: a null return from the registry means no type had this uid.
		if (this.moduleTypeRegistry.remove(moduleTypeUID) == null) {
			throw new IllegalArgumentException("The UID does not correspond to any existing module type.");
		}
	}

}
