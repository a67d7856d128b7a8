/*
 * Registered as an installation switcher listener, this component resets device groups before an
 * installation opens and reloads device groups and locations from persistence afterward. Its three
 * services are injected through the bind and unbind methods below.
 */
package com.welvera.knxng.device.group.switcher.impl;

import com.welvera.knxng.device.group.eventposter.DeviceGroupEventPoster;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.hg.osgi.fwk.services.topology.LocationsService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * component listening to installation changes and reloading device groups and
 * locations accordingly
 * 
 */
@Component
@Service(InstallationSwitcherListener.class)
public class DeviceGroupInstallationSwitcher extends AbstractInstallationSwitcherListener implements
		InstallationSwitcherListener {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DeviceGroupDAO deviceGroupDAO;

	@Reference
	private DeviceGroupEventPoster deviceGroupEventPoster;

	@Reference
	private LocationsService locationsService;

	@Override
	public void onBeforeOpening(Long installationId) {
		// Runs the inherited handling before this class resets the device groups.
		super.onBeforeOpening(installationId);

		// A DeviceGroupException is only logged, so the installation still opens even if device
		// group initialization fails.
		try {
			deviceGroupDAO.initialize();
		} catch (DeviceGroupException e) {
			logger.error("error when cleaning device groups before opening installation", e);
		}
	}

	@Override
	public void onAfterOpening(Long installationId) {
		super.onAfterOpening(installationId);

		// Device groups reload before locations; nothing here catches exceptions, so any runtime
		// exception from either call reaches the caller.
		deviceGroupDAO.loadFromPersistence();
		locationsService.loadFromPersistence();
	}

	protected void bindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		this.deviceGroupDAO = deviceGroupDAO;
	}

	protected void unbindDeviceGroupDAO(DeviceGroupDAO dao) {
		// The field is cleared only when the departing instance is the one currently held, so a
		// replacement bound before this unbind is kept.
		if (deviceGroupDAO == dao) {
			deviceGroupDAO = null;
		}
	}

	protected void bindDeviceGroupEventPoster(DeviceGroupEventPoster deviceGroupEventPoster) {
		this.deviceGroupEventPoster = deviceGroupEventPoster;
	}

	protected void unbindDeviceGroupEventPoster(DeviceGroupEventPoster poster) {
		// Same identity check as the other unbind methods.
		if (deviceGroupEventPoster == poster) {
			deviceGroupEventPoster = null;
		}
	}

	protected void bindLocationsService(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	protected void unbindLocationsService(LocationsService service) {
		// Same identity check as the other unbind methods.
		if (locationsService == service) {
			locationsService = null;
		}
	}

}
