/*
 * Maintains a tree of javax.usb device objects under a fixed root hub, kept current by hotplug
 * events from a libusb-backed Manager, and tells registered UsbServicesListeners about attaches
 * and detaches. open() builds the Manager from ServiceProperties, registers this object for
 * hotplug events and starts it. onEvent then takes one of two paths: it builds a new device with
 * its configurations, interfaces and endpoints, reads its active configuration and alternate
 * settings, and hangs it on the port path named by the event; or it finds the departing device and
 * detaches it along with its descendants. close() detaches every device, aborts pipe submissions,
 * releases claimed interfaces and stops the Manager.
 */
package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.mbs.impl.services.usb.libusb.HotplugEvent;
import com.zalnoren.mbs.impl.services.usb.libusb.HotplugEventListener;
import com.zalnoren.mbs.impl.services.usb.libusb.LibUsb;
import com.zalnoren.mbs.impl.services.usb.libusb.Manager;
import com.zalnoren.mbs.impl.services.usb.libusb.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConfigurationDescriptor;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.Version;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.UsbUtil;

public class UsbServiceImpl extends ControllableUsbServices implements HotplugEventListener {

	/* This is the root hub for the main host controller. */
	private final UsbHub root = new RootHubImpl((byte)0, (byte)0, (byte)0, UsbConst.DEVICE_SPEED_UNKNOWN,
						    RootHubImpl.ROOT_DESCRIPTOR);

	/**
	 * Every access synchronizes on this list, including the notification loops in attachDevice and
	 * disconnect, so add and remove calls wait while a notification is running.
	 */
	private final List listeners = new ArrayList(1);

	/**
	 * Null before open(), after a failed Manager.start and after close(); close() and
	 * waitFirstUpdate check for null before using it.
	 */
	private Manager manager;
	/**
	 * Set once the first topology update has been awaited; close() leaves it set.
	 */
	private boolean firstUpdateDone;
	/**
	 * Set by open() before the Manager starts, so it stays true even when the start fails;
	 * getRootUsbHub opens lazily while it is false.
	 */
	private boolean opened;
	/**
	 * onEvent drops every event while this is false; close() clears it right after unregistering
	 * from the hotplug admin.
	 */
	private boolean listeningEvents;

	private static final String MODULE = "[UsbServiceImpl]";

	/**
	 * Opens the service on first use if open() was not called, then blocks until the Manager's
	 * first topology update, so the tree under root is populated before it is returned.
	 */
	public UsbHub getRootUsbHub() throws UsbException, SecurityException {

	if (!opened) {
	    Logger.warning("It is not safe to use javax.usb without Usb "
			   + "Admin OSGi service", null);
	    open();
	}

	waitFirstUpdate();
	return root;
    }

    public void addUsbServicesListener(UsbServicesListener listener) {

	Logger.debug(MODULE + "[addUsbServicesListener] new listener to be "
		     + "added " + listener);

	synchronized (listeners) {

	    // Duplicate registrations are ignored, so one listener receives each event once.
	    if (!listeners.contains(listener)) {
		listeners.add(listener);
	    } else {
		Logger.debug(MODULE + "[addUsbServicesListener] the listener"
			     + " already exists " + listener);
	    }
	}
    }

    public void removeUsbServicesListener(UsbServicesListener listener) {

	Logger.debug(MODULE + "[removeUsbServicesListener] listener to be "
		     + "removed " + listener);

	synchronized (listeners) {
	    listeners.remove(listener);
	}
    }

    public String getApiVersion() {
	return Version.getApiVersion();
    }

    public String getImpVersion() {
	// Reports the version of the bundle held by Activator.bCtx, which must already be set.
	return Activator.bCtx.getBundle().getVersion().toString();
    }

    public static final String LIBUSB_IMP_DESCRIPTION =
	"JSR80 implementation by Example Vendor on top of native libusb-1.0.x"
	+ " library and its java connector.";

    public String getImpDescription() {
	return LIBUSB_IMP_DESCRIPTION;
    }

    private ServiceProperties properties;

	/**
	 * Events are enabled and this listener is registered before manager.start(), so devices
	 * reported while the Manager starts are handled. If start() throws, manager becomes null;
	 * close() then skips teardown and waitFirstUpdate returns without waiting.
	 */
	public void open() {
		opened = true;
		properties = ServiceProperties.getInstance();

		manager = new Manager(	properties.getTopologyPollingTimeout(),
								properties.getHandleEventsTimeout(),
								properties.getJniLogLevel(),
								properties.getLibusbLogLevel());
		listeningEvents = true;
		manager.getHotplugAdmin().registerListener(this);
		try {
			manager.start();
		} catch (UsbException e) {
			Logger.error("Manager could not be started", e);
			manager = null;
		}
	}

