package com.zalnoren.mbs.services.automation.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Operation;

import java.util.Collection;

/**
 * Administration of the automation module types (a functional item over the module type registry); the locale
 * is given as its text form.
 */
@Item
public interface ModuleTypeAdmin extends FunctionalItem {

	/**
	 * Each listing takes the locale in its text form, as the item comment says, rather than as a
	 * Locale object.
	 */
	@Operation
	Collection<ModuleTypeInfo> getTriggers(String locale);

	@Operation
	Collection<ModuleTypeInfo> getConditions(String locale);

	@Operation
	Collection<ModuleTypeInfo> getActions(String locale);

	/** The module type of this UID, or null if there is none. */
	@Operation
	ModuleTypeInfo get(String typeUID, String locale);

	@Operation
	Collection<ModuleTypeInfo> getAll(String locale);

	/**
	 * Module types carrying the given tags, in the given locale.
	 */
	@Operation
	Collection<ModuleTypeInfo> getByTags(String locale, String... tags);

	@Operation
	void add(ModuleTypeInfo moduleType);

	/**
	 * Takes a whole ModuleTypeInfo, matched by the UID of the wrapped module type.
	 */
	@Operation
	void update(ModuleTypeInfo moduleType);

	@Operation
	void remove(String moduleTypeUID);
}
