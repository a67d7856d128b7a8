package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifDiscovery;
import com.zalnoren.mbs.services.onvif.OnvifFactory;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the ONVIF factory and discovery services. Once both are available a
 * HomeDeviceSpi (controller) is automatically created.
 */
public class HomeProtocolAdapterImpl implements HomeProtocolAdapter, ServiceTrackerCustomizer, PrivilegedDispatcher
{
	private static final String 		LOG_HEADER = "[HomeProtocolAdapterImpl]: ";

	/**
	 * The filter matches a service registered under either interface, so one tracker covers both;
	 * both clauses test objectClass, the second through the framework constant.
	 */
	private static final String 		FILTER 	= "(|(objectClass=" + OnvifFactory.class.getName()
												+ ")(" + Constants.OBJECTCLASS + '='
												+ OnvifDiscovery.class.getName() + "))";

	private BundleContext 				bc 		= null;
	private ProtocolAdapterInfoImpl 	info 	= null;
	private HomeDeviceAdminSpi 			hdaSpi 	= null;

	private HomeDeviceSpiImplController	controllerHD	= null;
	private	Map<String,HomeDeviceSpiImpl> 				daDevices = null;
	private ExternalDeviceClassesManager externalDeviceClassesManager = null;

	private OnvifFactory 				factory 			= null;
	private OnvifDiscovery 				discoveryService 	= null;
	private ServiceTracker 				tracker 			= null;
	private boolean						isBundleStopping 	= false;

	private OnvifEventHandler			onvifEventHandler	= null;


	/**
	 * Creates a HomeProtocolAdapter.
	 *
	 * @param bc BundleContext
	 */
	public HomeProtocolAdapterImpl(BundleContext bc)
	{
		this.bc = bc;
		this.info = new ProtocolAdapterInfoImpl();
		this.daDevices = new HashMap<String,HomeDeviceSpiImpl>();
	}


	/**
	 * Initializes the external device classes manager and starts tracking the ONVIF services.
	 */
	public void init()
	{
		// The manager shares daDevices and devicesLock with this adapter, so both must already
		// exist here; devicesLock is set at construction by its field initializer.
		externalDeviceClassesManager = new ExternalDeviceClassesManager(bc,info,daDevices,devicesLock);

		externalDeviceClassesManager.init();

		try
		{
			// Reset so that a restart after clean() does not treat later service removals as a
			// bundle stop.
			isBundleStopping = false;
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		}
		catch (InvalidSyntaxException e)
		{
			Logger.error(e.getMessage(), e);
		}
		Logger.debug(LOG_HEADER + "ServiceTracker started",null);
	}

	/**
	 * Stops tracking the ONVIF services and releases the external device classes manager.
	 */
	public void clean()
	{
		if (tracker != null)
		{
			// Set before closing, because close() calls removedService for each tracked service,
			// and removeController reads this flag to decide whether devices are invalidated
			// before cleaning.
			isBundleStopping = true;
			tracker.close();
			tracker = null;
			Logger.debug(LOG_HEADER + "ServiceTracker stopped",null);
		}
		// Runs even when the tracker was never opened, so init() must have been called first or
		// this throws on a null manager.
		externalDeviceClassesManager.deinit();
		externalDeviceClassesManager= null;
	}

	/**
	 * This method is not supported. The controller is added automatically when
	 * the ONVIF factory and discovery services are tracked.
	 *
	 * @param properties Map of properties of the device
	 */
	public HomeDeviceSpi addHomeDevice( Map properties) throws UnsupportedOperationException
	{
			throw new UnsupportedOperationException("Add is unsupported method");
	}

	/**
	 * Adds device to list of all devices and reports it to the HomeDeviceAdminSpi if set.
	 * @param hd
	 */
	private void addHomeDevice( HomeDeviceSpiImpl hd)
	{
		synchronized(devicesLock)
		{
			// already contains device with such UID?
			if ( daDevices.containsKey(hd.getUID()) )
			{
				Logger.debug(LOG_HEADER + "HomeDevice already added " + hd.getUID(),null);
				return;
			}

			daDevices.put(hd.getUID(),hd);

			// report device to the admin SPI
			if (hdaSpi!=null)
			{
				// The device gets the admin SPI before it is reported, so it can send events as
				// soon as the admin knows it.
				hd.setHomeDeviceAdminSpi(hdaSpi);
				hdaSpi.homeDeviceAdded(hd);
			}
			Logger.debug(LOG_HEADER + "HomeDevice added " + hd.getUID(),null);
		}
	}
	/**
	 * Returns information about the protocol adapter.
	 */
	public ProtocolAdapterInfo getInfo()
	{
		return this.info;
	}