	@SuppressWarnings("unchecked")
	public void close() {
		if (manager!=null) {
			manager.getHotplugAdmin().unregisterListener(this);
			listeningEvents = false;

			// get all currently connected devices and detach all in libusb
			List connectedDevices = new ArrayList();
			// The list includes root itself and is in preorder, so a hub is detached before its
			// children.
			fillDeviceList((UsbDeviceImpl) root, connectedDevices);

			for (Iterator i = connectedDevices.iterator();i.hasNext();) {
			    UsbDeviceImpl device = (UsbDeviceImpl) i.next();
			    device.detach();
			}
			for (Iterator i = connectedDevices.iterator();i.hasNext();) {
			    UsbDeviceImpl device = (UsbDeviceImpl) i.next();

			    UsbConfiguration usbConfiguration = device.getActiveUsbConfiguration();
				// A device with no active configuration has no interfaces or pipes to tear down.
				if (usbConfiguration == null) {
					continue;
				}

				List interfaces = usbConfiguration.getUsbInterfaces();
				for (Iterator j = interfaces.iterator();j.hasNext();) {
				    UsbInterface usbInterface = (UsbInterface) j.next();

				    List endpoints = usbInterface.getUsbEndpoints();
					for (Iterator k = endpoints.iterator();k.hasNext();) {
					    UsbEndpoint usbEndpoint = (UsbEndpoint) k.next();

					    usbEndpoint.getUsbPipe().abortAllSubmissions();
					}
				}
			}

			// give time the cancel transfers to complete
			try {
				// An interrupt is swallowed, so the pause may end early.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// ignore
			}

			for (Iterator i = connectedDevices.iterator();i.hasNext();) {
			    UsbDeviceImpl device = (UsbDeviceImpl) i.next();

			    UsbConfiguration usbConfiguration = device.getActiveUsbConfiguration();
				if (usbConfiguration == null) {
					continue;
				}

				List interfaces = usbConfiguration.getUsbInterfaces();
				for (int j = 0;j<interfaces.size();j++) {
					UsbInterfaceImpl usbInterface = (UsbInterfaceImpl) interfaces.get(j);
					// Only claimed interfaces are released; a release failure is logged and the
					// loop moves on to the remaining interfaces.
					if (usbInterface.isClaimed()) {
						try {
							usbInterface.release();
						} catch (UsbException e) {
							Logger.error(	MODULE+"[close] unclaim interfaces exception"
											, e);
						}
					}
				}
			}

			manager.stop();
			manager = null;
		}
		opened = false;
	}

	public void onEvent(HotplugEvent event) {

		Logger.debug(MODULE+"[onEvent] "+event+" isActive: "+listeningEvents);

		// Events that arrive after close() has started are ignored.
		if (!listeningEvents) {
			return;
		}

		// event type 1: device arrived
		if (event.getEventType() == 1) {

			UsbDeviceImpl newDevice = createDevice(event);
			if (newDevice != null) {
				configureDevice(newDevice, event);
				attachDevice(newDevice, event);
			}

		} else {
			// disconnecting
			UsbDeviceImpl oldDevice = null;
			// With a port list, the path is [bus, port1, ..., portN], the same form attachDevice
			// builds; for example bus 2 with ports {1,3} gives {2,1,3}, walked down from root.
			// With no port list, a depth-first search matches on address, bus, vendor id and
			// product id instead.
			if (event.getDevicePorts() != null) {
				byte[] javaPorts = new byte[event.getDevicePorts().length+1];
				javaPorts[0] = (byte) event.getDeviceInfo()[1];
				System.arraycopy(event.getDevicePorts(), 0, javaPorts, 1, javaPorts.length-1);
				oldDevice = findDevice(javaPorts, (UsbHubImpl) root);
			} else {
				oldDevice = findDevice((UsbHubImpl) root, event);
			}
			if (oldDevice != null) {
				disconnect(oldDevice);
			} else {
				Logger.debug(MODULE+"[onEvent] no device to disconnect for event "+event);
			}
		}
	}

