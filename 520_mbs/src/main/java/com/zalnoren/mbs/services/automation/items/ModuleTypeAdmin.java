package com.zalnoren.mbs.services.automation.items;

import java.util.Collection;

/**
 * Administration of the automation module types (a functional item over the module type registry); the locale
 * is given as its text form.
 */
public interface ModuleTypeAdmin {

	Collection<ModuleTypeInfo> getTriggers(String locale);

	Collection<ModuleTypeInfo> getConditions(String locale);

	Collection<ModuleTypeInfo> getActions(String locale);

	/** The module type of this UID, or null if there is none. */
	ModuleTypeInfo get(String typeUID, String locale);

	Collection<ModuleTypeInfo> getAll(String locale);

	Collection<ModuleTypeInfo> getByTags(String locale, String... tags);

	void add(ModuleTypeInfo moduleType);

	void update(ModuleTypeInfo moduleType);

	void remove(String moduleTypeUID);
}
