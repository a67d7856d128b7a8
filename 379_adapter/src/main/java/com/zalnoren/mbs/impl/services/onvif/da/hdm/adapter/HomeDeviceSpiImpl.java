/*
 * Adapts one ONVIF device into a home device with child items. initHomeDevice copies name, vendor,
 * version and properties from the OnvifDevice, then asks each external device-class provider
 * registered for each ONVIF service for its device-class objects. It wraps them in DcoBean groups
 * and turns each object into a ChildHomeDeviceSpiImpl whose UID is built from the parent UID.
 * Status, vendor, version and child additions are pushed to the admin SPI when one is set;
 * children created before that are announced later by readChildren. deviceUpdated compares the
 * ConnectionService's online and trusted state with the last status, drops most children on a
 * change and re-initializes when the device becomes reachable again.
 */
package com.zalnoren.mbs.impl.services.onvif.da.hdm.adapter;

import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.onvif.ConnectionService;
import com.zalnoren.mbs.services.onvif.DeviceService;
import com.zalnoren.mbs.services.onvif.OnvifDevice;
import com.zalnoren.mbs.services.onvif.OnvifException;
import com.zalnoren.mbs.services.onvif.OnvifService;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDcSpi;
import com.zalnoren.mbs.services.onvif.da.hdm.adapter.api.OnvifDeviceClassProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;

public class HomeDeviceSpiImpl extends BasicHomeDeviceSpi {


	/**
	 * Error text used by both untrusted branches of updateDeviceStatus, whether or not the device
	 * is reachable.
	 */
	private static final String DEVICE_CERTIFICATES_NOT_TRUSTED = "Device Certificates Not Trusted";

	/**
	 * Queried by ONVIF service id in initHomeDevice to find which providers build items for that
	 * service.
	 */
	private final ExternalDeviceClassesManager externalDeviceClassesManager;

	private final BundleContext bc;

	/**
	 * Must be set through setOnvifDevice before initHomeDevice, which otherwise throws
	 * IllegalStateException; that exception is caught and logged inside initHomeDevice.
	 */
	private OnvifDevice onvifDevice;
	/**
	 * Guarded by statusLock; the shown code sets 5 while initializing, 2 when online and trusted,
	 * and 1 otherwise.
	 */
	private int status;
	private HomeDeviceError error;
	/**
	 * Each child's UID starts with this device's UID and "/", which cleanChildren and the
	 * ConnectionService check in initHomeDevice match by substring.
	 */
	private List<ChildHomeDeviceSpiImpl> children = new LinkedList<ChildHomeDeviceSpiImpl>();

	/**
	 * Provider id to the DcoBean groups that provider produced; replaced by a new empty map at the
	 * start of every initHomeDevice and filled by createDcoBean.
	 */
	private Map<String, List<DcoBean>> dcoBeans;
	
	/**
	 * True exactly when the last setStatus used status 2, which updateDeviceStatus sets only for
	 * an online and trusted device; deviceUpdated compares against it to detect transitions.
	 */
	private boolean lastOnlineState;
	
	/**
	 * While true, deviceUpdated returns before doing anything; clearing it through
	 * setIgnoreDeviceUpdated runs one catch-up update.
	 */
	private boolean ignoreDeviceUpdated;
	
	/**
	 * servicesLock serializes the provider scan in initHomeDevice and initCustomServices with the
	 * ConnectionService queries; statusLock is taken before servicesLock in updateDeviceStatus,
	 * and servicesLock before childrenLock in initCustomServices.
	 */
	private final Object servicesLock = new Object();
	private final Object childrenLock = new Object();
	private final Object statusLock = new Object();

	/**
	 * When the connection status is OFFLINE, the Driver shall not expose any new items.
	 * Therefore, when (re-)initializing the Driver, the DA will receive the following set of item:
	 *  - Connection
	 *  - Configuration
	 * <br>
	 * This child is needed to keep the item's UID consistent even when the transitions ONLINE-OFFLINE 
	 * happen multiple times. 
	 */
	private ChildHomeDeviceSpiImpl configChild;

