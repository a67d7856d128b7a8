/*
 * Gives the generic functional-item backup base class what it needs for sequences. The injected
 * SequenceAdmin acts as both the factory and the manager, the backup file name comes from the
 * Sequence class, and the data version is a fixed string. When an item is restored, the base
 * property conversion runs first. The "triggers", "conditions" and "actions" entries are then
 * replaced by the result of the inherited convert, called with a Gson type for a collection of the
 * matching descriptor class.
 */
package com.welvera.domovea.automation.sequence.services.backup.impl;

import com.google.gson.reflect.TypeToken;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.utils.beans.FunctionalItemBackup;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.welvera.domovea.utils.services.backup.impl.AbstractFunctionalItemBackupProvider;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.component.annotations.Reference;

/** 
 * Sequence backup provider.
 * 
 */
public class SequenceBackupProvider extends AbstractFunctionalItemBackupProvider<Sequence> {


	/**
	 * Both getFactory and getManager cast this one reference, so the injected admin must implement
	 * both ExtendedFunctionalItemFactory and ExtendedFunctionalItemManager or the cast throws
	 * ClassCastException.
	 */
	@Reference
	private SequenceAdmin admin;

	@Override
	public String getDataVersion() {
		return "0.0.1";
	}

	@Override
	protected ExtendedFunctionalItemFactory<Sequence> getFactory() {
		return (ExtendedFunctionalItemFactory<Sequence>) admin;
	}

	@Override
	protected ExtendedFunctionalItemManager<Sequence> getManager() {
		return (ExtendedFunctionalItemManager<Sequence>) admin;
	}

	@Override
	protected String getFilename() {
		return getFilename(Sequence.class);
	}

	@Override
	protected void convertProperties(FunctionalItemBackup item) {
		// The base conversion runs before the three descriptor entries are replaced, so it sees
		// the entries as they were read.
		super.convertProperties(item);

		if (item != null) {

			Map<String, Object> properties = item.getCreationProperties();

			// The three conversions run only when the item has creation properties, but the values
			// they convert are read from getProperties().
			if (properties != null) {

				// triggers
				{
					// The anonymous TypeToken subclass keeps the full generic type
					// Collection<TriggerDescriptor>, which erasure would otherwise drop, so
					// convert knows the element class.
					final Type typeCollectionAction = new TypeToken<Collection<TriggerDescriptor>>() {
					}.getType();
					item.setProperty("triggers", convert(item.getProperties().get("triggers"), typeCollectionAction));
				}

				// conditions
				{
					final Type typeCollectionAction = new TypeToken<Collection<ConditionDescriptor>>() {
					}.getType();
					item.setProperty("conditions", convert(item.getProperties().get("conditions"), typeCollectionAction));
				}

				// actions
				{
					final Type typeCollectionAction = new TypeToken<Collection<ActionDescriptor>>() {
					}.getType();
					item.setProperty("actions", convert(item.getProperties().get("actions"), typeCollectionAction));
				}

			}
		}
	}
}
