/*
 * Tracks logged-in ONVIF devices by ID: processLogin builds a device, rejects a duplicate ID, then
 * registers it in the concurrent map, stores it through DBController and posts an "added" event.
 * Status callbacks post "updated" events only for registered devices, and logout removes the
 * device, its events handler and its DB record. Events handlers are kept per device address, and
 * the notifications server they rely on exists only between a successful init and dispose. The
 * object also acts as a ManagedServiceFactory for pull-point subscription configurations, keeping
 * one configuration and an optional filter per PID, and matching the filters against device
 * properties. Expected call order is constructor, init, then dispose.
 */
package com.zalnoren.mbs.impl.services.onvif;

import com.zalnoren.mbs.impl.services.onvif.events.EventsHandler;
import com.zalnoren.mbs.impl.services.onvif.events.OnvifNotificationsServer;
import com.zalnoren.mbs.impl.services.onvif.events.SubscriptionReference;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifFactory;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServicePermission;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class OnvifFactoryImpl implements OnvifFactory, PrivilegedDispatcher, ManagedServiceFactory {
		
	/**
	 * Dispatch code that postEvent passes to PrivilegedRunner and that dispatchPrivileged switches
	 * on, so both uses must keep the same value.
	 */
	private static final int POST_EVENT = 0;
	
	/**
	 * Set by dispose and never cleared; after that subscribeForEvents and renewEventsSubscription
	 * throw instead of contacting the notifications server.
	 */
	private boolean disposed;

	/**
	 * Keyed by getID(). The callbacks below use membership here to decide whether a device counts
	 * as registered, so a device that is not in this map gets no events posted.
	 */
	private ConcurrentHashMap<String, OnvifDeviceImpl> devices = new ConcurrentHashMap<String, OnvifDeviceImpl>();
		
	private BundleContext context;
	
	/**
	 * Null until verifyWSBaseNotification starts it, and null again after dispose;
	 * subscribeForEvents, removeEventsListener and removeSubscriptionAddress check for null before
	 * using it.
	 */
	private OnvifNotificationsServer notificationsServer;

	// address(ip) mapped to the EventsHandler-s for associated devices
	private Map<String, EventsHandler> eventsHandlers = new HashMap<String, EventsHandler>();
	
	private Configuration configuration;

	private OnvifTLSConfiguration tlsConfig;
	
	// DB
	private DBController dbController;
	
	private Activator activator;

	/**
	 * Set by init when this object registers under pid "mbs.onvif.driver.core.pull.point", and
	 * unregistered and cleared by dispose.
	 */
	private ServiceRegistration<ManagedServiceFactory> ppsServReg = null; // managedservicefactory

	/**
	 * Both this map and ppsFactoryFilters are read and written only while synchronized on this
	 * map. A PID without an entry in the filter map matches every device.
	 */
	private Map<String, PullPointSubscriptionConfiguration> ppsFactory = new HashMap<String, PullPointSubscriptionConfiguration>(); // PID -> configuration

	private Map<String, Filter> ppsFactoryFilters = new HashMap<String, Filter>(); // PID -> filter
	
	public OnvifFactoryImpl(Configuration configuration, BundleContext context, Activator activator,
			OnvifTLSConfiguration tlsConfig) throws IOException {
		this.configuration = configuration;
		this.context = context;
		this.activator = activator;
		this.tlsConfig = tlsConfig;
		this.dbController = new DBController(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OnvifDevice login(String address, String username, String password) throws OnvifException {
		// Only null is rejected here; empty strings are passed on to processLogin.
		if (username == null || password == null) {
			throw new OnvifException("Invalid credentials.", null);
		}
		return processLogin(address, username, password);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public OnvifDevice login(String address, String alias) throws OnvifException {
		if (alias == null || alias.isEmpty()) {
			throw new OnvifException("Invalid alias. Alias cannot be null or empty.", null);
		}

		return processLogin(address, alias);
	}
	
	/**
	 * The varargs count selects the authentication. login(addr, "cam1") gives one element and TLS
	 * login by alias, login(addr, "u", "p") gives two and Basic/Digest login, and any other count
	 * throws.
	 */
	private OnvifDevice processLogin(String address, String... arg) throws OnvifException {
		OnvifDeviceImpl newDevice = null;
		if (address == null || address.isEmpty()) {
			throw new OnvifException("Invalid address provided. Address cannot be null or empty.", null);
		}

		try {
			if (arg.length == 1) { //login tls auth
				Log.debug("Trying to login device with TLS Authentication with address: " + address + ", alias: "
						+ arg[0]);
				newDevice = new OnvifDeviceImpl(this, address, arg[0]);
			} else if (arg.length == 2) {
				Log.debug("Trying to login device with Basic/Digest Authentication with address: " + address
								+ ", username: " + arg[0]);
				newDevice = new OnvifDeviceImpl(this, address, arg[0], arg[1]);
			} else {
				throw new OnvifException("Unable to login OnvifDevice, reason: wrong arguments provided.", null);
			}
			// The duplicate check runs after the device has been constructed, because the ID comes
			// from the new instance. The device already in the map is kept, and the new one is
			// neither registered nor stored.
			if (getDevice(newDevice.getID()) != null) {
				throw new OnvifException("ONVIF device with ID '" + newDevice.optID() + "' already exists!", null);
			}

			registerDevice(newDevice);
			return newDevice;
		} catch (OnvifException ex) {
			Log.error("Unable to login device " + address, ex);
			throw ex;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logout(String deviceId) {
		OnvifDevice device = getDevice(deviceId);
		// The instanceof test also covers an unknown ID, since getDevice then returns null and
		// logout does nothing. Removal comes first, so the status callbacks ignore the device
		// while it is being disposed.
		if (device instanceof OnvifDeviceImpl) {
			unregisterDevice((OnvifDeviceImpl) device);
			removeEventsListener((OnvifDeviceImpl) device);
			((OnvifDeviceImpl) device).dispose();
			dbController.delete(device.getID());
		}
	}

	public OnvifDevice getDevice(String id) {
		return devices.get(id);
	}

	@Override
	public List<OnvifDevice> getAllDevices() {
		// Returns a snapshot copy, so later logins and logouts do not change a list already handed
		// out.
		return new ArrayList<>(devices.values());
	}

	void reinitializeDevices() {
		Log.info("[ONVIF Factory] Reinitializing devices with https and not trusted...");
		// Only devices that are secure and whose certificates are not trusted are reinitialized. A
		// failure on one device is logged and the loop continues with the rest.
		devices.values().stream()
				// Filter devices only with https and not trusted certs.
				.filter(device -> device.isSecure() && !device.areCertsTrusted())
				.forEach(device -> {
					try {
						device.reInitialize();
					} catch (OnvifException e) {
						Log.warn("[ONVIF Factory] Unable to reinitialize device: " + device.optID() + ", reason: " + e.getMessage());
					}
				});
		Log.info("[ONVIF Factory] Reinitializing devices complete!");
	}

	private void registerDevice(OnvifDeviceImpl device) {
		Log.debug("register ONVIF device " + device.optID() + ", address=" + device.getAddress());
		// The device goes into the map before the DB store and the event, so a listener reacting
		// to "added" can already find it through getDevice.
		devices.put(device.getID(), device);
		dbController.store(device);
		
		//post add event
		HashMap<String, String> properties = new HashMap<String, String>();
		postEvent("com/zalnoren/mbs/services/onvif/added", device, properties);
	}

	private void unregisterDevice(OnvifDeviceImpl device) {
		Log.debug("unregister ONVIF device " + device.optID() + ", address=" + device.getAddress());
		devices.remove(device.getID());
		
		//post removed event
		HashMap<String, String> properties = new HashMap<String, String>();
		postEvent("com/zalnoren/mbs/services/onvif/removed", device, properties);
	}

	protected void deviceTrustedChanged(OnvifDeviceImpl device) {
		dbController.store(device);
	}

	protected void deviceIPChanged(String oldAddress, OnvifDeviceImpl device) {
		// Address changes of devices that are not registered, for example during login before
		// registerDevice runs or after logout, are neither stored nor announced.
		if (devices.containsKey(device.getID())) {
			Log.debug("[ONVIF Factory] Device changed " + device.optID() +
					", address=" + device.getAddress() + ", old address=" + oldAddress);
			dbController.store(device); //store the new IP
			HashMap<String, String> properties = new HashMap<String, String>();
			properties.put("online", "" + device.isOnline());
			debugDevice(device);
			postEvent("com/zalnoren/mbs/services/onvif/updated", device, properties);
		}
	}

	/**
	 * Posts the device updated event if the device is registered.
	 * @param device the onvif device
	 */
	protected void deviceUpdated(OnvifDeviceImpl device) {
		if (devices.containsKey(device.getID())) {
			Log.debug("[ONVIF Factory] Device updated or initialized: " + device.optID() +
					", address=" + device.getAddress());
			HashMap<String, String> properties = new HashMap<String, String>();
			properties.put("online", "" + device.isOnline());
			Log.debug("[ONVIF Factory] Device : " + device.hashCode() + ", post event updated with "+
					"online: " + device.isOnline() +
					", isTrusted: " + device.areCertsTrusted() +
					", isInitialized: " + device.isInitialized());
			postEvent("com/zalnoren/mbs/services/onvif/updated", device, properties);
		}
	}

	/**
	 * Posts the device updated event carrying the current online status of the device
	 * through the {@link EventAdmin}.
	 * @param lastOnlineStatus - the last online status of the device.
	 * @param device the onvif device.
	 * @param connection - the connection service of the device.
     */
	protected void deviceOnlineStatusChanged(boolean lastOnlineStatus, OnvifDeviceImpl device,
											 ConnectionService connection) {
		if (devices.containsKey(device.getID())) {
			Log.info("[ONVIF Factory] Device online status changed event: " + device.optID() +
					", isOnline=" + connection.isOnline() +
					", last online status=" + lastOnlineStatus+
					", trusted: " + connection.isTrusted() +
					", accepted: " + connection.isAccepted());
			HashMap<String, String> properties = new HashMap<String, String>();
			// The online flag comes from the connection argument rather than from
			// device.isOnline().
			properties.put("online", "" + connection.isOnline());
			postEvent("com/zalnoren/mbs/services/onvif/updated", device, properties);
		}
	}

	private void postEvent(String topic, OnvifDevice device, HashMap<String, String> properties) {
		// When no EventAdmin is available the event is dropped without a log. Otherwise "deviceId"
		// is added to the caller's map, which becomes the event's properties.
		EventAdmin ea = Activator.getEventAdmin();
		if(ea != null){
			properties.put("deviceId", device.getID());
			Event event = new Event(topic, properties);
			try {
				// Runs dispatchPrivileged(POST_EVENT, ea, event) through PrivilegedRunner. Any
				// exception is logged against the device address and not rethrown to the caller.
				PrivilegedRunner.doPrivileged(null, this, POST_EVENT, ea, event, null, null);
			}catch(Exception e){
				Log.error(device.getAddress()+", Unable to post Event!", e);
			}
		}
	}

	protected EventsHandler addEventsListener(OnvifDeviceImpl device, Object listener) {
		Log.info("Add EventsListener(" + device.getAddress() + "," + listener + ")");
		// Creates the handler on first use for this address. A later call for the same address
		// reuses it and sets the new listener on it.
		EventsHandler eventsHandler = getDeviceEventsHandler(device, true);
		eventsHandler.setNotificationListener(listener);
		return eventsHandler;
	}

	protected void removeEventsListener(OnvifDeviceImpl device) {
		Log.info("Remove events listener(" + device.getAddress() + ")");
		// The handler is looked up by the device's current address. The notifications server is
		// told to drop the device whether or not a handler was found.
		EventsHandler eventsHandler = eventsHandlers.remove(device.getAddress());
		if (eventsHandler != null) {
			eventsHandler.dispose();
		} else {
			if (Log.isDebugEnabled()) {
				Log.debug("missing events handler for device " + device.getAddress());
			}
		}
		if (notificationsServer != null) {
			notificationsServer.removeDevice(device);
		}
	}

	/**
	 * With createIfMissing false this returns null when no handler exists for the address.
	 */
	public EventsHandler getDeviceEventsHandler(OnvifDeviceImpl device, boolean createIfMissing) {
		EventsHandler eventsHandler = eventsHandlers.get(device.getAddress());
		if (eventsHandler != null) {
			return eventsHandler;
		}
		if (createIfMissing) {
			Log.info("Create EventsHandler for device: " + device.getAddress());
			eventsHandler = new EventsHandler(this, device);
			eventsHandlers.put(device.getAddress(), eventsHandler);
		}
		return eventsHandler;
	}

	public SubscriptionReference subscribeForEvents(OnvifDeviceImpl device) throws OnvifException {
		if(disposed){
			throw new OnvifException("OnvifFactory service is already disposed!", null);
		}
		if(notificationsServer == null){
			throw new OnvifException("Onvif notification server is not initialized!", null);
		}
		// The subscription is sent to the URI of the device's events service.
		String url = device.getEventsService().getServiceURI();
		SubscriptionReference subscriptionReference = notificationsServer.sendSubscribeForEvents(url, device);
		return subscriptionReference;
	}

	public boolean renewEventsSubscription(OnvifDeviceImpl device, SubscriptionReference subscriptionReference) throws OnvifException {
		if(disposed){
			throw new OnvifException("OnvifFactory service is already disposed!", null);
		}
		boolean status = notificationsServer.sendRenewSubscription(subscriptionReference, device);
		return status;
	}
	
	public void removeSubscriptionAddress(OnvifDeviceImpl device){
		String deviceAddress = device.getAddress();
		if(notificationsServer != null)
			notificationsServer.removeSubscriptionAddress(deviceAddress);
	}

	/**
	 * Order matters: the notifications server is started first, then the factory is registered,
	 * then devices are restored. Restored devices are put straight into the map, without storing
	 * them again and without "added" events.
	 */
	public void init() throws Exception {
		// Check Notifications server
		verifyWSBaseNotification();
	  //register as ManagedServiceFactory
		try {
			// The registration runs with only ServicePermission REGISTER for
			// ManagedServiceFactory; any failure is wrapped in an IOException and stops init
			// before devices are restored.
			ppsServReg = AccessController.doPrivileged(new PrivilegedAction<ServiceRegistration<ManagedServiceFactory>>() {
				@Override
				public ServiceRegistration<ManagedServiceFactory> run() {
					Dictionary<String, String> props = new Hashtable<String, String>(1, 1.0f);
					props.put("service.pid", "mbs.onvif.driver.core.pull.point");
					return context.registerService(ManagedServiceFactory.class, OnvifFactoryImpl.this, props);
				}
			}, null, new Permission[] { new ServicePermission(ManagedServiceFactory.class.getName(),
					ServicePermission.REGISTER) });
		} catch (Exception e) {
			throw new IOException(e);
		}

    // Restore devices from DB
		ArrayList<OnvifDeviceImpl> restoredDevices = dbController.restoreOnvifDevices();
		if (restoredDevices != null && !restoredDevices.isEmpty()) {
			Log.info("Restoring " + restoredDevices.size() + " ONVIF device(s) from DB.");
			for (OnvifDeviceImpl device : restoredDevices) {
				devices.put(device.getID(), device);
				Log.info("restored ONVIF device from DB: " + device.optID() + " at " + device.getAddress());
			}
		} else {
			Log.info("No ONVIF devices stored in DB.");
		}
	}

	private void verifyWSBaseNotification() throws IOException {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		// The server starts only when this is true and the configuration reports it is updated.
		Boolean eventMechanism = Boolean.getBoolean("onvif.events.wsbase.notification");
		if (eventMechanism) {
			Log.info("Onvif Factory initializing. Configuration updated = " + this.configuration.isUpdated());
			if (this.configuration.isUpdated()) {
				Log.info("Starting Onvif Notification Server...");
				startNotificationsServer();
				Log.info("Onvif Notification Server started!");
			} else {
				Log.warn("Unable to start the Onvif Notifications Server, reason: The configuration is not updated.");
			}
		}
	}
	
	/**
	 * Setting the flag first makes subscribe and renew calls fail during shutdown. Devices are
	 * disposed last but stay in the map.
	 */
	public void dispose() {
		disposed = true;
		if (ppsServReg != null) {
		 ppsServReg.unregister();
		 ppsServReg = null;
		}
		
		cleanEventsHandlers();
		stopNotificationServer();

		if (dbController != null) {
			dbController.dispose();
		}
		dbController = null;
		Log.info("Stopping all Threads on the devices...");
		devices.entrySet().forEach(entry -> entry.getValue().dispose());
	}

	private void cleanEventsHandlers() {
		eventsHandlers.values().forEach(handler -> handler.dispose());
		eventsHandlers.clear();
	}

	void startNotificationsServer() throws IOException {
		// Called from verifyWSBaseNotification; the server is given this factory and the bundle
		// context.
		notificationsServer = new OnvifNotificationsServer(this.configuration, this, this.context);
		notificationsServer.startServer();
	}

	private void stopNotificationServer() {
		if (notificationsServer != null) {
			if (Log.isDebugEnabled())
				Log.debug("Stopping notifications server...");
			notificationsServer.stopServer();
			notificationsServer = null;
			Log.info("Notifications server stopped!");
		} else {
			if (Log.isDebugEnabled())
				Log.debug("Notification server already stopped!");
		}
	}

	public int getNotificationRenewInterval() {
		return Configuration.getNotificationRenewInterval();
	}

	public void verify(OnvifDeviceImpl device, ConnectionServiceImpl conn) throws IOException{
		if(activator != null)
			activator.verify(device, conn);
	}

	OnvifTLSConfiguration getTLSConfiguration() {
		return tlsConfig;
	}
	/**
	 * Callback for PrivilegedRunner. For POST_EVENT, param1 and param2 are the EventAdmin and
	 * Event passed by postEvent, in that order. Other type values do nothing, and the method
	 * always returns null.
	 */
	public Object dispatchPrivileged(int type, Object param1, Object param2, Object param3, Object param4) throws Exception {
		switch(type){
		case POST_EVENT:
			EventAdmin ea = (EventAdmin) param1;
			Event event = (Event) param2;
			ea.postEvent(event);
			break;
		}
		return null;
	}

	/* ONVIF PROPERTY MANAGER BEGIN */

	BundleContext getBundleContext() {
		return context;
	}
  @Override
  public String getName() {
    return "ONVIF PullPoint Subscription Factory Configuration";
  }

  @Override
  public void updated(String pid, final Dictionary<String, ?> properties) throws ConfigurationException {
    // An unknown PID gets a new configuration built from the properties, while a known one is
    // updated in place. If the filter does not parse, a ConfigurationException naming deviceFilter
    // is thrown and a new configuration is not stored.
    synchronized (ppsFactory) {
      Log.info("[ONVIF Factory] PullPoint Factory configuration updated. Properties: " + properties);
      // Update device configurations
      PullPointSubscriptionConfiguration configuration = ppsFactory.get(pid);
      if (configuration == null) {
        Log.warn("[ONVIF Factory] Configuration not found for pid: " + pid + ". Creating new configuration.");
        configuration = Configurable.createConfigurable(PullPointSubscriptionConfiguration.class, properties);
      } else {
        Log.info("[ONVIF Factory] Configuration found, updating...");
        configuration.updated(properties);
        Log.info("[ONVIF Factory] Configuration updated.");
      }

      // Put filter
      if (configuration.deviceFilter() != null) {
        try {
          ppsFactoryFilters.put(pid, context.createFilter(configuration.deviceFilter()));
        } catch (InvalidSyntaxException e) {
          throw new ConfigurationException("deviceFilter", e.getMessage(), e);
        }
      } else {
        // Without a deviceFilter, any earlier filter for this PID is dropped, so the configuration
        // applies to every device.
        ppsFactoryFilters.remove(pid);
      }

      // Put configuration
      ppsFactory.put(pid, configuration);
    }
  }

  @Override
  public void deleted(String pid) {
    // Removes the configuration and its filter together, under the same lock that updated uses.
    synchronized (ppsFactory) {
      ppsFactory.remove(pid);
      ppsFactoryFilters.remove(pid);
    }
  }

  /**
   * Returns clones of every configuration whose filter matches this device's properties, so
   * callers never hold the stored instances. For example, the filter "(manufacturer=Acme)" matches
   * a device whose getManufacturer() returns "Acme".
   */
  public List<PullPointSubscriptionConfiguration> getPullPointSubscriptionConfigurations(final OnvifDevice device) {
    final List<PullPointSubscriptionConfiguration> subscriptions;

    synchronized (ppsFactory) {

      Dictionary<String, String> properties = new Hashtable<String, String>();
      properties.put("address", device.getAddress());
      properties.put("firmware.version", device.getFirmwareVersion());
      properties.put("hardware.id", device.getHardwareId());
      properties.put("manufacturer", device.getManufacturer());
      properties.put("model", device.getModel());
      properties.put("serial.number", device.getSerialNumber());
      // "mac.address" is only present when the device reports one, so a filter on that key does
      // not match devices without a MAC address.
      if (device.getMacAddress() != null) {
        properties.put("mac.address", device.getMacAddress());
      }

      List<String> sids = new ArrayList<String>();
      for (OnvifService service : device.getServices()) {
        sids.add(service.getId());
      }

      subscriptions = new ArrayList<PullPointSubscriptionConfiguration>();
      ppsFactory.keySet().forEach(pid -> {
        Filter filter = ppsFactoryFilters.get(pid);
        if (filter == null || filter.match(properties)) {
          subscriptions.add(PullPointSubscriptionConfiguration.clone(ppsFactory.get(pid)));
        }
      });
    }

    return subscriptions;
  }
	/* ONVIF PROPERTY MANAGER END */

	private void debugDevice(OnvifDeviceImpl device) {
		// Debug-only status dump used when a device's address changes.
		Log.debug("[ONVIF Factory]["+ device.optID() + "] " +
				"Device status: " +
				device.isOnline() + ", " +
				"trusted: " +
				device.areCertsTrustedByUser() + ", " +
				"accepted: " +
				device.areCertsTrustedByUser() + ", " +
				"secure: " +
				device.isSecure() + ", " +
				"verifiedByPlugin: " +
				device.isVerifiedByVerificationPlugin());
	}
}