	/**
	 * Removes a HomeDevice.
	 * @param device device to be removed
	 */
	public void removeHomeDevice( HomeDeviceSpi device)
	{
		// status 2: controller is online
		if (device instanceof HomeDeviceSpiImplController && device.getStatus() == 2)
		{
			throw new UnsupportedOperationException("Can not remove controller when it is online!");
		}

		// The online check above runs outside the lock, so the status may change before this block
		// runs.
		synchronized(devicesLock)
		{
			// maybe the device to be removed is the controller?
			if(device == controllerHD)
			{
				controllerHD = null;
			}
			// no controller: remove the device directly
			else if (controllerHD == null)
			{
				daDevices.remove(device.getUID());
				Logger.debug(LOG_HEADER + "HomeDevice removed " + device.getUID(),null);
				((HomeDeviceSpiImpl)device).clean();
			}
			// remove device from factory
			else
			{
				// With a controller, the device is only logged out of the factory and stays in
				// daDevices; the map entry is dropped later through homeDeviceRemoved.
				removeDeviceFromFactory(device);
			}
		}
	}

	/**
	 * Removes device from the list of all devices, invalidates and cleans it.
	 * @param uid
	 */
	public void homeDeviceRemoved(String uid)
	{
		HomeDeviceSpiImpl d = null;
		synchronized(devicesLock)
		{
			// Invalidation is reported under the lock, but clean() below runs after it is
			// released, so device cleanup does not hold devicesLock.
			d = daDevices.remove(uid);
			if (hdaSpi!=null && d!=null)
			{
				hdaSpi.invalidateHomeDevice(d);
			}
			Logger.debug(LOG_HEADER + "HomeDevice removed " + uid,null);
		}
		if (d!=null)
		{
			d.clean();
		}
	}

	/**
	 * Removes controller HD. Cleans the controller and all devices and clears the device list;
	 * when the bundle is stopping they are invalidated first.
	 * @param isBundleStopping
	 */
	private void removeController(boolean isBundleStopping)
	{
		synchronized(devicesLock)
		{
			if(controllerHD == null){
				return;
			}
			Logger.debug(LOG_HEADER + "removed device was controller -> invalidate/clean all devices...",null);

			// Devices are invalidated only on bundle stop with an admin SPI present; a lost ONVIF
			// service just cleans them and clears the list without reporting.
			if (isBundleStopping && hdaSpi!=null)
			{
				controllerHD.invalidateDevice();
				for(Iterator it = daDevices.values().iterator();it.hasNext();)
				{
					HomeDeviceSpiImpl d = (HomeDeviceSpiImpl)it.next();
					d.invalidateDevice();
				}
			}

			controllerHD.clean();

			for(Iterator it = daDevices.values().iterator();it.hasNext();)
			{
				HomeDeviceSpiImpl d = (HomeDeviceSpiImpl)it.next();
				d.clean();
			}

			controllerHD = null;
			daDevices.clear();
			Logger.debug(LOG_HEADER + "all devices invalidated",null);
		}
	}

	/**
	 * Logs the device out of the ONVIF factory if the controller is present.
	 * @param device
	 */
	private void removeDeviceFromFactory(HomeDeviceSpi device)
	{
		Logger.debug(LOG_HEADER + "try to remove device from controller...",null);
		if (controllerHD!=null)
		{
			// No lock is taken here; callers already hold devicesLock.
			factory.logout(device.getUID());
			Logger.debug(LOG_HEADER + "device removed from controller",null);
		}
		else
		{
			Logger.debug(LOG_HEADER + "controller not found",null);
		}
	}
	/**
	 * Starts device discovery through the controller, if it is present.
	 *
	 * @param properties search properties (not used)
	 */
	public void searchHomeDevices(Map properties)
	{
		synchronized (devicesLock)
		{
			if (controllerHD == null)
			{
				Logger.debug(LOG_HEADER + "controller not found",null);
				return;
			}
			try
			{
				controllerHD.getDiscoveryDC().start();
			}
			catch (IOException e)
			{
				Logger.error(e.getMessage(),e);
			}
		}
	}

