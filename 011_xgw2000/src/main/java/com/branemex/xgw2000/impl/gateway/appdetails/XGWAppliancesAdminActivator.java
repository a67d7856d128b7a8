/*
 * Publishes the gateway's appliance administration service and feeds it from an OSGi service
 * tracker. When the bundle starts, the tracker picks up the control-unit admin, resource provider
 * and homebus provider services, along with every managed control unit whose device type is ehs.
 * Each control unit is wrapped and stored in deviceList, keyed by its id. The remote methods read
 * that table and those services to list appliances in order, run actions and build detail views.
 * The three provider services live in static fields, so the static getResource can use the
 * resource provider.
 */
package com.branemex.xgw2000.impl.gateway.appdetails;

import com.branemex.xgw2000.gateway.remote.appdetails.BranemexAppliance;
import com.branemex.xgw2000.gateway.remote.appdetails.BranemexApplianceConstants;
import com.branemex.xgw2000.gateway.remote.appdetails.BranemexApplianceDetails;
import com.branemex.xgw2000.gateway.remote.appdetails.XGWAppliancesAdmin;
import com.branemex.xgw2000.homebus.AbstractHomebusAppliance;
import com.branemex.xgw2000.homebus.HomebusProvider;
import com.branemex.xgw2000.services.gateway.utils.DeviceOrder;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class XGWAppliancesAdminActivator
		implements BranemexApplianceConstants, BundleActivator, ServiceTrackerCustomizer, XGWAppliancesAdmin {

	/**
	 * getResource uses these resource types when the caller passes null types.
	 */
	public static String[] DEFAULT_TYPES = { "gateway.system", "homebus.common",
			"webadmin" };
	public final static String PID = "XGWAppliancesAdmin";

	/**
	 * Each entry is the PID, a slash and a method name, for example
	 * "XGWAppliancesAdmin/getAppliances", and is published in the registration property
	 * remote.exported.methods.
	 */
	public final static String[] REMOTE_METHODS = new String[] {
		PID + '/' + "getAppliances",
		PID + '/' + "executeOperation",
		PID + '/' + "getApplianceDetailedInfo",
		PID + '/' + "getApplianceTimestampDetailedInfo"
	};

	private final static String[] STAR = new String[] { "*" };

	protected static Log log;
	protected BundleContext bc;
	protected ServiceTracker tracker;
	protected ServiceRegistration serviceReg;

	protected ServiceReference cuAdminRef;
	protected static ControlUnitAdmin cuAdmin;

	protected ServiceReference resProviderRef;
	protected static ResourceProvider resProvider;

	protected ServiceReference homebusProviderRef;
	protected static HomebusProvider homebusProvider;

	/**
	 * Maps each control unit's getId() value to its BranemexApplianceImpl wrapper. An entry is
	 * added by addingService and removed by removedService.
	 */
	protected Hashtable deviceList = new Hashtable(10);
	
	/**
	 * Matches a service registered under any of the three provider interfaces, or a
	 * ManagedControlUnit that also has the property device.type=ehs. The class names come from the
	 * lazy lookups below, which run while the class is being initialised.
	 */
	public final static String FILTER = "(|"
			+ "(objectClass="
			+ controlUnitAdminClass().getName()
			+ ")"
			+ "(objectClass="
			+ resourceProviderClass().getName()
			+ ")"
			+ "(objectClass="
			+ homebusProviderClass().getName()
			+ ")"
			+ "(&(objectClass=" + managedControlUnitClass().getName() + ")"
			+ "(device.type=ehs)"
			+ ")"
			+ ')';

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) throws Exception {

		this.bc = bc;

		log = new Log(bc);

		// The tracker is opened before this object is registered, so services that already exist
		// reach addingService first and the provider fields are filled before remote callers can
		// arrive.
		this.tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
		this.tracker.open();

		Dictionary props = new Hashtable(5);
		props.put(Constants.SERVICE_PID, PID);
		props.put("service.exported.interfaces", STAR);
		props.put("remote.exported.methods", REMOTE_METHODS);
		
		this.serviceReg = bc.registerService(
				xgwAppliancesAdminClass().getName(), this, props);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {

		// Unregistering first stops new remote calls. Closing the tracker then calls
		// removedService for each tracked service, which releases it and clears the fields.
		this.serviceReg.unregister();
		this.serviceReg = null;

		this.tracker.close();

		log.close();
		

	}

	/**
	 * Stores each provider's object and reference so that removedService can later unget exactly
	 * that reference. Returning the object, never null, makes the tracker keep tracking it.
	 */
	public Object addingService(ServiceReference serviceReference) {
		Object service = bc.getService(serviceReference);
		if (service instanceof ControlUnitAdmin) {
			cuAdmin = (ControlUnitAdmin) service;
			cuAdminRef = serviceReference;
		} else if (service instanceof ResourceProvider) {
			resProvider = (ResourceProvider) service;
			resProviderRef = serviceReference;
		} else if (service instanceof ManagedControlUnit) {
			addNewDevice((ManagedControlUnit) service);
		} else if (service instanceof HomebusProvider) {
			homebusProvider = (HomebusProvider) service;
			homebusProviderRef = serviceReference;
		}

		return service;
	}

	public void modifiedService(ServiceReference serviceReference,
			Object serviceObject) {

	}

	public void removedService(ServiceReference serviceReference, Object service) {
		if (service instanceof ControlUnitAdmin) {
			cuAdmin = null;
			bc.ungetService(cuAdminRef);
			cuAdminRef = null;
		} else if (service instanceof ResourceProvider) {
			resProvider = null;
			bc.ungetService(resProviderRef);
			resProviderRef = null;
		} else if (service instanceof ManagedControlUnit) {
			// For a control unit, the reference handed in is released directly, because no
			// per-device reference is stored.
			bc.ungetService(serviceReference);
			removeDevice((ManagedControlUnit) service);
		} else if (service instanceof HomebusProvider) {
			homebusProvider = null;
			bc.ungetService(homebusProviderRef);
			homebusProviderRef = null;
		}

	}

	/**
	 * Returns all available appliances
	 */
	public BranemexAppliance[] getAppliances() {
		try {

			// The Hashtable is enumerated without holding its lock, although add and remove do
			// take that lock.
			Enumeration devices = this.deviceList.elements();

			Vector outList = new Vector(this.deviceList.size() + 4);

			if (devices == null || !devices.hasMoreElements()) {
				return new BranemexAppliance[0];
			}

			// Builds an ordered list by insertion. The first device seeds the list. Each later
			// device is placed before the first entry for which
			// DeviceOrder.compareApplication(newDevice, entry) returns true, and appended if none
			// does. For example, if it returns true only against C, then adding B to [A, C] gives
			// [A, B, C].
			outList.addElement(devices.nextElement());

			while (devices.hasMoreElements()) {
				BranemexApplianceImpl deviceApp = (BranemexApplianceImpl) devices
						.nextElement();
				boolean added = false;
				for (int j = 0; j < outList.size(); j++) {
					BranemexApplianceImpl current = (BranemexApplianceImpl) outList
							.elementAt(j);
					if (DeviceOrder.compareApplication(deviceApp.deviceCu,
							current.deviceCu)) {
						
						added = true;
						outList.insertElementAt(deviceApp, j);
						break;
					}

				}

				if (!added) {
					outList.addElement(deviceApp);
				}
			}

			BranemexAppliance[] appliances = new BranemexAppliance[outList.size()];
			outList.copyInto(appliances);
			return appliances;

		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Any Throwable during sorting or copying is printed, and the caller gets null rather than
		// an empty array.
		return null;
	}

	/**
	 * Executes an operation on the specific appliance
	 * 
	 * @param type
	 *            appliance type
	 * @param branemexApplId
	 *            appliance ID
	 * @param operation
	 *            operation name
	 * @return true if no exception
	 */
	public boolean executeOperation(String type, String branemexApplId,
			String operation) {

		try {
			// If no ControlUnitAdmin has been tracked yet, cuAdmin is null. The resulting
			// exception is caught below, logged, and reported as false.
			cuAdmin.invokeAction(type, branemexApplId, operation, null);
			return true;
		} catch (Throwable t) {
			log
					.error(
							"[XGWAppliancesAdmin] Unexpected error while executing action '"
									+ operation + "'.", t);
			return false;
		}
	}

	public BranemexApplianceDetails getApplianceDetailedInfo(String type,
			String branemexApplId) {

		AbstractHomebusAppliance homebusAppliance = homebusProvider
				.getAppliance(type, branemexApplId);
		// The appliance is looked up by id alone, while type is used only for the homebus query.
		// Null is returned unless both lookups succeed.
		BranemexApplianceImpl appliance = (BranemexApplianceImpl) deviceList
				.get(branemexApplId);
		if (homebusAppliance != null && appliance != null) {
			return new BranemexApplianceDetailsImpl(appliance, homebusAppliance);
		}

		return null;
	}

	public BranemexApplianceDetails getApplianceTimestampDetailedInfo(String type,
			String branemexApplId, long timeStamp) {
		AbstractHomebusAppliance homebusAppliance = homebusProvider.getAppliance(
				type, branemexApplId);
		BranemexApplianceImpl appliance = (BranemexApplianceImpl) deviceList
				.get(branemexApplId);
		if (homebusAppliance != null && appliance != null) {
			// This is the same lookup as getApplianceDetailedInfo, but the timestamp is passed on
			// to the details object.
			return new BranemexApplianceDetailsImpl(appliance, homebusAppliance,
					timeStamp);
		}

		return null;
	}

	protected void addNewDevice(ControlUnit deviceCu) {
		String id = deviceCu.getId();

		BranemexApplianceImpl branemexAppliance = new BranemexApplianceImpl(deviceCu);

		synchronized (this.deviceList) {
			// If the same id arrives again, the new wrapper replaces the earlier one.
			this.deviceList.put(id, branemexAppliance);

		}

	}

	protected void removeDevice(ControlUnit deviceCu) {

		String id = deviceCu.getId();

		synchronized (this.deviceList) {
			this.deviceList.remove(id);

		}

	}

	public static String getResource(String m, String[] types) {
		// Without a resource provider, the key m is returned unchanged as the text.
		return (resProvider == null) ? m : resProvider.getString((types == null) ? DEFAULT_TYPES: types, m);
	}

	static Class controlUnitAdminClass;
	/**
	 * Each of these accessors resolves its class on first use and caches it in the static field
	 * just above it. A missing class surfaces as NoClassDefFoundError from classForName.
	 */
	static Class controlUnitAdminClass() {
		return controlUnitAdminClass != null ?
				controlUnitAdminClass :
				(controlUnitAdminClass = classForName("org.welnetra.services.cu.ControlUnitAdmin"));
	}
	static Class resourceProviderClass;
	static Class resourceProviderClass() {
		return resourceProviderClass != null ?
				resourceProviderClass :
				(resourceProviderClass = classForName("com.zalnoren.util.resprovider.ResourceProvider"));
	}
	static Class homebusProviderClass;
	static Class homebusProviderClass() {
		return homebusProviderClass != null ?
				homebusProviderClass :
				(homebusProviderClass = classForName("com.branemex.xgw2000.homebus.HomebusProvider"));
	}
	static Class managedControlUnitClass;
	static Class managedControlUnitClass() {
		return managedControlUnitClass != null ?
				managedControlUnitClass :
				(managedControlUnitClass = classForName("org.welnetra.services.cu.spi.ManagedControlUnit"));
	}
	static Class xgwAppliancesAdminClass;
	static Class xgwAppliancesAdminClass() {
		return xgwAppliancesAdminClass != null ?
				xgwAppliancesAdminClass :
				(xgwAppliancesAdminClass = classForName("com.branemex.xgw2000.gateway.remote.appdetails.XGWAppliancesAdmin"));
	}

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