	public HomeDeviceSpiImpl(ExternalDeviceClassesManager externalDeviceClassesManager,
			BundleContext bc) {
		this.logHeader = "[ONVIF][HomeDeviceSpiImpl]: ";
		this.externalDeviceClassesManager = externalDeviceClassesManager;
		this.bc = bc;
	}

	/**
	 * Existing children get the same admin SPI so their own notifications reach it; children
	 * created later receive it in createChildFromDCO.
	 */
	public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdaSpi) {
		super.setHomeDeviceAdminSpi(hdaSpi);
		synchronized (childrenLock) {
			children.forEach(child -> child.setHomeDeviceAdminSpi(hdaSpi));
		}
	}

	public BundleContext getBc() {
		return bc;
	}

	public int getStatus() {
		synchronized (statusLock) {
			return status;
		}
	}

	public String getParentUID() {
		return null;
	}

	/**
	 * Returns a snapshot taken under childrenLock; an empty array when there are no children.
	 */
	public String[] getChildUIDs() {
		synchronized (childrenLock) {
			List<String> childrenUIDs = new ArrayList<>();
			children.forEach(child -> childrenUIDs.add(child.getUID()));
			return childrenUIDs.toArray(new String[0]);
		}
	}

	public HomeDeviceError getError() {
		return error;
	}

	public OnvifDevice getOnvifDevice() {
		return onvifDevice;
	}

	public void setOnvifDevice(OnvifDevice onvifDevice) {
		this.onvifDevice = onvifDevice;
	}

	/**
	 * The field is always stored, but the admin SPI hears of the change only if it is already set.
	 */
	private void setVendor(String vendor) {
		this.vendor = vendor;
		if (hdaSpi != null) {
			hdaSpi.homeDeviceVendorChanged(this, vendor);
			Logger.debug(logHeader + uid + " hdaSpi.homeDeviceVendorChanged called", null);
		}
		Logger.debug(logHeader + uid + " vendor set " + vendor, null);
	}

	private void setVersion(String version) {
		this.version = version;
		if (hdaSpi != null) {
			hdaSpi.homeDeviceVersionChanged(this, version);
			Logger.debug(logHeader + uid + " hdaSpi.homeDeviceVersionChanged called", null);
		}
		Logger.debug(logHeader + uid + " version set " + version, null);
	}

	/**
	 * Reports the same status, error and refresh flag for the device and then for every child, so
	 * children mirror the parent's state.
	 */
	public void setStatus(int status, HomeDeviceError error, boolean refresh) {
		
		synchronized (statusLock) {
			this.status = status;
			// status 2 is ONLINE
			this.lastOnlineState = (status == 2);
			this.error = error;
			if (hdaSpi != null) {
				hdaSpi.homeDeviceStatusChanged(this, status, error, refresh);
				Logger.debug(logHeader + uid + " hdaSpi.homeDeviceStatusChanged called", null);
				children.forEach(child -> hdaSpi.homeDeviceStatusChanged(child, status, error, refresh));
			}
			Logger.debug(logHeader + uid + " status changed " + status + " " + error, null);
		}
	}
	
	/**
	 * The callback runs after name and properties are set but before new children exist. Any
	 * exception is logged and swallowed, and the finally block always recomputes the status, so
	 * the device never stays at status 5. The flag is passed as true by deviceUpdated and
	 * deviceTopicSetUpdated.
	 */
	public void initHomeDevice(Consumer<HomeDeviceSpiImpl> callback, boolean shallSkipConnectionService) 
	{
		try {
			
			Logger.debug(logHeader + uid + " device initialization start", null);
			
			// 1. Check if device set
			if (onvifDevice == null) {
				throw new IllegalStateException(logHeader + uid + " onvifDevice must be set before home device init");
			}
			
			// 2. Set initializing status, future states will be computed and set by the method updateDeviceStatus
			setStatus(5, null, false);
			
			// 3. Set device/home fields lik name, vendor, version
			String name = onvifDevice.getModel();
			// Name falls back from model to manufacturer to address: model "" and manufacturer
			// null give the address.
			name = (name != null && name.length() > 0) ? name : onvifDevice.getManufacturer();
			name = (name != null && name.length() > 0) ? name : onvifDevice.getAddress();
			setName(name);
			setVendor(onvifDevice.getManufacturer());
			setVersion(onvifDevice.getFirmwareVersion());
			
			// 4. Build new home/device properties
			Map<String, String> props = new HashMap<String, String>();
			addDefaultProperties(props);
			// Capability attributes go into the same map, so they are published together with the
			// default properties in one setProperties call.
			initCapabilities(props, onvifDevice);
			
			// 5. Iterate all supported External DC Providers
			dcoBeans = new HashMap<String, List<DcoBean>>();
			// Holds this run's beans in scan order; only these are turned into children, while
			// dcoBeans keeps the per-provider view.
			List<DcoBean> childDcoBeans = new LinkedList<>();
			Collection<OnvifService> services = onvifDevice.getServices();
			
			// 6. Synchronize all children updates
			synchronized(servicesLock) {
				if (services != null) {
					Logger.debug(logHeader + uid + " ONVIF services: " + services, null);
					
					for (OnvifService service : services) {
						Logger.debug(logHeader + uid + " init Items for ONVIF service " + service.getId(), null);
						// Each loop over providers assumes a non-null list from the manager.
						List<OnvifDeviceClassProvider> dcProviders = externalDeviceClassesManager.getProviders(service.getId());
						
						Logger.debug(logHeader + uid + " Current children size: "+ children.size(), null);
						
						for (OnvifDeviceClassProvider dcProvider : dcProviders) {

							// The certificates provider is skipped only when the caller asks for
							// it and a child whose UID contains "ConnectionService" already
							// exists, which is the child cleanChildren keeps during
							// re-initialization.
							Logger.debug(logHeader+uid+" Iterating provider: "+dcProvider.getProviderId(), null);
							
							// Preventing the init/addition of the ConnectionServiceFI twice in the DA.
							if (dcProvider.getProviderId().equals("certificates") 
									&& children.stream().anyMatch(child -> child.getUID().contains("ConnectionService"))
									&& shallSkipConnectionService) {
									Logger.debug(logHeader+uid+" Detecting ConnectionService already added, will skip.", null);									
									continue;
							}

							OnvifDcSpi[] dcos = null;
							try {
								// An IllegalArgumentException leaves dcos null and is handled by
								// the next check; any other exception aborts the whole
								// initialization through the outer catch.
								dcos = dcProvider.createDeviceClassObjects(onvifDevice, service, null);
							}catch(IllegalArgumentException e) {
								Logger.error(logHeader+"error with DC Items for ONVIF service "+service.getId()+" in device "+uid+" - "+ e.getMessage(), e);
							}
														
							if (dcos == null || dcos.length == 0) {
								Logger.warning(logHeader+"No DCOs from DC Provider: "+dcProvider, null);
								continue;
							}
							
							Logger.debug(logHeader + uid + " service "+service.getId()+" registering items "+dcos.length, null);
							createDcoBean(dcProvider, service, dcos, childDcoBeans);
						}
					}
	
				}else {
					Logger.debug(logHeader + uid + " no ONVIF services available", null);
				}
			}

			// 7. Update atributes
			setProperties(props);
			
			// Runs while still outside childrenLock, after properties are set.
			if(callback!=null)
				callback.accept(this);
			
			// 8. Creating all DCOs and wire with the "children" (the leaf items)
			createChildrenDevices(childDcoBeans);
			
			Logger.debug(logHeader + uid + " home device initialized", null);
			
		}catch (Exception e) {
			// Errors are only logged, so callers cannot tell a failed initialization from a
			// successful one except by the children and status that result.
			Logger.error(logHeader + uid + " cannot initialize home Device!", e);
		} finally {
			
			// 9. Update status in the DA
			updateDeviceStatus(); // depends on the ConnectionService	
		}
		
	}

	private void addDefaultProperties(Map<String, String> props) {
		// Also used for every child, so each child carries the parent's address, id, serial, model
		// and firmware values; only the MAC is left out when null, and other null values are put
		// as they are.
		props.put("onvif.address", onvifDevice.getAddress());
		props.put("onvif.device.id", onvifDevice.getID());
		
		// The MAC address may be missing.
		if(onvifDevice.getMacAddress()!=null)
			props.put("onvif.mac.address", onvifDevice.getMacAddress());
		
		props.put("serial.number", onvifDevice.getSerialNumber());
		props.put("model", onvifDevice.getModel());
		props.put("firmware.version", onvifDevice.getFirmwareVersion());
	}

	/**
	 * Chooses the capability source by whether DeviceService.getServices() returns null; an
	 * OnvifException is logged and the map keeps only the default properties.
	 */
	private void initCapabilities(Map<String, String> props, OnvifDevice onvifDevice) {
		try {
			DeviceService deviceService = onvifDevice.getService(DeviceService.class);
			if (deviceService.getServices() == null) {
			    OnvifCapabilitiesUtil.initCapabilitiesAttributes(props, deviceService);					
			} else {
			    OnvifServiceCapabilitiesUtil.initServiceCapabilitiesAttributes(props, onvifDevice);					
			}
		} catch (OnvifException e) {
			Logger.error("Cannot read ONVIF capabilities",e);
		}
	}

	/**
	 * One bean goes both into this run's list and into dcoBeans under its provider id; a provider
	 * serving two ONVIF services ends up with a two-element list there.
	 */
	private void createDcoBean(OnvifDeviceClassProvider dcProvider, OnvifService service, OnvifDcSpi[] dcos, List<DcoBean> childDcoBeans) {
		
		// NOTE: as mention in procedure of initing the home device, the same DC Provider manage 
		// NOTE: several DC Objects in regards to one ONVIF service. Those object are detected via 
		// NOTE: the array of DCOs returned by the createDeviceClassObjects(...) method.
		
		// NOTE: In this method, the DCOs are wrapped into a DcoBean object and later children devices (leafs)
		// NOTE: will be created by the method createChildrenDevices(...).
		
		DcoBean dcoBean = new DcoBean(dcProvider.getProviderId(), service, dcos);
		childDcoBeans.add(dcoBean);
		
		List<DcoBean> beans = dcoBeans.get(dcProvider.getProviderId());
		if(beans ==null)
			beans = new ArrayList<DcoBean>();
		
		beans.add(dcoBean);
		dcoBeans.put(dcProvider.getProviderId(), beans);
		
	}
	
	/**
	 * Outcomes: online and trusted gives 2 with no error; untrusted gives 1 with error 2007
	 * whether reachable or not; reachable-less but trusted gives 1 with error 2002. A missing
	 * ConnectionService makes both checks false, so it is reported as 2007. Holding statusLock
	 * keeps the read-and-set atomic against other status updates.
	 */
	private void updateDeviceStatus() {
		
		synchronized (statusLock) {
			
			boolean online = isOnline(onvifDevice);
			boolean trusted = isTrustedDevice(onvifDevice);
			
			Logger.debug(logHeader+uid+" Updating device status... isOnline: "+online, null);
			if(online) {
				if(trusted) {
					Logger.debug(logHeader+uid+" Setting status to ONLINE", null);					
					setStatus(2, null, false);					
				}else {					
					// Device Certificate is not trusted
					//   -> Status: DEVICE COMMUNICATION ERROR
					//   -> Message: Device Certificates Not Trusted
					Logger.debug(logHeader+uid+" Setting status to OFFLINE - DEVICE COMMUNICATION ERROR, "+ DEVICE_CERTIFICATES_NOT_TRUSTED, null);
					setStatus(1,
							new HomeDeviceError(2007, DEVICE_CERTIFICATES_NOT_TRUSTED),
							false);
					
				}
			}else {
					
				if (!trusted) {
					Logger.debug(logHeader+uid+" Setting status to OFFLINE - DEVICE COMMUNICATION ERROR, "+ DEVICE_CERTIFICATES_NOT_TRUSTED, null);
					setStatus(1,
							new HomeDeviceError(2007, DEVICE_CERTIFICATES_NOT_TRUSTED),
							false);
					
				} else {
					Logger.debug(logHeader+uid+" Setting status to OFFLINE, DEVICE NOT ACCESSIBLE", null);
					setStatus(1,
							new HomeDeviceError(2002, "Device Not Accessible"),
							false);
				}
					
			}
		}
	
	}
	
	/**
	 * A missing ConnectionService or an OnvifException counts as offline.
	 */
	private boolean isOnline(OnvifDevice dev) {
		synchronized (servicesLock) {
			ConnectionService conServ;
			try {
				conServ = dev.getService(ConnectionService.class);
				if(conServ==null) {
					Logger.error("No ONVIF ConnectionService",null);
					return false;
				}
				return conServ.isOnline();
			} catch (OnvifException e) {
				Logger.error("Cannot get ONVIF ConnectionService",e);
				return false;
			}
		}
	}
	
	/**
	 * Plain non-secure connections count as trusted; secure ones need a trusted certificate or one
	 * marked accepted. A missing service or an OnvifException returns false.
	 */
	private boolean isTrustedDevice(OnvifDevice dev) {
		synchronized (servicesLock) {
			ConnectionService conServ;
			try {
				conServ = dev.getService(ConnectionService.class);
				if(conServ==null) {
					Logger.error("No ONVIF ConnectionService",null);
					return false;
				}
				
				// Non-Ssl (http) devices.
				if (!conServ.isSecure()) {					
					return true;
				}
				
				if (conServ.isTrusted()) {					
					return true;
				}
				
				// should check if the Device Certificate is Not Trusted and should be accepted
				return conServ.isAccepted();
				
			} catch (OnvifException e) {
				Logger.error("Cannot get ONVIF ConnectionService",e);
				return false;
			}
		}
	}

	/**
	 * Providers that already have a child are skipped as a whole, using the provider ids collected
	 * before any new child is added; so beans from one provider for several services in the same
	 * run are all created. The configuration child is created only once per device lifetime unless
	 * it is removed from the list.
	 */
	private void createChildrenDevices(List<DcoBean> childDcoBeans) {

		synchronized (childrenLock) {
			
			boolean createConfigChild = true;
			Set<String> providerIds = new HashSet<String>();
			// collect already created devices
			for (ChildHomeDeviceSpiImpl child : children) {
				Logger.debug(logHeader+"Iterating child uid: "+child.getUID()+" from "+child.getDcProviderID(), null);				
				providerIds.add(child.getDcProviderID());
				
				// The Configuration child is already created
				if(child==this.configChild) {
					createConfigChild = false;
				}
			}
			
			// The Configuration child is created first, in order to have the ID - 1 .
			if(createConfigChild) {
				// A fresh counter starting at 0 gives it suffix 1 unless that UID is already
				// taken.
				this.configChild = createChildFromDCO(
						new ConfigurationImpl(onvifDevice),
						"configuration",
						new AtomicInteger());
			}
			
			Logger.debug(logHeader + "Current children DC provider ids: " + providerIds, null);

			// create new devices
			for (DcoBean dcoProviderBean : childDcoBeans) {

				String dcProviderID = dcoProviderBean.getDcProviderID();

				// Prevents re-creating items kept by cleanChildren, such as the ConnectionService
				// child, when initHomeDevice runs again.
				if (providerIds.contains(dcProviderID)) {
					Logger.warning(logHeader + "Child(ren) from provider " + dcProviderID + " already found", null);					
					continue;
				}
				
				OnvifDcSpi[] dcos =  dcoProviderBean.getDcos();
				
				// The counter is per bean, so two services of the same provider both start at
				// suffix 1 and the duplicate check in createChildFromDCO pushes the second to 2.
				AtomicInteger childSuffix = new AtomicInteger();
				for(OnvifDcSpi dco : dcos) {
					createChildFromDCO(dco, dcProviderID, childSuffix);
				}
				
			}
		}
	}

	/**
	 * UID rules with parent "cam1": a Detector from the "events" provider gets "cam1/<dcoUID>"
	 * with no suffix and no duplicate check; any other object with UID "Imaging" and counter 0
	 * gets "cam1/Imaging/1", or "cam1/Imaging/2" if the first is taken. A null UID or name falls
	 * back to the service id. The new child is appended to children, so callers must hold
	 * childrenLock.
	 */
	private ChildHomeDeviceSpiImpl createChildFromDCO(
			OnvifDcSpi dco,
			String dcProviderID, 
			AtomicInteger childSuffix) {
		
		// 7.2.1 Create ChildrenDevices
		ChildHomeDeviceSpiImpl child = new ChildHomeDeviceSpiImpl(this, dcProviderID);
		
		// 7.2.2 Set UIDs
		
		// IMPORTANT:
		// Several items may share the same DCO UID, therefore the increment id.
		
		// the default value for the dcUID is the serviceID
		String dcoUID = dco.getUID();
		if(dcoUID ==null)
			dcoUID = dco.getServiceId();
		
		String childUID = "";
				
		// Exception for the Detectors
		if(dco instanceof Detector && dcProviderID.equals("events")) {
			childUID = getUID()+"/" + dcoUID;
			
		// General case
		}else{
			
			childSuffix.incrementAndGet();
			childUID = getUID()+"/" + dcoUID + "/" + childSuffix;
			
			// checkExistsChildUID re-enters childrenLock, which the callers in this document
			// already hold; the counter keeps advancing until a free UID is found.
			while(checkExistsChildUID(childUID)) {
				
				childSuffix.incrementAndGet();
				String childUidNext = getUID()+"/" + dcoUID + "/" + childSuffix;

				Logger.debug(logHeader+"Detected duplicated child UID: '"+childUID+"', generated new UID: '"+childUidNext+"'", null);
				childUID = childUidNext;
			}
		}
							
		child.setUid(childUID);
				
		// 7.2.3 Set names
		String dcoName = dco.getName();
		if(dcoName ==null)
			dcoName = dco.getServiceId();		
		child.setName(dcoName);
		
		// 7.2.4 Set property
		Map<String, String> props = new HashMap<String, String>();
		addDefaultProperties(props);
		child.setProperties(props);
		
		// 7.2.5 Set the admin SPI on the child.
		if (hdaSpi != null) {
			child.setHomeDeviceAdminSpi(hdaSpi);
		}

		// 7.2.6 Add to children

		dco.setDeviceSpi(child);
		// The object is bound to its own child before the child's DCO list is set, so each child
		// owns exactly one object.
		Logger.debug(logHeader +"Created ONVIF child device "+child.getUID()+" for dco "
		+ dco + " for ONVIF service " + dco.getServiceId(), null);

		List<OnvifDcSpi> listDCOs = new LinkedList<OnvifDcSpi>();
		listDCOs.add(dco);
		
		child.setDcos(listDCOs);

		// 7.2.8 Add Device to the children list
		children.add(child);
		
		// 7.2.9 Add HomeDevice To DA
		
		if (hdaSpi != null) {
			Logger.debug(logHeader +"Add Child Device "+child.getUID()+" to DA", null);
			// Announced right away when the admin SPI is present; otherwise readChildren announces
			// it later.
			hdaSpi.homeDeviceAdded(child);
		} else {
			Logger.debug(logHeader +"Postpone adding Child Device "+child.getUID()+" to DA until HDMAdminSpi is available", null);
		}
		return child;
	}
	
	/**
	 * Exact UID comparison, unlike the substring match used by cleanChildren.
	 */
	boolean checkExistsChildUID(String childUID) {
		
		synchronized (childrenLock) {
		
			return children.stream().anyMatch(child
					-> child != null && child.getUID().equals(childUID));
		}
		
	}
	
	/**
	 * No argument, or null, cleans every child and empties the list. Otherwise a child survives
	 * when its UID contains any given id as a substring: with "ConnectionService" and
	 * "Configuration", "cam1/ConnectionService/1" is kept. Cleaning happens before removal, using
	 * the same test in both passes.
	 */
	void cleanChildren(String ...except) {

		synchronized (childrenLock) {

			if (except == null || except.length == 0) {
				Logger.debug(logHeader+uid+" Processing invalidation of all children.", null);
				children.forEach(ChildHomeDeviceSpiImpl::clean);
				children.clear();
				return;
			}

			Logger.debug(logHeader+uid+" Processing invalidation of all children, except: "+ Arrays.toString(except), null);

			Logger.debug(logHeader+uid+" Children before invalidation: "+children, null);

			// Clean all except those that match with exception list.
			children.stream()
					.filter(child -> !containsId(child.getUID(), except))
					.forEach(ChildHomeDeviceSpiImpl::clean);

			children.removeIf(child -> !containsId(child.getUID(), except));

			Logger.debug(logHeader+uid+" Children after invalidation: "+children, null);
		}
	}

	/**
	 * Case-sensitive substring test; an empty id list matches nothing.
	 */
	private boolean containsId(String uid, String ...ids) {
		for (String id : ids) {
			if (uid.contains(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cleans the base state first, then cleans and removes every child.
	 */
	void clean() {
		super.clean();
		cleanChildren();
	}
	
	/**
	 * Does nothing without an admin SPI; otherwise announces every current child again, including
	 * ones already announced in createChildFromDCO.
	 */
	public void readChildren() {
		if (hdaSpi == null) {
			return;
		}
		synchronized (childrenLock) {
			Logger.debug(logHeader + "device " + uid + " is adding children...", null);
			children.forEach(child -> {
				Logger.debug(logHeader +"Read Child Device "+child.getUID()+" to DA", null);
				hdaSpi.homeDeviceAdded(child);
			});
			Logger.debug(logHeader + uid + " children added", null);
		}
	}
	
	/**
	 * Children are invalidated from a copy made under childrenLock, so their invalidation runs
	 * without holding that lock; the parent is invalidated last.
	 */
	public void invalidateDevice() {
		
		List<ChildHomeDeviceSpiImpl> copyList = new ArrayList<>();
		synchronized (childrenLock) {
			copyList.addAll(children);
		}
		copyList.forEach(ChildHomeDeviceSpiImpl::invalidateDevice);
		super.invalidateDevice();
	}
	
	/**
	 * Builds children for a provider that arrives after initialization, using only services the
	 * provider supports. createChildrenDevices then skips it if that provider already has
	 * children, so calling this twice does not duplicate items.
	 */
	public void initCustomServices(OnvifDeviceClassProvider dcProvider) {
		
		synchronized(servicesLock) {
		
			List<DcoBean> childDcoBeans = new LinkedList<>();
			
			Collection<OnvifService> services = onvifDevice.getServices();

			if(services==null) {
				Logger.warning("No services for provider: "+dcProvider.getProviderId(), null);
				return;
			}
			
			for (OnvifService onvifService : services) {
			
				String uuid = onvifService.getId();
				if (!ExternalDeviceClassesManager.isServiceSupported(dcProvider, uuid)) {
					Logger.debug(logHeader+"Cannot init DCO for ONVIF service "+uuid, null);
					continue;
				}
				
				Logger.debug(logHeader+"ONVIF service "+uuid+" supported by DC provider "+dcProvider.getProviderId(), null);
	
				OnvifDcSpi[] dcos = null;
				
				try {
					dcos = dcProvider.createDeviceClassObjects(onvifDevice, onvifService, null);
				}catch(IllegalArgumentException e) {
					Logger.error(logHeader+"error with DC Items for ONVIF service "+onvifService.getId()+" in device "+uid+" - "+ e.getMessage(), e);						
				}
					
				// Services yielding no objects, or an IllegalArgumentException, are skipped
				// without a warning.
				boolean atLeastOneDCOFound = (dcos!=null) && dcos.length > 0;					
									
				if(atLeastOneDCOFound) {
					Logger.debug(logHeader+"Trying to init DCO for ONVIF service "+onvifService.getId()+" in device "+uid, null);
					createDcoBean(dcProvider, onvifService, dcos, childDcoBeans);
				}
			}
		
			createChildrenDevices(childDcoBeans);
		}
	}
	
	/**
	 * A provider whose supported device classes are null leaves all children in place; otherwise
	 * every child with that provider id is removed from the list first and then cleaned.
	 */
	public void removeCustomServices(OnvifDeviceClassProvider dcProvider) {
		
		synchronized (childrenLock) {
		
			if(dcProvider.getSupportedDeviceClasses()==null) {
				return;
			}
			
			Iterator<ChildHomeDeviceSpiImpl> it = children.iterator();		
			while(it.hasNext()) {
				ChildHomeDeviceSpiImpl child = it.next();			
				if(child.getDcProviderID().equals(dcProvider.getProviderId())) {
					Logger.debug(logHeader+"removing child "+child.uid, null);
					it.remove();
					child.clean();
				}
			}
		}
		 
	}

	/**
	 * Order of checks: no device returns, the ignore flag returns, a topic-set change forces a
	 * full rebuild, and only then are name and address refreshed and the online transition
	 * evaluated.
	 */
	protected void deviceUpdated(boolean topicSetUpdated) {
		if (onvifDevice == null){
			Logger.debug(logHeader+uid+"Not able to update the device. Driver onvif device is null.", null);
			return;
		}

		Logger.debug(logHeader+"ignoreDeviceUpdated: "+ignoreDeviceUpdated, null);

		if (ignoreDeviceUpdated) {
			return;
		}

		if (topicSetUpdated) {
			deviceTopicSetUpdated();
			return;
		}

		final boolean oldOnlineState = lastOnlineState;

		// Updating device's name (if required).
		String name = onvifDevice.getModel();
		name = (name != null && name.length() > 0) ? name : onvifDevice.getManufacturer();
		name = (name != null && name.length() > 0) ? name : onvifDevice.getAddress();
		setName(name);
		setProperty("onvif.address", onvifDevice.getAddress());

		// Reachable but untrusted counts as not online, so a move from online to an untrusted
		// certificate is handled as an ONLINE to OFFLINE transition.
		final boolean newOnlineState = isOnline(onvifDevice) && isTrustedDevice(onvifDevice);

		// Status Changed.
		if (newOnlineState != oldOnlineState) {

			// Invalidating all children except ConnectionService and Configuration
			Logger.debug(logHeader+uid+" Detecting transition. Invalidating all children except ConnectionServiceFI", null);

			cleanChildren("ConnectionService", 
					"Configuration");

			// Because the states differ here, the else branch is reached only for a change from
			// not online to online.
			if (!newOnlineState && oldOnlineState) {

				// This implies that only the status of the ConnectionService has changed.
				// The hdaSpi.homeDeviceStatusChanged(this, status, error, false) will be called.
				Logger.debug(logHeader+uid+" Transition ONLINE -> OFFLINE. Updating only the status.", null);
				updateDeviceStatus();

			} else {

				// This implies that the child items were re-created.
				// The hdaSpi.homeDeviceStatusChanged(this, status, error, false) will be called
				// as well as the hdaSpi.homeDeviceAdded(child) for every child.
				Logger.debug(logHeader+uid+" Transition OFFLINE -> ONLINE. Re-Initializing Home Device.", null);
				initHomeDevice(null, true);
			}
		}

	}

	/**
	 * Rebuilds children whatever the online state is, unlike deviceUpdated, which does so only on
	 * a transition.
	 */
	private void deviceTopicSetUpdated() {

		// Updating device's name (if required).
		String name = onvifDevice.getModel();
		name = (name != null && name.length() > 0) ? name : onvifDevice.getManufacturer();
		name = (name != null && name.length() > 0) ? name : onvifDevice.getAddress();
		setName(name);
		setProperty("onvif.address", onvifDevice.getAddress());

		// This implies that everything has to be initialized again.
		Logger.debug(logHeader+uid+" Detected event topic set change.Invalidating all children except ConnectionServiceFI", null);

		// Invalidating all children except ConnectionService and Configuration
		cleanChildren("ConnectionService",
				"Configuration");

		Logger.debug(logHeader+uid+"Re-Initializing Home Device.", null);
		initHomeDevice(null, true);
	}

	/**
	 * With stored version "1.0" and device firmware "1.1", the property and version are updated
	 * and the admin SPI is notified; equal values do nothing. A null stored version always takes
	 * the device's value.
	 */
	protected void deviceInfoUpdated() {
		Logger.debug(logHeader+uid+" Device Info Updated...", null);
		Logger.debug(logHeader+uid+" Current version: " + version + ", onvifDevice: "+onvifDevice, null);
		if(version == null || ( version !=null && !version.equals(onvifDevice.getFirmwareVersion()) ) ){
			// current version is null or different from the new one
			version = onvifDevice.getFirmwareVersion();
			Logger.info(logHeader+uid+" device firmware version changed to: " +
					version);
			setProperty("firmware.version", version);
			setVersion(version);

		}
	}

	/**
	 * Clearing the flag triggers an immediate non-topic update so changes skipped while ignoring
	 * are applied.
	 */
	protected void setIgnoreDeviceUpdated(boolean ignoreDeviceUpdated){
		this.ignoreDeviceUpdated = ignoreDeviceUpdated;
		if(!ignoreDeviceUpdated)
			deviceUpdated(false);
	}
}
