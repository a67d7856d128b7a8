/*
 * Provides the "certificates" ONVIF device class provider as an OSGi component that handles only
 * the ConnectionService and only the SecureConnection item. For each secure connection service it
 * builds one SecureConnectionDC and hands it the bundle context that activate stored, so activate
 * has to run before any objects are created. It also offers static helpers that register and
 * remove timer listeners on a shared static Timer. It remembers the last registered listener so
 * that deactivate can remove it.
 */
package com.zalnoren.mbs.impl.services.onvif.da.provider.cert;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider;
import com.zalnoren.mbs.services.onvif.da.items.SecureConnection;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

@Component(
		service = OnvifDeviceClassProvider.class,
		configurationPid = "mbs.onvif.da.items.provider.cert",
		property = { Constants.SERVICE_PID + "=mbs.onvif.da.items.provider.cert" }
		)
public class DeviceItemsProvider implements OnvifDeviceClassProvider {
	// Both sets are filled once in the constructor, and the getters return these same instances
	// rather than copies.
	final Set<String> services = new HashSet<String>();
	final Set<Class<? extends FunctionalItem>> items = new HashSet<Class<? extends FunctionalItem>>();

	private BundleContext bc;
	ThreadPoolManager threadPoolManager;
	// These fields are static so that the static registerTimer and unregisterTimer work without an
	// instance, which means every instance of this class shares them.
	private static Timer timerService;
	private static TimerListener lastTimer;

	public DeviceItemsProvider() {
		services.add("ConnectionService");
		items.add(SecureConnection.class);
	}

	@Reference(service = ThreadPoolManager.class, cardinality = ReferenceCardinality.MANDATORY)
	public void setThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
		Log.debug("Certificates Items Provider set ThreadPool: " + threadPoolManager);
	}

	@Reference(service = Timer.class, cardinality = ReferenceCardinality.MANDATORY)
	public void setTimer(Timer _timerService) {
		timerService = _timerService;
		Log.debug("Certificates Items Provider set Timer: " + _timerService);
	}

	@Activate
	protected void activate(ComponentContext ctxt) {
		// Each SecureConnectionDC receives this context and uses it to register its event handler,
		// so objects created before activation would get a null context.
		bc = ctxt.getBundleContext();
		Log.debug("Certificates Items Provider activated");
	}

	@Deactivate
	void deactivate() {
		// Only the most recently registered listener is removed, always with event 0; if nothing
		// has been registered since the last unregister, lastTimer is null and no removal happens.
		unregisterTimer(lastTimer, 0);
		Log.debug("Certificates Items Provider deactivated");
	}

	// Returns null for a ConnectionService that is not secure, a one-element array for a secure
	// one, and an empty array for any other service type; dcClass is only logged.
	public OnvifDcSpi[] createDeviceClassObjects(OnvifDevice onvifDevice, OnvifService onvifService,
			Class<? extends FunctionalItem> dcClass) {
		List<OnvifDcSpi> dcos = new LinkedList<OnvifDcSpi>();

		if (onvifService instanceof ConnectionService) {
			ConnectionService secureConnectionService = (ConnectionService) onvifService;
			
			// A device reached over plain HTTP, for example, gets no SecureConnection item.
			if (! secureConnectionService.isSecure()) {
				Log.debug("No SecureConnection FI for non-HTTPS device {} with address {}", onvifDevice.getID(), onvifDevice.getAddress());
				return null;
			}
			
			SecureConnectionDC dc = new SecureConnectionDC(secureConnectionService, onvifDevice, bc);
			dcos.add(dc);
		} else {
			Log.error("Device items provider error ", (Throwable) null);
		}

		Log.debug("Created DC SPIs for {} / {} : {}", new Object[]{onvifService, dcClass, dcos});
		return dcos.toArray(new OnvifDcSpi[dcos.size()]);
	}

	public String getProviderId() {		
		return "certificates";
	}

	public Set<String> getSupportedOnvifServices() {
		return services;
	}

	public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses() {
		return items;
	}
	
	/**
	 * Register for timer event for timeout millis
	 * @param timerListener TimerListener object.
	 * @param timeout the timeout.
	 * @param event the event id.
	 * @param timerType the timer type.
	 */
	public static void registerTimer(TimerListener timerListener, long timeout, int event, int timerType) {
		Log.debug("Certificates Items Provider registerTimer" + " type=" + timerType+ ", event=" + event + " for " + timeout + "ms");
		if (timerService == null) {
			String msg = "Can not register timer. Missing Timer!";
			Log.error(msg, new RuntimeException(msg));
			return;
		}
		// Each call overwrites lastTimer, so after two registrations only the second listener is
		// tracked for removal in deactivate.
		lastTimer = timerListener;
		timerService.addNotifyListener(timerListener, 1, timerType, timeout, event);
	}
	
	/**
	 * Unregister a timer.
	 * @param timerListener the TimerLister object.
	 * @param event the event id.
	 */
	public static void unregisterTimer(TimerListener timerListener, int event) {
		Log.debug("Certificates Items Provider unregisterTimer" + " event=" + event);
		// lastTimer is cleared first, whichever listener is passed and even when no Timer is
		// bound.
		lastTimer = null;
		if (timerService == null) {
			String msg = "Can not unregister timer. Missing Timer!";
			Log.error(msg, new RuntimeException(msg));
			return;
		}
		// A null listener is allowed and simply skips the removal, as in deactivate when nothing
		// was registered.
		if (timerListener != null) {
			timerService.removeListener(timerListener, event);
		}
	}
}
