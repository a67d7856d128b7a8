/*
 * OSGi component that builds the maintenance and auxiliary-command device-class objects for an
 * ONVIF device's device service. createDeviceClassObjects checks the device's connection state,
 * then creates a DeviceServiceDC and a FactoryResetDC. It adds a FirmwareUpdateDC only if the
 * capabilities report HTTP firmware upgrade, and that object gets this provider's thread pool and
 * the provider itself for cache lookups. The Timer reference and the last registered timer
 * listener are static, so the static register and unregister helpers work without an instance, and
 * deactivate removes the last registered listener.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.device;

import com.zalnoren.mbs.services.da.items.maintenance.FactoryReset;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.cache.Cache;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider;
import com.zalnoren.mbs.services.onvif.da.items.DeviceService;
import com.zalnoren.mbs.services.onvif.data.Capabilities;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
	service = OnvifDeviceClassProvider.class,
	configurationPid = DeviceItemsProvider.LOG_PID,
	property = "service.pid=" + DeviceItemsProvider.LOG_PID
)
public class DeviceItemsProvider implements OnvifDeviceClassProvider {

	static final String LOG_PID = "mbs.onvif.da.items.provider.device";
	static final Logger LOG = LoggerFactory.getLogger(LOG_PID);

	/**
	 * Filled in the constructor with one service name and three item classes; the getters return
	 * these sets themselves.
	 */
	final Set<String> services;
	final Set<Class<? extends FunctionalItem>> items;

	private ThreadPoolManager threadPoolManager;
	private static Timer timerService;
	/**
	 * Holds only the most recent listener from registerTimer, so a new registration overwrites an
	 * earlier one, and unregisterTimer clears it whichever listener it is given.
	 */
	private static TimerListener lastTimer;
	private Cache cache;

	/**
	 * Optional and dynamic, so cache can become null at any time, and getCacheService passes that
	 * null on to callers.
	 */
	@Reference(
		service = Cache.class,
		cardinality = ReferenceCardinality.OPTIONAL,
		policy = ReferencePolicy.DYNAMIC
	)
	public void setCache(Cache cache) {
		this.cache = cache;
		LOG.info("Device Items Provider set Onvif Cache: {}", cache);
	}

	/**
	 * Clears the field regardless of which Cache instance is being withdrawn.
	 */
	public void unsetCache(Cache cache) {
		this.cache = null;
		LOG.info("Device Items Provider unset Onvif Cache: {}", cache);
	}

	@Reference(
		service = ThreadPoolManager.class,
		cardinality = ReferenceCardinality.MANDATORY
	)
	public void setThreadPoolManager(ThreadPoolManager svc) {
		threadPoolManager = svc;
		LOG.debug("Device Items Provider set ThreadPool: {}", svc);
	}

	@Reference(
		service = Timer.class,
		cardinality = ReferenceCardinality.MANDATORY
	)
	public void setTimer(Timer svc) {
		// Stored in a static field so that the static registerTimer and unregisterTimer can reach
		// it.
		timerService = svc;
		LOG.debug("Device Items Provider set Timer {} ", timerService);
	}

	public DeviceItemsProvider() {
		services = new HashSet<String>();
		items = new HashSet<Class<? extends  FunctionalItem>>();

		services.add("DeviceService");							// TODO: use constants instead?

		items.add(FactoryReset.class);
		items.add(FirmwareUpdate.class);
		items.add(DeviceService.class);
	}

	@Override
	public OnvifDcSpi[] createDeviceClassObjects(OnvifDevice onvifDevice, OnvifService onvifService, Class<? extends FunctionalItem> dcClass) {
		// The result depends on the service, the device and its connection state; dcClass appears
		// only in the final log line, so the same kinds of objects are created whichever class is
		// asked for.
		List<OnvifDcSpi> dcos = new LinkedList<OnvifDcSpi>();

		if (onvifService instanceof com.zalnoren.mbs.services.onvif.DeviceService) {
			com.zalnoren.mbs.services.onvif.DeviceService deviceService = (com.zalnoren.mbs.services.onvif.DeviceService) onvifService;

			// Check Secure Connection preconditions
			try {
				// Any OnvifException from here on ends creation early, and the objects added
				// before it are still returned.
				ConnectionService secureConnectionService = onvifDevice.getService(ConnectionService.class);
				boolean online = secureConnectionService.isOnline();
				boolean secure = secureConnectionService.isSecure();
				boolean trusted = secureConnectionService.isTrusted();
				boolean accepted = secureConnectionService.isAccepted();

				if (!online) {
					LOG.debug("No FactoryReset Item, FirmwareUpdate Item because SecureConnection is not online for device {} with address {}", onvifDevice.getID(), onvifDevice.getAddress());
					// Returns null here, whereas a non-device service or an exception yields an
					// array, possibly an empty one.
					return null;
				}
				// A secure connection blocks creation only when it is neither trusted nor
				// accepted; for example secure=true, trusted=false, accepted=true passes, and an
				// insecure connection passes whatever the other two flags say.
				if (secure && !trusted && !accepted) {
					LOG.debug("No FactoryReset Item, FirmwareUpdate Item because SecureConnection not trusted or accepted for device {} with address {}", onvifDevice.getID(), onvifDevice.getAddress());
					return null;
				}

				// Add DC items
				// DeviceService
				DeviceServiceDC deviceServiceItem = new DeviceServiceDC(deviceService, onvifDevice);
				dcos.add(deviceServiceItem);
				// The factory-reset object is added for every device that passes the connection
				// checks; only firmware update depends on a capability.
				FactoryResetDC factoryResetDC = new FactoryResetDC(deviceService, onvifDevice);
				dcos.add(factoryResetDC);
				if (isFirmwareUpdateSupported(deviceService)) {
					LOG.info("FirmwareUpdate is supported for device {}", onvifDevice.getID());
					// Passing this provider lets the firmware object fetch the current cache when
					// an update starts.
					FirmwareUpdateDC firmwareUpdateDC = new FirmwareUpdateDC(deviceService, onvifDevice, threadPoolManager, this);
					dcos.add(firmwareUpdateDC);
				} else {
					LOG.info("FirmwareUpdate is not supported for device {}", onvifDevice.getID());
				}
			} catch (OnvifException e) {
				LOG.error("Cannot instanciate FactoryReset Item, FirmwareUpdate Item because error: ", e);
			}
		} else {
			LOG.error("Device items provider error ", (Throwable) null);
		}

		LOG.debug("Created DC SPIs for {} / {} : {}", new Object[] {onvifService, dcClass, dcos});
		// An empty list gives a zero-length array, not null, on this path.
		return dcos.toArray(new OnvifDcSpi[dcos.size()]);
	}

	/**
	 * Returns false when the capability is missing or the query throws; a present value is cast to
	 * Boolean, and only true means support.
	 */
	private boolean isFirmwareUpdateSupported(com.zalnoren.mbs.services.onvif.DeviceService deviceService) {
		try {
			// Use the service capabilities if the device lists its services, otherwise the device capabilities
			Object value = null;
			Capabilities capabilities = null;
			// A non-null service list selects the service capabilities under category System;
			// otherwise the device capabilities under category Device are read.
			if (deviceService.getServices() != null) {
				capabilities = deviceService.getServiceCapabilities();
				value = capabilities.getValue("System", "HttpFirmwareUpgrade");
			} else {
				capabilities = deviceService.getCapabilities();
				value = capabilities.getValue("Device", "HttpFirmwareUpgrade");
			}

			if (value == null) {
				return false;
			}
			return ((Boolean) value).booleanValue();
		} catch (OnvifException e) {
			LOG.error("Cannot verify if FirmwareUpdate is supported.", e);
			return false;
		}
	}

	@Override
	public String getProviderId(){
		return "device";
	}

	@Override
	public Set<String> getSupportedOnvifServices(){
		return services;
	}

	@Override
	public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses(){
		return items;
	}

	@Deactivate
	void deactivate() {
		// Uses event 0; when no listener is recorded, only lastTimer is reset and nothing is
		// removed from the timer.
		unregisterTimer(lastTimer, 0);
		LOG.debug("Device Items Provider deactivated.");
	}

	/**
	 * Without a Timer the error is logged with an exception for its stack trace and the
	 * registration is skipped, so lastTimer keeps its old value.
	 */
	public static void registerTimer(TimerListener timerListener, long timeout, int event, int timerType) {
		LOG.debug("Device Items Provider registerTimer type={}, event={} for {}ms", new Object[] {timerType, event, timeout});
		if (timerService == null) {
			String msg = "Can not register timer. Missing Timer!";
			LOG.error(msg, new RuntimeException(msg));
			return;
		}
		lastTimer = timerListener;
		timerService.addNotifyListener(timerListener, 1, timerType, timeout, event);
	}

	public static void unregisterTimer(TimerListener timerListener, int event) {
		LOG.debug("Device Items Provider unregisterTimer event={}", event);
		// Cleared before the Timer check, so a later deactivate will not try to remove this
		// listener again even if removal here was skipped.
		lastTimer = null;
		if (timerService == null) {
			String msg = "Can not unregister timer. Missing Timer!";
			LOG.error(msg, new RuntimeException(msg));
			return;
		}
		if (timerListener != null) {
			timerService.removeListener(timerListener, event);
		}
	}

	public Cache getCacheService() {
		return this.cache;
	}
}
