/*
 * Plugs home status into the generic functional-item backup base by supplying its injected factory
 * and manager, a fixed data version and a file name derived from the HomeStatus class. When a
 * backup item is converted, the base conversion runs first. Then, if the item has creation
 * properties, the stored "triggers" value is parsed back into a typed collection of
 * TriggerDescriptor. A Gson type token carries the generic element type, which Java would
 * otherwise erase.
 */
package com.welvera.domovea.automation.homestatus.services.backup.impl;

import com.google.gson.reflect.TypeToken;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.homestatus.HomeStatus;
import com.welvera.domovea.automation.homestatus.services.HomeStatusFactory;
import com.welvera.domovea.automation.homestatus.services.HomeStatusManager;
import com.welvera.domovea.utils.beans.FunctionalItemBackup;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.welvera.domovea.utils.services.backup.impl.AbstractFunctionalItemBackupProvider;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.component.annotations.Reference;

/**
 * Backup provider to allow backup of home status manager.
 */
public class HomeStatusBackupProvider extends AbstractFunctionalItemBackupProvider<HomeStatus> {

	/** Factory to create the home status. */
	@Reference
	private HomeStatusFactory factory;
	/** Service to manage the home status. */
	@Reference
	private HomeStatusManager manager;

	@Override
	public String getDataVersion() {
		// Fixed version string reported with each home status backup.
		return "0.0.1";
	}

	@Override
	protected ExtendedFunctionalItemFactory<HomeStatus> getFactory() {
		return factory;
	}

	@Override
	protected ExtendedFunctionalItemManager<HomeStatus> getManager() {
		return manager;
	}

	@Override
	protected String getFilename() {
		return getFilename(HomeStatus.class);
	}

	@Override
	protected void convertProperties(FunctionalItemBackup item) {
		super.convertProperties(item);
		if (item != null) {
			Map<String, Object> creationProperties = item.getCreationProperties();
			if (creationProperties != null) {
				// Convert the properties stored in a String to a Java object
				Type typeCollectionTriggerDescriptor = new TypeToken<Collection<TriggerDescriptor>>() {
				}.getType();
				// The converted collection replaces the raw "triggers" entry in the item's
				// properties, and other entries stay as the base conversion left them.
				item.setProperty("triggers",
						convert(item.getProperties().get("triggers"), typeCollectionTriggerDescriptor));
			}
		}
	}
}
