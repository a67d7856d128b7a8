/*
 * Backs up and restores these automation items for the generic provider. The injected admin serves
 * as both the item factory and the item manager, through unchecked casts. After the base
 * conversion, it re-types the deserialized "triggers" property into a collection of
 * TriggerDescriptor.
 */
package com.welvera.domovea.automation.tariffscheduled.services.backup.impl;

import com.google.gson.reflect.TypeToken;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.tariffscheduled.TariffScheduled;
import com.welvera.domovea.automation.tariffscheduled.services.TariffScheduledAdmin;
import com.welvera.domovea.utils.beans.FunctionalItemBackup;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.welvera.domovea.utils.services.backup.impl.AbstractFunctionalItemBackupProvider;

import java.lang.reflect.Type;
import java.util.Collection;

import org.osgi.service.component.annotations.Reference;

public class TariffScheduledBackupProvider extends AbstractFunctionalItemBackupProvider<TariffScheduled> {
	/**
	 * Data version reported for backups made by this provider.
	 */
	private static final String TARIFF_SCHEDULED_BACKUP_DATA_VERSION = "0.0.1";

	/**
	 * Injected OSGi service; the factory and manager getters below rely on it being bound.
	 */
	@Reference
	private TariffScheduledAdmin admin;

	@Override
	public String getDataVersion() {
		return TARIFF_SCHEDULED_BACKUP_DATA_VERSION;
	}

	@Override
	protected ExtendedFunctionalItemFactory<TariffScheduled> getFactory() {
		return (ExtendedFunctionalItemFactory) admin;
	}

	@Override
	protected ExtendedFunctionalItemManager<TariffScheduled> getManager() {
		return (ExtendedFunctionalItemManager) admin;
	}

	@Override
	protected String getFilename() {
		return getFilename(TariffScheduled.class);
	}
	
	@Override
	protected void convertProperties(FunctionalItemBackup item) {
		super.convertProperties(item);
		if(item != null && item.getCreationProperties() != null) {
			// The anonymous TypeToken subclass keeps the generic element type. Without it, the
			// triggers would be converted as untyped values, not as TriggerDescriptor objects.
			final Type typeCollectionTriggerDescriptor = new TypeToken<Collection<TriggerDescriptor>>(){}.getType();
			item.setProperty("triggers", convert(item.getProperties().get("triggers"), typeCollectionTriggerDescriptor));
		}
	}	
	

}