	/**
	 * Reads the descriptor tree through LibUsb into reused field arrays. A failed configuration
	 * read returns the device holding only the configurations read so far. A failed interface,
	 * setting or endpoint read skips only that entry, so the device can come back partly filled.
	 */
	private UsbDeviceImpl createDevice(HotplugEvent event) {

		long[] confDescFields = new long[9];
		long[] intDescFields = new long[10];
		long[] endpointDescFields = new long[9];

		long deviceId = event.getDeviceId();

		UsbDeviceDescriptor devDesc = DescriptorHelper.createDeviceDescriptor(event.getDeviceDescFields());

		// A device becomes a plain UsbDeviceImpl only when its class is not 9 and the event
		// carries a non-empty port list; every other case is built as a UsbHubImpl so that
		// children can be attached to it.
		UsbDeviceImpl newDevice =  null;

		// hub class devices and host controllers (no ports) are created as hubs
		if (devDesc.bDeviceClass() != 9 &&
		    event.getDevicePorts()!=null && event.getDevicePorts().length!=0) {
			newDevice = new UsbDeviceImpl(
					(byte) event.getDeviceInfo()[0],
					(byte) event.getDeviceInfo()[1],
					(byte) event.getDeviceInfo()[2],
					getSpeed((int) event.getDeviceInfo()[4]),
					devDesc,
					manager
					);
		} else {
			newDevice = new UsbHubImpl(
					(byte) event.getDeviceInfo()[0],
					(byte) event.getDeviceInfo()[1],
					(byte) event.getDeviceInfo()[2],
					getSpeed((int) event.getDeviceInfo()[4]),
					devDesc,
					manager
					);
		}

		// Put configuration descriptors into the device descriptor.
		for (int c = 0; c < devDesc.bNumConfigurations(); c++) {
			int r = LibUsb.getConfigurationDescriptor(deviceId, (short) c, confDescFields);
			if (r < 0) {
				Logger.info(MODULE+"[createDevice] "+newDevice.getName()
						+" LibUsb.getConfigurationDescriptor() error "+r
						+" config "+c+" "+Utils.errorToUsbException(r).getMessage());
				return newDevice;
			}

			// The first field is the native handle used for the interface lookups below; it is
			// freed once all of this configuration's interfaces are read.
			long confDescId = confDescFields[0];

			UsbConfigurationDescriptor confDesc = DescriptorHelper.createConfigurationDescriptor(confDescFields);

			UsbConfigurationImpl configuration = new UsbConfigurationImpl(confDesc, newDevice);
			newDevice.addUsbConfiguration(c, configuration);

			for (int i = 0; i < confDesc.bNumInterfaces(); i++) {
				int settingsCount = LibUsb.getInterfaceAltSettingsCount(confDescId, i);
				if (settingsCount < 0) {
					Logger.error(MODULE+"[createDevice] "+newDevice.getName()
							+" LibUsb.getInterfaceAltSettingsCount() error "+settingsCount+" config "+c
							+" interface "+i, Utils.errorToUsbException(settingsCount));
					continue;
				}

				// The setting count is stored before the settings are filled, so a setting whose
				// read fails leaves its slot empty.
				configuration.setIntefaceSettingCount(i, settingsCount);

				for (int s = 0; s < settingsCount; s++) {
					r = LibUsb.getInterfaceDescriptor(confDescId, i, s, intDescFields);
					if (r < 0) {
						Logger.error(MODULE+"[createDevice] "+newDevice.getName()
								+" LibUsb.getInterfaceDescriptor() error "+r+" config "+c
								+" interface "+i+" setting "+s, Utils.errorToUsbException(r));
						continue;
					}

					UsbInterfaceDescriptor interfaceDesc =
							DescriptorHelper.createInterfaceDescriptor(intDescFields);

					UsbInterfaceImpl interf = new UsbInterfaceImpl(interfaceDesc, configuration);
					configuration.setIntefaceSetting(i, s, interf);

					// The interface descriptor's first field is the handle for its endpoint
					// lookups.
					long interfacefDescId = intDescFields[0];
					for (int e = 0; e < interfaceDesc.bNumEndpoints(); e++) {
						r = LibUsb.getEndpointDescriptor(interfacefDescId, e, endpointDescFields);
						if (r < 0) {
							Logger.error(MODULE+"[createDevice] "+newDevice.getName()
									+" LibUsb.getEndpointDescriptor() error "+r+" config "+c
									+" interface "+i+" setting "+s+" endpoint "+e,
									Utils.errorToUsbException(r));
							continue;
						}

						UsbEndpointDescriptor endpointDesc =
								DescriptorHelper.createEndpointDescriptor(endpointDescFields);

						UsbEndpointImpl endpoint = new UsbEndpointImpl(endpointDesc, interf);
						interf.setEndpoint(e, endpoint);
					}
				}
			}

			LibUsb.freeConfigurationDescriptor(confDescId);
		}

		return newDevice;
	}

