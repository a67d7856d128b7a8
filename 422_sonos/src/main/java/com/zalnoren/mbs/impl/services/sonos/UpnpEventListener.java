/*
 * Bridges the OSGi UPnP layer to SonosManagerImpl. A ServiceTracker on UPnPDevice services whose
 * manufacturer contains "Sonos" turns each root device into a SonosDeviceImpl for the manager.
 * Embedded devices are attached to their parent, or parked in children until the parent is
 * tracked. The same object is registered as a UPnPEventListener for six service ids; each event
 * for a known device is queued, and one EventThread passes queued events in order to that device's
 * handleEvent, so notifyUPnPEvent returns without running the handler. close stops the tracker,
 * the registration and the thread.
 */
package com.zalnoren.mbs.impl.services.sonos;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpnpEventListener implements UPnPEventListener, SonosConstants, ServiceTrackerCustomizer<UPnPDevice, UPnPDevice> {
	static final String TRACKER_FILTER = "(&(" + UPnPDevice.MANUFACTURER + "=*" + "Sonos" + "*)" + "(" + Constants.OBJECTCLASS + "=" + UPnPDevice.class.getName() + "))";
	/**
	 * Event subscription filter: any device UDN combined with one of the six service ids; only
	 * events that match it are delivered to notifyUPnPEvent.
	 */
	static final String UPNP_FILTER = "(&(UPnP.device.UDN=*)" + "(|" +
					"(UPnP.service.id=urn:upnp-org:serviceId:AVTransport)" +
					"(UPnP.service.id=urn:upnp-org:serviceId:ContentDirectory)" +
					"(UPnP.service.id=urn:upnp-org:serviceId:DeviceProperties)" +
					"(UPnP.service.id=urn:upnp-org:serviceId:RenderingControl)" +
					"(UPnP.service.id=urn:upnp-org:serviceId:ZoneGroupTopology)" +
					"(UPnP.service.id=urn:upnp-org:serviceId:GroupRenderingControl)" +
					")" +
				")";

	private static final Logger LOG = LoggerFactory.getLogger(UpnpEventListener.class);
	
	private SonosManagerImpl sonosManager;
	
	private ServiceRegistration<UPnPEventListener> reg = null;
	private ServiceTracker<UPnPDevice, UPnPDevice> tracker = null;
	private BundleContext bc;
	/**
	 * Child devices waiting for their parent, keyed by parent UDN without "uuid:". Each entry is
	 * {childUdn, UPnPDevice}.
	 */
	private Map<String, List<Object[]>> children = new ConcurrentHashMap<String, List<Object[]>>();
	private EventThread eventThread = null;
		
	/**
	 * The event thread starts before tracking, and tracker.open calls addingService for devices
	 * already present. The event listener is registered last, so existing devices are in the
	 * manager before events arrive; events for unknown devices are dropped.
	 */
	public UpnpEventListener(SonosManagerImpl sonosManager, BundleContext bc) {
		this.bc = bc;
		this.sonosManager = sonosManager;
		this.eventThread = new EventThread("Sonos event thread");
		this.eventThread.startRunning();
		try {
			tracker = new ServiceTracker<UPnPDevice, UPnPDevice>(bc, bc.createFilter(TRACKER_FILTER), this);
			tracker.open();
		} catch(InvalidSyntaxException e) {
			LOG.error("[SONOS] Error creating tracker", e);
		}
		register();
	}

	private void register() {
		Dictionary<String, Object> props = new Hashtable<String, Object>(3);
		try {
			props.put(UPnPEventListener.UPNP_FILTER, bc.createFilter(UPNP_FILTER));
			reg = bc.registerService(UPnPEventListener.class, this, props);
			LOG.debug("[SONOS] UPnP Listener registered");
		} catch(InvalidSyntaxException e) {
			LOG.error("[SONOS] Error registering UPnP Listener", e);
		}
	}
	
	/**
	 * Tracker first so no devices are added, then unregistering so no events are delivered, then
	 * the thread is stopped and joined.
	 */
	protected void close() {
		if(tracker != null) {
			tracker.close();
			tracker = null;
		}
		if(reg != null) {
			reg.unregister();
			reg = null;
		}
		eventThread.stopRunning();
		eventThread = null;
		sonosManager = null;
	}
	
	@Override
	public void notifyUPnPEvent(String deviceId, String serviceId, Dictionary events) {
		LOG.debug("[SONOS] New Sonos Event: "+deviceId+" serviceId: "+serviceId+" events: "+events);
		// Reduces the UDN to the root device id. For "uuid:RINCON_ABC_MR" the search for "_"
		// starts at index 13, finds one at 15, and keeps indexes 5 to 14, giving "RINCON_ABC".
		// "uuid:RINCON_ABC" becomes "RINCON_ABC".
		if(deviceId.startsWith("uuid:RINCON_")) {
			if(deviceId.substring("uuid:RINCON_".length()+1).indexOf("_") != -1) {
				deviceId = deviceId.substring("uuid:".length(), deviceId.indexOf("_","uuid:RINCON_".length()+1));
			} else  {
				deviceId = deviceId.substring("uuid:".length());
			}
		}
		if(sonosManager != null) {
			SonosDeviceImpl device = sonosManager.getDevice(deviceId);
			if(device==null) {
				return;
			}
			EventObject eo = new EventObject(device, serviceId, events);
			eventThread.addEvent(eo);
		}
	}

	@Override
	public UPnPDevice addingService(ServiceReference<UPnPDevice> reference) {
		UPnPDevice dev = bc.getService(reference);
		String udn = (String) reference.getProperty(UPnPDevice.UDN);
		udn = udn.substring("uuid:".length());
		String parentUdn = (String) reference.getProperty(UPnPDevice.PARENT_UDN);
		String name = (String) reference.getProperty(UPnPDevice.FRIENDLY_NAME);
		
		LOG.debug("[SONOS] Tracked new device with udn: {} and parent udn: {}", udn, parentUdn);
		if(parentUdn == null || parentUdn.equals("")) {
			String ip = (String) reference.getProperty("UPnP.device.IP");
			SonosDeviceImpl device = new SonosDeviceImpl(udn, dev, name, ip, sonosManager);
			// Waiting children are attached before addDevice, so listeners see the device with its
			// children.
			List<Object[]> l = children.remove(udn);
			if(l != null) {
				for(Object[] obj : l) {
					device.addChild((String)obj[0], (UPnPDevice)obj[1]);
				}
			}
			sonosManager.addDevice(device);
		} else {
			parentUdn = parentUdn.substring("uuid:".length());
			SonosDeviceImpl device = sonosManager.getDevice(parentUdn);
			if(device != null) {
				device.addChild(udn, dev);
			} else {
				// parent not tracked yet: keep the child until it appears
				List<Object[]> l = children.get(parentUdn);
				if(l == null) {
					l = new LinkedList<Object[]>();
					children.put(parentUdn, l);
				}
				l.add(new Object[] {udn, dev });
			}
		}
		return dev;
	}
	
	/**
	 * Writes each service's actions with their input, output and return argument names, and each
	 * state variable with its Java type, as a single debug message.
	 */
	private void dumpDevice(UPnPDevice device) {
		StringBuffer buff = new StringBuffer();
		UPnPService[] services = device.getServices();
		buff.append("SERVICES\n");
		for(int i=0; i<services.length; i++) {
			buff.append(services[i].getId()).append("\n");
			UPnPAction[] actions = services[i].getActions();
			buff.append("ACTIONS\n");
			for(int j=0;j<actions.length;j++) {
				String[] inputArgs = actions[j].getInputArgumentNames();
				if(inputArgs != null) {
					buff.append(actions[j].getName()).append(" input args: ");
					for(int k=0; k<inputArgs.length; k++) {
						buff.append(inputArgs[k]).append(", ");
					}
				}
				String[] outputArgs = actions[j].getOutputArgumentNames();
				if(outputArgs != null) {
					buff.append("outputArgs: ");
					for(int k=0; k<outputArgs.length; k++) {
						buff.append(outputArgs[k]).append(", ");
					}
				}
				String returnArg = actions[j].getReturnArgumentName();
				if(returnArg != null) {
					buff.append("returnArg: ");
					buff.append(returnArg);
				}
				buff.append("\n");
			}
			UPnPStateVariable[] vars = services[i].getStateVariables();
			buff.append("VARIABLES\n");
			for(int j=0; j<vars.length; j++) {
				buff.append(vars[j].getName()).append(": ").append(vars[j].getJavaDataType()).append("\n");
			}
		}
		LOG.debug("[SONOS] dumpDevice: "+buff.toString());
	}
	
	@Override
	public void modifiedService(ServiceReference<UPnPDevice> reference, UPnPDevice service) {
		//not interested
		
	}

	@Override
	public void removedService(ServiceReference<UPnPDevice> reference, UPnPDevice service) {
		String udn = (String) reference.getProperty(UPnPDevice.UDN);
		udn = udn.substring("uuid:".length());
		String parentUdn = (String) reference.getProperty(UPnPDevice.PARENT_UDN);
		if(parentUdn == null || parentUdn.equals("")) {
			children.remove(udn);
			sonosManager.removeDevice(udn);
		} else {
			parentUdn = parentUdn.substring("uuid:".length());
			synchronized(children) {
				if(children.containsKey(parentUdn)) {
					List<Object[]> l = children.get(parentUdn);
					Iterator<Object[]> it = l.iterator();
					while(it.hasNext()) {
						Object[] obj = it.next();
						if(udn.equals(obj[0])) {
							it.remove();					
							break;
						}
					}
					if(l.size() == 0) {
						children.remove(parentUdn);
					}
				}
			}
			SonosDeviceImpl device = sonosManager.getDevice(parentUdn);
			if(device != null) {
				device.removeChild(udn);
			}
		}
		bc.ungetService(reference);
	}

	private class EventObject {
		SonosDeviceImpl device;
		String serviceId;
		Dictionary events;
		EventObject(SonosDeviceImpl device, String serviceId, Dictionary events) {
			this.device = device;
			this.serviceId = serviceId;
			this.events = events;
		}
	}
	
	/**
	 * Single consumer of the event queue; eventQueue is both the lock and the wait/notify monitor.
	 */
	private class EventThread extends Thread {
		private boolean running = false;
		private Queue<EventObject> eventQueue = new LinkedList<EventObject>();
		EventThread(String name) {
			super(name);
		}
		
		void startRunning() {
			running = true;
			start();
		}
		
		/**
		 * Drops pending events and wakes a waiting run loop, then waits up to 10 seconds for the
		 * thread to end.
		 */
		void stopRunning() {
			running = false;
			synchronized(eventQueue) {
				eventQueue.clear();
				eventQueue.notify();
			}
			try {
				eventThread.join(10000);
			} catch (Exception e) {
				LOG.error("[SONOS] Error joining eventThread", e);
			}
		}
		
		/**
		 * Notifies only on the empty-to-one change, since the consumer waits only while the queue
		 * is empty. One consumer means one notify is enough.
		 */
		void addEvent(EventObject eo) {
			synchronized(eventQueue) {
				LOG.debug("[SONOS] Add entry to eventQueue: {}", eo);
				eventQueue.add(eo);
				if(eventQueue.size() == 1) {
					eventQueue.notify();
				}
			}
		}
		
		/**
		 * Takes one event under the lock and handles it outside it, so addEvent is not blocked
		 * during handleEvent. A failing event is logged and the loop goes on.
		 */
		public void run() {
			while(running) {
				EventObject eo = null;
				try {
					synchronized(eventQueue) {
						while(running && eventQueue.size() == 0) {
							try {
								LOG.debug("[SONOS] EventQueue empty. wait...");
								eventQueue.wait();
							} catch (Exception e) {
								LOG.error("[SONOS] Error waiting eventQueue", e);
							}
						}
						// After a wake-up caused by stopRunning the queue is empty, so eo stays
						// null and the loop exits.
						if(eventQueue.size() > 0) {
							eo = eventQueue.remove();
						}
					}
					if(eo != null) {
						LOG.debug("[SONOS] Processing eventQueue entry {} " +eo);
						eo.device.handleEvent(eo.serviceId, eo.events);
					}
				} catch(Exception e) {
					LOG.error("[SONOS] Error processing event {}", eo, e);
				}
			}
		}
		
	}
}