	/**
	 * Guards controllerHD, daDevices and hdaSpi; the external device classes manager receives the
	 * same lock.
	 */
	private Object devicesLock = new Object();

	/**
	 * Sets a HomeDeviceAdminSpi that adapter uses to inform about devices
	 * changes, such as: device added, device modified and device removed. If NULL,
	 * no devices changes events are sent to HomeDeviceAdminSpi.
	 *
	 */
	public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdaSpi)
	{
		synchronized (devicesLock)
		{
			this.hdaSpi = hdaSpi;
			Logger.debug(LOG_HEADER + "setHomeDeviceAdminSpi " + (hdaSpi==null?"null":"hdaSpi"),null);
			if (hdaSpi!=null)
			{
				Logger.debug(LOG_HEADER + "add devices which were previously added if any...",null);
				if(controllerHD!=null)
				{
					controllerHD.setHomeDeviceAdminSpi(hdaSpi);
					// On a new admin SPI, the controller and every known device are reported
					// again, with devices reading their children after they are reported.
					hdaSpi.homeDeviceAdded(controllerHD);
				}
				for(Iterator it = daDevices.values().iterator();it.hasNext();)
				{
					HomeDeviceSpiImpl device = (HomeDeviceSpiImpl)it.next();

					// set HDA SPI:
					device.setHomeDeviceAdminSpi(hdaSpi);

					// report device to the admin SPI:
					hdaSpi.homeDeviceAdded(device);

					// read children of the device:
					device.readChildren();
				}
				Logger.debug(LOG_HEADER + "devices added",null);
			}
			else
			{
				if (controllerHD!=null)
				{
					Logger.debug(LOG_HEADER + "set controllerHD hdaSpi to null",null);
					// Passes null, detaching the controller from the admin SPI.
					controllerHD.setHomeDeviceAdminSpi(hdaSpi);
				}

				if (daDevices!=null)
				{
					Logger.debug(LOG_HEADER + "set devices hdaSpi to null",null);
					for(Iterator it = daDevices.values().iterator();it.hasNext();)
					{
						HomeDeviceSpiImpl device = (HomeDeviceSpiImpl)it.next();
						device.setHomeDeviceAdminSpi(hdaSpi);
					}
				}
			}
		}
	}

	/**
	 * Returns the controller (if it is created).
	 */
	public HomeDeviceSpiImplController getController()
	{
		return controllerHD;
	}

	/**
	 * Returns the ONVIF factory (if it is tracked).
	 */
	public OnvifFactory getFactory()
	{
		return factory;
	}

	/**
	 * Returns device by its id or null if such device with such id not found.
	 * @param uid
	 * @return device
	 */
	public HomeDeviceSpiImpl getDevice(String uid)
	{
		synchronized (devicesLock)
		{
			return daDevices.get(uid);
		}
	}

	/**
	 * Runs inside PrivilegedRunner so tracker callbacks act with this bundle's privileges; the int
	 * selects the callback.
	 */
	public Object dispatchPrivileged( int methodType, Object param1, Object param2, Object param3, Object param4) throws Exception
	{
		switch(methodType)
		{
			case ADDING_SERVICE:
				return addingService0((ServiceReference)param1);
			case REMOVED_SERVICE:
				removedService0((ServiceReference)param1,param2);
				break;
		}
		return null;
	}

	private static final int ADDING_SERVICE = 0;

	private static final int REMOVED_SERVICE = 1;

	/**
	 * Called when a tracked service appears.
	 */
	public Object addingService(ServiceReference reference)
	{
		try
		{
			return PrivilegedRunner.doPrivileged( null, this, ADDING_SERVICE, reference, null, null, null);
		}
		catch(Exception e)
		{
			Logger.error(LOG_HEADER + "error handling adding service " + reference,e);
		}
		return null;
	}

	private Object addingService0(ServiceReference reference)
	{
		Object service = bc.getService(reference);
		try
		{
			// store service
			if (service instanceof OnvifDiscovery && discoveryService == null)
			{
				Logger.debug(LOG_HEADER + "ONVIF discovery service added",null);
				discoveryService = (OnvifDiscovery)service;
			}
			if (service instanceof OnvifFactory && factory == null)
			{
				Logger.debug(LOG_HEADER + "ONVIF factory service added",null);
				factory = (OnvifFactory)service;
			}

			// factory AND discovery available
			if(factory != null && discoveryService != null && controllerHD == null)
			{
				addControllerHD();
				onvifEventHandler = new OnvifEventHandler(bc,this);
				onvifEventHandler.register();
				Logger.debug(LOG_HEADER + "onvifEventHandler registered",null);
			}
		}
		catch (Exception e)
		{
			Logger.error(LOG_HEADER + "error handling adding service " + service,e);
		}
		return service;
	}

	/**
	 * Called when tracked service is modified.
	 */
	public void modifiedService(ServiceReference reference, Object service)
	{
	}

	/**
	 * Called when tracked service disappears.
	 */
	public void removedService(ServiceReference reference, Object service)
	{
		try
		{
			PrivilegedRunner.doPrivileged( null, this, REMOVED_SERVICE, reference, service, null, null);
		}
		catch(Exception e)
		{
			Logger.error(LOG_HEADER + "error handling removed service " + service,e);
		}
	}

	private void removedService0(ServiceReference reference, Object service)
	{
		try
		{
			// Identity checks ensure only the service actually in use tears down the controller;
			// extra tracked instances are ignored.
			if (service instanceof OnvifDiscovery && discoveryService == service)
			{
				Logger.debug(LOG_HEADER + "OnvifDiscovery service removed",null);
				// The controller is torn down before ungetService so it stops using the service
				// before it is released.
				deinitEventHandlerAndController();
				bc.ungetService(reference);
				discoveryService = null;
			}
			if (service instanceof OnvifFactory && factory == service)
			{
				Logger.debug(LOG_HEADER + "OnvifFactory service removed",null);
				deinitEventHandlerAndController();
				bc.ungetService(reference);
				factory = null;
			}
		}
		catch (Exception e)
		{
			Logger.error(LOG_HEADER + "error handling removed service " + service,e);
		}
	}

	private void deinitEventHandlerAndController()
	{
		if( onvifEventHandler != null)
		{
			onvifEventHandler.unregister();
			onvifEventHandler = null;
			Logger.debug(LOG_HEADER + "onvifEventHandler unregistered",null);
		}
		removeController(isBundleStopping);
	}

	private void addControllerHD()
	{
		// The controller's status is set to 2 (online) only after all existing factory devices are
		// wrapped, all under the lock.
		synchronized (devicesLock)
		{
			Logger.debug(LOG_HEADER + "adding controller home device...",null);

			controllerHD = new HomeDeviceSpiImplController(factory,discoveryService,info,externalDeviceClassesManager,bc);
			controllerHD.initHomeDevice();

			if (hdaSpi!=null)
			{
				controllerHD.setHomeDeviceAdminSpi(hdaSpi);
				hdaSpi.homeDeviceAdded(controllerHD);
			}

			Logger.debug(LOG_HEADER + "controller home device added. Initializing...",null);

			Logger.debug(LOG_HEADER + "add devices from controller...",null);
			// Each device reports itself through the add listener and is stored via addHomeDevice,
			// which skips UIDs already stored.
			Collection<OnvifDevice> driverDevices = factory.getAllDevices();
			Logger.debug(LOG_HEADER + "add " + driverDevices.size() + " devices...",null);
			for (OnvifDevice device : driverDevices)
			{
				addDeviceToFactory(device);
			}

			// status 2: controller is online
			controllerHD.setStatus(2,null,false);
		}
	}

	/**
	 * Builds the wrapper only; it enters daDevices when initHomeDevice calls the listener.
	 */
	protected HomeDeviceSpiImpl addDeviceToFactory(OnvifDevice device){
		HomeDeviceSpiImpl hd = new HomeDeviceSpiImpl(externalDeviceClassesManager,bc);
		hd.setUid(device.getID());
		hd.setOnvifDevice(device);
		hd.initHomeDevice(dev -> addHomeDevice(dev),false);
		return hd;
	}
}
