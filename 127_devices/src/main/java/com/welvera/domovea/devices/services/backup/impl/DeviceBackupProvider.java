package com.welvera.domovea.devices.services.backup.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.beans.FunctionalItemBackup;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemManager;
import com.welvera.domovea.utils.services.backup.impl.AbstractFunctionalItemBackupProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Reference;

/**
 * Provider used to backup and restore devices.
 */
public class DeviceBackupProvider extends AbstractFunctionalItemBackupProvider<CommonDeviceFunctional> {

	/** Device manager to find and to restore devices. */
	@Reference
	private DeviceManager manager;
	/** Bundle context used to find the device services. */
	private BundleContext bundleContext;

	/**
	 * Method called to activate the service.
	 * @param bundleContext the associated bundle context.
	 */
	protected void activate(final BundleContext bundleContext) {
		if (bundleContext == null) {
			throw new IllegalArgumentException("BundleContext must not be null.");
		}
		this.bundleContext = bundleContext;
	}

	/**
	 * Find all the common device behaviors providing a uid.
	 * @return the devices to back up.
	 */
	@Override
	protected List<CommonDeviceFunctional> getAllItemsToBackup() {
		final List<CommonDeviceFunctional> result = new ArrayList<>();

		// Without the injected manager the backup is empty rather than failing.
		if (manager != null) {
			final Collection<String> uids = manager.findAllDeviceUids(null);
			for (String uid : uids) {
				// Only uids that resolve to a CommonDeviceFunctional service through the bundle
				// context are added.
				FIUtils.withServiceByUid(uid, CommonDeviceFunctional.class, bundleContext, device ->  result.add(device));
			}
		}

		return result;
	}

	/**
	 * Restores the devices using the device manager service.
	 */
	@Override
	protected void restoreItems(final Set<FunctionalItemBackup> items) {
		if (manager != null) {
			// Existing devices are removed before restoring, so the result holds only the
			// backed-up devices; this happens even when items is null.
			manager.removeAll();
			if (items != null) {
				for (FunctionalItemBackup functionalItemBackup : items) {
					restoreItem(functionalItemBackup);
				}
			}
		}
	}

	/**
	 * Restores one device using the device manager service.
	 * @param item the device to restore.
	 */
	private void restoreItem(final FunctionalItemBackup item) {
		if (item != null) {
			final Map<String, Object> properties = item.getCreationProperties();
			// A missing key yields null, which is passed on to restoreDevice as is.
			final String adapter = properties.containsKey("deviceAdapter") ? properties.get("deviceAdapter").toString() : null;
			final String deviceType = properties.containsKey("deviceType") ? properties.get("deviceType").toString() : null;
			final Map<String, String> optionalParameters = new HashMap<>();
			final Gson gson = new Gson();
			// Every creation property is passed, including deviceAdapter and deviceType;
			// non-string values are sent as JSON, for example a number 3 becomes "3".
			for (Map.Entry<String, Object> entry :  properties.entrySet()) {
				if (entry.getValue() instanceof String) {
					optionalParameters.put(entry.getKey(), (String)entry.getValue());
				} else {
					optionalParameters.put(entry.getKey(), gson.toJson(entry.getValue()));
				}
			}

			final CommonDeviceFunctional device = manager.restoreDevice(adapter, deviceType, optionalParameters);

			// Configuration is applied only when the manager created the device.
			if (device != null) {
				// The type token keeps the generic element type so the stored configuration
				// converts to a list of DeviceConfigurationBean.
				final Type listType =  new TypeToken<List<DeviceConfigurationBean>>(){}.getType();
				final List<DeviceConfigurationBean> configuration = (List<DeviceConfigurationBean>) convert(properties.get("configuration"), listType);
				device.setConfigurationInternal(configuration);
			}
		}
	}

	@Override
	public String getDataVersion() {
		// Version string of the backup data format.
		return "0.0.1";
	}

	/**
	 * Returns null on purpose; restore goes through the device manager instead.
	 */
	@Override
	protected ExtendedFunctionalItemFactory<CommonDeviceFunctional> getFactory() {
		// Here, we do not need the factory.
		return null;
	}

	@Override
	protected ExtendedFunctionalItemManager<CommonDeviceFunctional> getManager() {
		// Here, we do not need the manager, we use the device manager.
		return null;
	}

	@Override
	protected String getFilename() {
		return getFilename(CommonDeviceFunctional.class);
	}

}