	@SuppressWarnings("unchecked")
	private void configureDevice(UsbDeviceImpl newDevice, HotplugEvent event) {

		long deviceId = event.getDeviceId();
		long[] confDescFields = new long[9];

		boolean hcd = event.getDevicePorts()==null || event.getDevicePorts().length==0;

		if (hcd) {
			return;
		}

		int r = LibUsb.getActiveConfigurationDescriptor(deviceId, confDescFields);
		if (r == 0) {
			byte number = (byte)confDescFields[5];

			if (newDevice.containsUsbConfiguration(number)) {
				newDevice.setActiveConfiguration(number);
			} else if (1 == newDevice.getUsbConfigurations().size()) {
				newDevice.setActiveConfiguration(((UsbConfiguration)newDevice
						.getUsbConfigurations().get(0)).getUsbConfigurationDescriptor()
						.bConfigurationValue());
			} else {
				// we can't do anything
				Logger.error(MODULE+"[configureDevice] "+newDevice.getName()+
						" told us a non-existent configuration was active"+
						", and it has more than one to pick from, so we " +
						"can't do anything "+number, null);
				return;
			}

			LibUsb.freeConfigurationDescriptor(confDescFields[0]);

			/*
			 * Set the current interface alternate setting for each
			 * interface using a standard control command. In the call above
			 * to the libusb-1.0 code, we didn't get the alternate setting
			 * information.
			 */
			for (Iterator i = newDevice.getActiveUsbConfiguration()
					.getUsbInterfaces().iterator(); i.hasNext();) {
				UsbInterfaceImpl usbInterfaceImp = (UsbInterfaceImpl) i.next();

				// Setting 0 is kept when the reply is not exactly one byte, when the transfer
				// throws, or when the claim fails; in each case setting 0 is then recorded as
				// active.
				int setting = 0;
				if (1 < usbInterfaceImp.getNumSettings()) {
					byte interfaceNumber = usbInterfaceImp
							.getUsbInterfaceDescriptor().bInterfaceNumber();
					try {
						usbInterfaceImp.claim();
						/*
						 * Send a Get Interface control command to the device
						 * for the interface.
						 */
						UsbControlIrp irp = newDevice.createUsbControlIrp(
								(byte) (UsbConst.REQUESTTYPE_DIRECTION_IN
										| UsbConst.REQUESTTYPE_TYPE_STANDARD
										| UsbConst.REQUESTTYPE_RECIPIENT_INTERFACE),
								UsbConst.REQUEST_GET_INTERFACE,
								UsbConst.FEATURE_SELECTOR_ENDPOINT_HALT,
								UsbUtil.unsignedShort(interfaceNumber));

						irp.setData(new byte[1]);

						try {
							newDevice.syncSubmit(irp);
							if(irp.getActualLength() == 1) {
								// The byte is signed, so a reply of 128 or more becomes negative
								// and the check below leaves the active setting unchanged.
								setting = irp.getData()[0];
							}
						} catch (IllegalArgumentException e) {
							Logger.warning(MODULE + "[configureDevice]"
									+ " " + newDevice.getName()
									+ " Get interface setting exception",
									e);
						} catch (UsbDisconnectedException e) {
							Logger.warning(MODULE + "[configureDevice]"
									+ " " + newDevice.getName()
									+ " Get interface setting exception",
									e);
						} catch (UsbException e) {
							Logger.warning(MODULE + "[configureDevice]"
									+ " " + newDevice.getName()
									+ " Get interface setting exception",
									e);
						}
						// A release failure lands in the outer catch and is logged as a claim
						// failure, but a setting already read is still applied.
						usbInterfaceImp.release();
					} catch (UsbException e1) {
						Logger.info(MODULE + "[configureDevice]"
								+ " " + usbInterfaceImp.getName(true)
								+ " Get interface setting claim failure");
					}
					if ( 0 <= setting ) {
						((UsbConfigurationImpl)usbInterfaceImp
								.getUsbConfiguration()).setActiveSetting(
										interfaceNumber, (byte)setting);
					}
				}

			}
		} else {
			Logger.info(MODULE+"[configureDevice] "+newDevice.getName()
					+" + LibUsb.getActiveConfigurationDescriptor()  error "+r+" "
					+Utils.errorToUsbException(r).getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private void attachDevice(UsbDeviceImpl newDevice, HotplugEvent event) {

		byte bus = (byte) event.getDeviceInfo()[1];
		byte[] javaPorts = new byte[(event.getDevicePorts()==null ? 0 : event.getDevicePorts().length)+1];

		javaPorts[0] = bus;
		if (event.getDevicePorts()!=null) {
			System.arraycopy(event.getDevicePorts(), 0, javaPorts, 1, javaPorts.length-1);
		}

		if (attachDevice(newDevice, javaPorts, (UsbHubImpl)root)) {

			synchronized (listeners) {
				if (listeners.size()>0) {
					try {
						Thread.sleep(properties.getNewDeviceDelay());
					} catch (InterruptedException e) {}
				}
				for (Iterator i = listeners.iterator(); i.hasNext();) {
					UsbServicesListener listener = (UsbServicesListener) i.next();
					try {
						listener.usbDeviceAttached(new UsbServicesEvent(this, newDevice));
					} catch (Exception e) {
						Logger.error("Service listener callback error", e);
					}
				}
			}
			Logger.debug(MODULE+"[attachDevice] attached "+newDevice.getName());
		} else {
			Logger.debug(MODULE+"[attachDevice] NOT attached "+newDevice.getName());
		}
	}

	/**
	 * Each path element except the last picks a port on the current hub, and that port must hold a
	 * hub, which becomes the next current hub. The last element names the target port, which must
	 * be absent or empty. For example {2,1,3} means root port 2 holds hub A, A's port 1 holds hub
	 * B, and the device goes on B's port 3. Any mismatch returns false with nothing attached.
	 */
	private boolean attachDevice(UsbDeviceImpl device, byte[] ports, UsbHubImpl hub) {

		int i = 0;
		for (;;) {
			UsbPortImpl curPort = (UsbPortImpl) hub.getUsbPort(ports[i]);

			if (i == ports.length-1) {
				// here is the port we should attach the device
				if (curPort==null || curPort.getUsbDevice()==null) {
					hub.attachDevice(device, ports[i]);
					// The port is fetched again because it may not have existed before
					// hub.attachDevice ran.
					device.setParentPort(hub.getUsbPort(ports[i]));
					return true;
				} else {
					Logger.warning(	MODULE+"[attachDevice] port "+ports[i]
									+" of hub "+hub.getName()+" is already occupied "
									+" with device "
									+ ((UsbDeviceImpl) curPort.getUsbDevice()).getName(), null);
					return false;
				}
			}

			// here is a hub which should have a child on the specified port
			if (curPort==null) {
				Logger.error(MODULE+"[attachDevice] port "+ports[i]+" of parent hub "
						+hub.getName()+" is null", null);
				return false;
			}

			UsbDeviceImpl parent = (UsbDeviceImpl)curPort.getUsbDevice();
			if (parent==null) {
				Logger.error(MODULE+"[attachDevice] port "+ports[i]
						+" of parent hub "+hub.getName()
						+" is not occupied", null);
				return false;
			}

			if (!parent.isUsbHub()) {
				Logger.error(MODULE+"[attachDevice] port "+ports[i]
						+" of parent hub "+hub.getName()
						+" is occupied with non hub device "
						+parent.getName(), null);
				return false;
			}

			hub = (UsbHubImpl)parent;
			i++;
		}
	}

	/**
	 * Walks the same path as attachDevice, but every port, the last included, must be occupied,
	 * and every intermediate device must be a hub. The path always holds at least the bus element.
	 */
	private UsbDeviceImpl findDevice(byte[] ports, UsbHubImpl hub) {

		int i = 0;
		UsbDeviceImpl child = null;
		for (;;) {

			UsbPortImpl curPort = (UsbPortImpl) hub.getUsbPort(ports[i]);
			if (curPort==null) {
				Logger.error(MODULE+"[findDevice] port "+ports[i]+" of hub "
						+hub.getName()+" is null", null);
				return null;
			}

			child = (UsbDeviceImpl)curPort.getUsbDevice();
			if (child==null) {
				Logger.error(MODULE+"[findDevice] port "+ports[i]+" of hub "
						+hub.getName()+" is not occupied", null);
				return null;
			}

			if (i == ports.length-1) {
				return child;
			}

			if (!child.isUsbHub()) {
				Logger.error(MODULE+"[findDevice] port "
						+ports[i]+" of parent hub "+hub.getName()+" is occupied with non hub device "
						+child.getName(), null);
				return null;
			}
			hub = (UsbHubImpl)child;

			i++;
		}
	}

	/**
	 * A depth-first search from the given device; the first match in preorder is returned.
	 */
	private UsbDeviceImpl findDevice(UsbDeviceImpl device, HotplugEvent event) {

		byte eventBus = (byte) event.getDeviceInfo()[1];
		byte eventAddress = (byte) event.getDeviceInfo()[0];
		// Casting to short keeps the low 16 bits, so ids of 0x8000 and above compare equal to the
		// signed short values the descriptor returns.
		short eventVid = (short) event.getDeviceDescFields()[7];
		short eventPid = (short) event.getDeviceDescFields()[8];
		if (device.getAddress()==eventAddress
				&& device.getBus()==eventBus
				&& eventVid==device.getUsbDeviceDescriptor().idVendor()
				&& eventPid==device.getUsbDeviceDescriptor().idProduct()) {
			return device;
		} else if (device.isUsbHub()) {
			UsbHubImpl hub = (UsbHubImpl)device;
			for (Iterator i = hub.getAttachedUsbDevices().iterator();i.hasNext();) {
				UsbDeviceImpl child = (UsbDeviceImpl) i.next();
				UsbDeviceImpl result = findDevice(child, event);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Codes 1 and 2 map to low and full speed; every other code, 0 included, maps to
	 * DEVICE_SPEED_UNKNOWN.
	 */
	private Object getSpeed(int speedCode) {
		Object speed;
		switch (speedCode) {
		case 1:
			speed = UsbConst.DEVICE_SPEED_LOW;
			break;

		case 2:
			speed = UsbConst.DEVICE_SPEED_FULL;
			break;

		case 0:
		default:
			speed = UsbConst.DEVICE_SPEED_UNKNOWN;
			break;
		}
		return speed;
	}

	private void fillDeviceList (UsbDeviceImpl device, List list) {
		list.add(device);
		if (device.isUsbHub()) {
			UsbHubImpl hub = (UsbHubImpl) device;
			for (Iterator i = hub.getAttachedUsbDevices().iterator(); i.hasNext();) {
				UsbDeviceImpl child = (UsbDeviceImpl) i.next();
				fillDeviceList(child, list);
			}
		}
	}

	/**
	 * The flag is set even when manager is null, so later calls return without waiting.
	 */
	private void waitFirstUpdate() {
		if (!firstUpdateDone) {
			if (manager != null) {
				manager.waitFirstUpdate();
			}
			firstUpdateDone = true;
		}
	}

	/**
	 * Children are disconnected before their hub, depth-first, so listeners get detach events
	 * bottom-up. Each device is detached before its listeners are notified.
	 */
	private void disconnect(UsbDeviceImpl device) {

		if (device.isUsbHub()) {
		    Logger.debug ("[UsbServiceImpl][disconnect] hub device find children");
		    UsbHub hub = (UsbHub) device;
		    for (Iterator i = hub.getAttachedUsbDevices().iterator(); i.hasNext();) {
			UsbDeviceImpl child = (UsbDeviceImpl) i.next();
			disconnect(child);
		    }
		}

		device.detach();
		if (Logger.debugOn) {

			short productId = device.getUsbDeviceDescriptor().idProduct();
			short vendorId = device.getUsbDeviceDescriptor().idVendor();

			// Masking with 0xFFFF prints the ids as unsigned; a stored short of -1 prints as ffff.
			Logger.debug(MODULE + "[disconnect] device "
					+ "vid:0x" + Integer.toHexString(vendorId & 0xFFFF)
					+ " pid:0x" + Integer.toHexString(productId & 0xFFFF)
					+ " is disconnected");

		}


		synchronized (listeners) {
			for (Iterator i = listeners.iterator();i.hasNext();) {
				UsbServicesListener listener = (UsbServicesListener) i.next();
				try {
					listener.usbDeviceDetached(new UsbServicesEvent(this, device));
				} catch (Exception e) {
					Logger.error("Service listener callback error", e);
				}
			}
		}
	}
}
