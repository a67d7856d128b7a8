/*
 * Exposes over-the-air firmware update for a single device, identified by its IEEE address, as a
 * device-class object with one property, "status", and the operations start, startWithParameters
 * and cancel. Work is delegated to an OTAUpgradeAdmin service found through a ServiceTracker, and
 * progress arrives through STATUS_CHANGED events delivered to this object as a registered
 * EventHandler. Both the tracker callbacks and handleEvent rebuild the cached status field and
 * publish every change through spi.deviceClassObjectPropertyChanged. activate opens the tracker
 * and registers the handler, and deactivate undoes both, so the OTA service is only available
 * between the two calls.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateState;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateStatus;
import com.zalnoren.mbs.services.zigbee.da.items.ZigBeeFirmwareUpdate;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeAdmin;
import com.zalnoren.mbs.services.zigbee.zcl.app.controller.OTAUpgradeStatus;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityDelegate;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class FirmwareUpdateDI extends
			AbstractDeviceClassObjectV3 implements
			ZigBeeFirmwareUpdate,
			EventHandler,
			ServiceTrackerCustomizer {
	
	/**
	 * Non-null while the event handler is registered; activate checks it so the handler is not
	 * registered twice.
	 */
	private ServiceRegistration sRegOTA;		// the service registration for the EventHandler
	/**
	 * Null whenever no OTA service is tracked; only setOTAUpgradeAdmin assigns it.
	 */
	private OTAUpgradeAdmin ota;				// The current OTA upgrade service
	/**
	 * Created in the constructor but opened only in activate, so no service is tracked before
	 * activation.
	 */
	private final ServiceTracker tracker;		// The service tracker for the OTA upgrade service
	private final BundleContext bc;
	
	/**
	 * Read once at construction. It filters incoming events and is the key for every call to the
	 * OTA service.
	 */
	private final byte[] ieeeAddress;
	
	/**
	 * Null means no update is known. It is always replaced with a new FirmwareUpdateStatus object
	 * and never modified in place.
	 */
	private FirmwareUpdateStatus status = null;
	
	public FirmwareUpdateDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess, BundleContext bc, Log log) {
		super(zbHomeDevice, spiAdminAccess, zbHomeDevice.getSimpleDescriptor(), ZigBeeFirmwareUpdate.class.getName(), null, new int[]{0x0019}, 0x02, log);
		this.ieeeAddress = zbHomeDevice.getZigBeeDevice().getIEEEAddress();
		this.bc = bc;
		// Passing this as the customizer makes the tracker call back addingService,
		// modifiedService and removedService on this object.
		this.tracker = new ServiceTracker(bc, OTAUpgradeAdmin.class.getName(), this);
	}
	
	/*---------- AbstractDeviceClassObject methods implementation ----------*/

	public String[] getPropertyNames() {
		// Served by getStatus from the cached field, not from device attributes, which is why
		// getAttributeIdsForProperty returns null.
		return new String[] {
			"status",
		};
	}

	public String[] getOperationNames() {
		// These operations map to OTA service calls rather than ZCL commands, so
		// getCommandIdForOperation returns null.
		return new String[] {
			"start",
			"startWithParameters",
			"cancel"
		};
	}
	
	public void activate() {
		super.activate();
		
		if (this.sRegOTA == null) {
			// The topic filter limits delivery to OTA status change events, and the handler is
			// wrapped with SecurityDelegate before it is registered.
			Dictionary properties = new Hashtable(2, 1);
			properties.put(EventConstants.EVENT_TOPIC, new String[] {
				"com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/STATUS_CHANGED"
			});

			this.sRegOTA = this.bc.registerService(EventHandler.class.getName(), SecurityDelegate.wrap(EventHandler.class, this, null, bc), properties);
		}
		// Opening the tracker calls addingService for a service that is already registered, so the
		// current OTA status can be loaded during activate.
		this.tracker.open();
	}
	
	public void deactivate() {
		if (this.sRegOTA != null) {
			// Unregistering first stops events; closing the tracker then triggers removedService,
			// which clears status and publishes null.
			this.sRegOTA.unregister();
			this.sRegOTA = null;
		}
		this.tracker.close();
		super.deactivate();
	}
	
	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		return null;
	}
	
	protected CommandIdentifier getCommandIdForOperation(String operation) {
		return null;
	}
	
	/*---------- EventHandler methods implementation ----------*/

	public void handleEvent(Event event) {		
		// Check if it is for this device
		byte[] ieee = (byte[]) event.getProperty("ieee.address");
		// Status events are broadcast for every device, so any event whose address does not match
		// this device is ignored.
		if (!ByteUtils.match(this.ieeeAddress, ieee)) {
			return;
		}

		if ("com/zalnoren/mbs/services/zigbee/zcl/app/controller/OTAUpgradeEvent/STATUS_CHANGED".equals(event.getTopic())) {		
			OTAUpgradeStatus.State state = (OTAUpgradeStatus.State) event.getProperty("state");
			Number lDownlaodProgres = (Number) event.getProperty("download.progress");
			// A missing progress value counts as 0.
			double downlaodProgres = (lDownlaodProgres == null ? 0d : lDownlaodProgres.doubleValue());
			URL location = (URL) event.getProperty("location");
			// NORMAL means no update is active, so the cached status is dropped and null is
			// published.
			if (state == OTAUpgradeStatus.State.NORMAL) {
				this.status = null;
				this.spi.deviceClassObjectPropertyChanged(this.zbHomeDevice, this, "status", null);
			} else if (this.status == null) {
				// The first non-normal event after a reset builds a full status. If the event has
				// no location, load returns null, so null is stored and published.
				this.status = load(location, state, downlaodProgres);
				this.spi.deviceClassObjectPropertyChanged(this.zbHomeDevice, this, "status", this.status);				
			} else {
				// Later events only change the state or progress of the existing status; the URL
				// and error fields are kept. States not listed leave the status unchanged.
				switch (state) {
					case PENDING : {
						this.setStatus(FirmwareUpdateState.PENDING);
						break;
					}
					case DOWNLOADING : {
						// The cast truncates, so 42.7 becomes 42, whereas load rounds.
						// setStatus(byte) also forces the state to RUNNING.
						this.setStatus((byte)downlaodProgres);
						break;
					}
					case WAITING_TO_UPGRAGE : {
						// Waiting to upgrade is reported as RUNNING at 100 percent.
						this.setStatus((byte)100);
						break;
					}
					case SUCCESSFUL : {
						this.setStatus(FirmwareUpdateState.SUCCEEDED);
						break;
					}
					case FAILED : {
						this.setStatus(FirmwareUpdateState.FAILED);
						break;
					}
					case CANCELED : {
						this.setStatus(FirmwareUpdateState.CANCELED);
						break;
					}
				}
			}
		}
	}
	
	/*---------- ZigBeeFirmwareUpdate methods implementation ----------*/

	public FirmwareUpdateStatus getStatus() throws IOException {
		// A cached status is only visible while an OTA service is tracked.
		if (this.ota != null) {
			return this.status;
		}
		
		return null;
	}
	
	public void start(String url) throws IOException {
		startWithParameters(url, null);		
	}
	
	public void cancel() throws IOException {
		try {
			// Any exception, including one raised while no service is tracked, surfaces as
			// IOException with its cause. CANCELED is recorded only after the call succeeds.
			this.ota.cancel(ieeeAddress);
		} catch (Exception e) {
			throw (IOException) new IOException("Unable to cancel OTA Upgrade!").initCause(e);
		}
		this.setStatus(FirmwareUpdateState.CANCELED);
	}
	
	public void startWithParameters(String url, Map<String, String> parameters) throws IOException {
		// Throws IllegalStateException when no OTA service is tracked.
		if (this.ota == null) {
			throw new IllegalStateException("OTA Upgrade serivce is missing!");
		}
		
		// cancel the status as it may be invlid from previous download.
		status = null;
		
		// Stays null when no parameters are given, and null is then passed straight to ota.start.
		Map<String, Object> params = null;
		
		if (parameters != null) {
			params = new HashMap<String, Object>();
			// Only the four recognised keys are copied; any other key is dropped without error.
			Iterator i = parameters.entrySet().iterator();

			while (i.hasNext()) {
				Map.Entry<String, String> param = (Map.Entry<String, String>) i.next();
				String key = param.getKey();
				if ("upgrade.time".equals(key)) {
					try {
						// The value is divided by 1000, so "90000" becomes Long 90. A null or
						// non-numeric value throws NumberFormatException, which is rethrown as
						// IllegalArgumentException.
						params.put("upgrade.time", new Long(Long.parseLong(param.getValue())/1000));
					} catch (RuntimeException e) {
						throw (IllegalArgumentException)new IllegalArgumentException("Unable to parse upgrade.time parameter.").initCause(e);
					}
				} else if ("overwrite.manufacturer.id".equals(key)) {
					// The manufacturer id, image type and data size values are passed on as
					// strings, unchanged.
					params.put("overwrite.manufacturer.id", param.getValue());
				} else if ("overwrite.image.type".equals(key)) {
					params.put("overwrite.image.type", param.getValue());
				} else if ("maximum.data.size".equals(key)) {
					params.put("maximum.data.size", param.getValue());
				}
			}
		}
		
		// Try to create the url from the provided url parameter.
		URL uLocation = null;
		try {
			// The URL is checked after the parameters, so a bad parameter is reported before a bad
			// URL. By that point the cached status has already been cleared.
			uLocation = new URL(url);
		} catch (MalformedURLException e) {
			throw (IllegalArgumentException)new IllegalArgumentException("Wrong location: " + url).initCause(e);
		}
		
		// The endpoint comes from the base class's simple descriptor.
		this.ota.start(ieeeAddress, this.getEndpoint(), uLocation, params);
	}
	
	/*---------- ServiceTrackerCustomizer methods implementation ----------*/

	public Object addingService(ServiceReference reference) {
		// The service is returned even when it is not an OTAUpgradeAdmin, so the tracker still
		// tracks it; only an OTAUpgradeAdmin is adopted.
		Object service = bc.getService(reference);
		if (service instanceof OTAUpgradeAdmin) {
			this.setOTAUpgradeAdmin((OTAUpgradeAdmin)service);
		}
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		// A modified service is handled like a new one, which reloads its status.
		if (service instanceof OTAUpgradeAdmin) {
			this.setOTAUpgradeAdmin((OTAUpgradeAdmin)service);
		}
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof OTAUpgradeAdmin) {
			this.setOTAUpgradeAdmin(null);
		}
	}
	
	private void setOTAUpgradeAdmin(OTAUpgradeAdmin ota) {
		// Assigned before the status lookup, so getStatus sees the service as soon as it is set.
		this.ota = ota;
		if (ota != null) {
			OTAUpgradeStatus tStatus = null;
			try {
				// An IllegalArgumentException is logged, not thrown. tStatus then stays null, and
				// the previous cached status is kept.
				tStatus = ota.getStatus(ieeeAddress);
			} catch (IllegalArgumentException e) {
				this.log.error("Unable to get OTA Upgrade status for device: " + this.getUID(), e);
			}
			if (tStatus != null) {
				this.status = load(tStatus.getLocation(), tStatus.getState(), tStatus.getDownloadProgress());
				// The field takes load's result even when that is null, but a change is published
				// only for a non-null status.
				if (this.status != null) {
					this.spi.deviceClassObjectPropertyChanged(this.zbHomeDevice, this, "status", this.status);
				}
			}
		} else {
			this.status = null;
			this.spi.deviceClassObjectPropertyChanged(this.zbHomeDevice, this, "status", null);
		}
	}
	
	private FirmwareUpdateStatus load(URL location, OTAUpgradeStatus.State state, double downloadProgress) {
		// Without a location there is no status, so any status built here always carries a URL.
		if (location == null) {
			return null;
		}
		
		FirmwareUpdateState fuState;
		
		// DOWNLOADING and WAITING_TO_UPGRAGE both become RUNNING. Any other state, such as NORMAL,
		// yields null.
		switch (state) {
			case PENDING : {
				fuState = FirmwareUpdateState.PENDING;
				break;
			}
			case DOWNLOADING : {
				fuState = FirmwareUpdateState.RUNNING;
				break;
			}
			case WAITING_TO_UPGRAGE : {
				fuState = FirmwareUpdateState.RUNNING;
				break;
			}
			case SUCCESSFUL : {
				fuState = FirmwareUpdateState.SUCCEEDED;
				break;
			}
			case FAILED : {
				fuState = FirmwareUpdateState.FAILED;
				break;
			}
			case CANCELED : {
				fuState = FirmwareUpdateState.CANCELED;
				break;
			}
			default: {
				return null;
			}
			
		}
		
		// Progress is rounded, so 42.5 becomes 43. The error code starts at 0 and the message at
		// null.
		return new FirmwareUpdateStatus(location.toString(), fuState, (byte)Math.round(downloadProgress), 0, null);
	}
	
	private void setStatus(byte progress) {
		// Does nothing when there is no status yet. Otherwise it always sets RUNNING with the new
		// progress.
		if (this.status != null) {
			this.status = new FirmwareUpdateStatus(this.status.getUrl(), FirmwareUpdateState.RUNNING, progress, this.status.getErrorCode(), this.status.getErrorMessage());
			this.spi.deviceClassObjectPropertyChanged(this.zbHomeDevice, this, "status", this.status);
		}
	}
	
	private void setStatus(FirmwareUpdateState fuState) {
		// A change is published only when the state actually differs, so repeated events for the
		// same state send no notification. Progress is kept as it was.
		if (this.status != null && this.status.getState() != fuState) {
			this.status = new FirmwareUpdateStatus(this.status.getUrl(), fuState, this.status.getProgress(), this.status.getErrorCode(), this.status.getErrorMessage());
			this.spi.deviceClassObjectPropertyChanged(this.zbHomeDevice, this, "status", this.status);
		}
	}
}
