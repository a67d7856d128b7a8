/*
 * Owns one libusb context and two background threads that keep a device list current and service
 * libusb events. start loads the library, creates the context, may register for hotplug, then
 * starts the event thread and the topology thread; stop reverses this and needs a successful start
 * first. Each topology scan builds a map from a port-path key to a HotplugEvent, diffs it against
 * cacheDeviceInfo and queues detach and attach events on the HotplugAdmin. A hotplug callback that
 * arrives during a scan forces a rescan, coordinated under the hpProcessor monitor. Handles marked
 * by updateClosing are closed on the event thread, guarded by the lock/unlock pair.
 */
package com.zalnoren.mbs.impl.services.usb.libusb;

import com.zalnoren.mbs.impl.services.usb.Activator;
import com.zalnoren.mbs.impl.services.usb.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.usb.UsbException;

import org.osgi.framework.Version;

public class Manager {
	/**
	 * libusb context handle, filled in by LibUsb.init in start and passed to every context-level
	 * call until stop hands it to LibUsb.exit.
	 */
	private long contextId;

	private Thread topologyThread = null;

	private Thread handleEventsThread = null;

	/**
	 * Polled by the topology loop; stop sets it and then notifies topologyThread so a polling wait
	 * ends early.
	 */
	private boolean stopTopologyThread = false;

	/**
	 * Checked once per event-handler iteration, so that thread exits only after its current
	 * handleEvents call returns.
	 */
	private boolean stopHandleEventsThread = false;

	/**
	 * Set by the topology thread after its first pass, whether or not that pass succeeded;
	 * waitFirstUpdate waits for it on the cacheDeviceInfo monitor.
	 */
	private boolean firstUpdateDone = false;

	/*
	 * none-zero is context creation error code
	 */
	private int oldContextError = 0;

	/**
	 * Handle ids waiting to be closed, keyed by the caller's string key; read and changed only
	 * between lock() and unlock(), and emptied by the event thread after each handleEvents call.
	 */
	private final Map devicesToClose = new HashMap();

	/**
	 * Monitor for the hand-made lock: free says whether it is taken and lockThread records the
	 * holder, so a holder that calls lock again gets false instead of blocking.
	 */
	private final Object lock = new Object();

	private boolean free = true;

	private Thread lockThread;

	private final static String MODULE = "[Manager]";

	private HotplugAdmin hpProcessor;

	private TransferAdmin transferAdmin;

	private LibUsb libUsb;

	/**
	 * enableHotplugProc is false while a scan runs; a hotplug callback in that window only sets
	 * newHotplugEvent, which makes updateTopology scan again. Both flags are touched only inside
	 * synchronized (hpProcessor).
	 */
	private boolean enableHotplugProc;

	private boolean newHotplugEvent;

	private boolean hotplugSupport;

	/**
	 * Result of the last stable scan, port-path key to HotplugEvent; its monitor also carries the
	 * firstUpdateDone wait and notify.
	 */
	private final Map cacheDeviceInfo = new HashMap();

	private final int handleEventsDelay;

	private final int topologyPollingDelay;
	
	private final int jniLogLevel;
	
	private final int libusbLogLevel;
	
	/**
	 * counter and the busNum fields are per-scan state for the bus relabeling in
	 * prepareDeviceInfo; prepareDevicesInfo resets counter to 0 before each scan.
	 */
	private int counter = 0;
	// BusNum
	private int busNum0 = 0;
	private int busNum1 = 0;
	private int busNum2 = 0;

	public Manager(int handleEventsDelay, int topologyPollingDelay, int jniLogLevel, int libusbLogLevel) {
		this.handleEventsDelay = handleEventsDelay;
		this.topologyPollingDelay = topologyPollingDelay;
		this.jniLogLevel = jniLogLevel;
		this.libusbLogLevel = libusbLogLevel;
		hpProcessor = new HotplugAdmin();
		transferAdmin = new TransferAdmin();
	}

	/**
	 * Order matters: hotplugSupport must be decided before startTopologyListenerThread, which
	 * copies it to choose one-shot or polling mode.
	 */
	public void start() throws UsbException {
		boolean result = true;
		libUsb = new LibUsb();
		LibUsb.setManager(this);
		LibUsb.loadLibrary();
		// A context creation failure from an earlier start is remembered and rethrown here without
		// calling init again.
		if (oldContextError < 0) {
			throw Utils.errorToUsbException(oldContextError, MODULE
					+ "[checkInit] error:" + oldContextError);
		}
		long[] arrContextId = new long[1];
		// init writes the new context handle into the one-slot array; a nonzero r is stored so
		// later starts fail at once.
		int r = LibUsb.init(result, arrContextId);
		contextId = arrContextId[0];
		if (r != 0) {
			oldContextError = r;
			throw Utils
					.errorToUsbException(r, MODULE + "[init] error:" + r);
		}
		LibUsb.setLibusbLogLevel(contextId, libusbLogLevel );
		LibUsb.setJNILogLevel(jniLogLevel);
		firstUpdateDone = false;
		stopTopologyThread = false;
		stopHandleEventsThread = false;
		Logger.debug(MODULE + "[start] libusb version "
				+ Utils.getLibusbVersion());

		Version HP_MIN_VERSION = new Version("1.0.17");
		// Hotplug is used only when the parsed libusb version is at least 1.0.17 and capability 1
		// is reported; an unparseable version reads as 0.0.0 and turns it off.
		if (HP_MIN_VERSION.compareTo(Utils.getLibusbVersion()) <= 0) {
			Logger.debug(MODULE + "[start] libusb JNI version "
					+ Utils.getJNIVersion());
			hotplugSupport = LibUsb.hasCapability(1);
			if (hotplugSupport) {
				LibUsb.regHotplugListener(contextId);
			}
		}
		// The event thread starts first, so libusb events are already being serviced when the
		// first scan runs.
		startEventHandlerThread();
		startTopologyListenerThread();
	}

	/**
	 * Needs a successful start: while topologyThread is null the synchronized block throws
	 * NullPointerException. Both threads are joined, up to 10 s each, before LibUsb.exit releases
	 * the context they use.
	 */
	public void stop() {
		stopTopologyThread = true;
		synchronized (topologyThread) {
			topologyThread.notifyAll();
		}
		try {
			topologyThread.join(10000);
		} catch (InterruptedException e) {
			Logger.error(MODULE + "[close] wait topology thead", e);
		}
		stopHandleEventsThread = true;
		try {
			handleEventsThread.join(10000);
		} catch (InterruptedException e) {
			Logger.error(MODULE + "[close] wait event handler thread", e);
		}
		if (hpProcessor != null) {
		    hpProcessor.stop();
		    hpProcessor = null;
		}
		transferAdmin = null;
		libUsb = null;
		LibUsb.exit(contextId);
	}

	public HotplugAdmin getHotplugAdmin() {
		return hpProcessor;
	}

	/**
	 * close true records key to handleId unless the key is present, in which case the first handle
	 * id stays; close false drops the key. If the lock can't be gained the change is logged and
	 * skipped. Unlocking only when lock() returned true leaves a caller that already held the lock
	 * still holding it.
	 */
	public void updateClosing(String key, long handleId, boolean close) {
		boolean locked = false;
		try {
			locked = lock();
		} catch (Exception e) {
			Logger.error(MODULE + "[updateClosing] error ", e);
			return;
		}
		if (devicesToClose.containsKey(key)) {
			if (!close) {
				devicesToClose.remove(key);
			}
		} else if (close) {
			devicesToClose.put(key, new Long(handleId));
		}
		if (locked) {
			unlock();
		}
	}

	/**
	 * Returns false both when the key is absent and when the lock can't be gained.
	 */
	public boolean isInClosedList(String key) {
		boolean locked = false;
		try {
			locked = lock();
		} catch (Exception e) {
			Logger.error(MODULE + "[isClosed] error ", e);
			return false;
		}
		boolean rv = devicesToClose.containsKey(key);
		if (locked) {
			unlock();
		}
		return rv;
	}

	/**
	 * While hotplug processing is enabled, takes a libusb reference on the device and queues an
	 * event built from its current info; during a scan it only sets newHotplugEvent. Without
	 * hotplug support the call does nothing.
	 */
	void addEvent(long deviceId, int eventType) {
		if (hotplugSupport) {
			synchronized (hpProcessor) {
				if (enableHotplugProc) {
					LibUsb.refDevice(deviceId);
					HotplugEvent event = prepareEvent(deviceId, eventType);
					hpProcessor.addEvent(event);
				} else {
					newHotplugEvent = true;
				}
			}
		}
	}

	/**
	 * Each pass reads up to 50 devices and returns early on error, or when nothing changed and no
	 * hotplug callback arrived; otherwise it diffs against the cache. The local counter allows the
	 * first pass plus up to 10 rescans and is separate from the counter field.
	 */
	private void updateTopology(boolean hotplug) {
		int counter = 0; 
		boolean[] isChange = new boolean[1];
		long[] devices = new long[50];
		// Callbacks are held back from here on so they can't race the diff.
		if (hotplugSupport) {
			synchronized (hpProcessor) {
				enableHotplugProc = false;
				newHotplugEvent = false;
			}
		}
	    boolean stable;
		do {
			stable = false;
			int deviceCount = LibUsb.getDeviceListOnChange(isChange, devices,
					true);
			// On an enumeration error hotplug processing is turned back on and the cache is left
			// as it was.
			if (deviceCount < 0) {
				Logger.error(MODULE + "[updateTopology] exception "
						+ deviceCount, Utils.errorToUsbException(deviceCount));
				if (hotplugSupport) {
					synchronized (hpProcessor) {
						enableHotplugProc = true;
						newHotplugEvent = false;
					}
				}
				return;
			}
			if (hotplugSupport) {
				synchronized (hpProcessor) {
					if (!isChange[0] && !newHotplugEvent) {
						enableHotplugProc = true;
						return;
					}
				}
			} else if (!isChange[0]) {
				return;
			}

			Map deviceInfo = prepareDevicesInfo(devices, deviceCount, 1);
			List newDeviceList = new ArrayList(deviceInfo.keySet());
			List disconnectedDevices = new ArrayList(5);
			// Keys in both maps are unchanged devices and are dropped from newDeviceList; keys
			// only in the cache are detached. Example: cache {A,B} and scan {B,C} give attached
			// [C] and detached [A].
			for (Iterator it = cacheDeviceInfo.keySet().iterator(); it.hasNext();) {
				String devIndentifier = (String) it.next();
				if (newDeviceList.contains(devIndentifier)) {
					newDeviceList.remove(devIndentifier);
				} else {
					disconnectedDevices.add(devIndentifier);
				}
			}
			/* synchronized must be same as in addEvent */
			synchronized (hpProcessor) {
				if (hotplugSupport) {
					// A callback during this pass means the scan may be stale: the flag is cleared
					// and continue jumps to the loop test for another pass, leaving the cache
					// untouched.
					if (!newHotplugEvent) {
						enableHotplugProc = true;
					} else {
						newHotplugEvent = false;
						continue;
					}
				}
				stable = true;
				// Keys pad port paths to eight two-digit slots, so a child sorts after its parent,
				// e.g. 01_02_00_… before 01_02_03_…; attaches therefore go parent first and
				// detaches, in reverse order, child first.
				Collections.sort(newDeviceList);
				Collections.sort(disconnectedDevices, Collections.reverseOrder());
				for (Iterator it = disconnectedDevices.iterator(); it.hasNext();) {
					String id = (String) it.next();
					HotplugEvent event = (HotplugEvent) cacheDeviceInfo.get(id);
					if (Logger.debugOn) {
						Logger.debug(MODULE + "[updateTopology] detached device "
							+ id + " VID:0x" + Integer.toHexString((int)(event.getDeviceDescFields()[7] & 0xFFFF))
							+ " PID:0x" + Integer.toHexString((int)(event.getDeviceDescFields()[8] & 0xFFFF)));
					}
					// Detach events reuse the cached info with type 2 and a null device id.
					hpProcessor.addEvent(new HotplugEvent(null, 2, event
							.getDeviceInfo(), event.getDeviceDescFields(), event
							.getDevicePorts()));
				}
				for (Iterator it = newDeviceList.iterator(); it.hasNext();) {
					String id = (String) it.next();
					HotplugEvent event = (HotplugEvent) deviceInfo.get(id);
					if (event != null) {
						if (Logger.debugOn) {
							Logger.debug(MODULE + "[updateTopology] attached device "
								+ id + " VID:0x" + Integer.toHexString((int)(event.getDeviceDescFields()[7] & 0xFFFF))
								+ " PID:0x" + Integer.toHexString((int)(event.getDeviceDescFields()[8] & 0xFFFF)));
						}
						hpProcessor.addEvent(event);
					}
				}
				// The cache is replaced inside the same monitor right after the events are queued,
				// so it matches what was just reported.
				cacheDeviceInfo.clear();
				cacheDeviceInfo.putAll(deviceInfo);
			}		
		} while (!stable && counter++ < 10);
	}
	
	/* wait for the first successful enumeration to succeed 
	 * must be called after start method */
	public void waitFirstUpdate() {
		// Ignores interrupts and rechecks every 10 s, so it returns only after the topology
		// thread's first pass, even a failed one.
		if (!firstUpdateDone) {
			synchronized (cacheDeviceInfo) {
				while(!firstUpdateDone) {
					try {
						cacheDeviceInfo.wait(10000);
					} catch (InterruptedException e) {}
				}
			}
		}
		hpProcessor.waitCompleted();
	}

	private void startTopologyListenerThread() {
		// With hotplug support the thread runs one scan and exits, leaving later changes to
		// callbacks; otherwise it rescans every topologyPollingDelay ms until stopped.
		final boolean oneShot = hotplugSupport;
		Runnable r = new Runnable() {
			/* topology listener thread run method */
			public void run() {
				if (Logger.debugOn) {
					Logger.debug(MODULE + " starting topology poller thread");
				}
				while (!stopTopologyThread) {
					try {
						updateTopology(oneShot);
						if (!firstUpdateDone) {
							Logger.debug(MODULE + " topology poller thread first update done");
							// Setting the flag and notifying under the cacheDeviceInfo monitor
							// pairs with the wait in waitFirstUpdate.
							synchronized (cacheDeviceInfo) {
								firstUpdateDone = true;
								cacheDeviceInfo.notify();
							}
						}
						if (oneShot) break;
						synchronized (topologyThread) {
							try {
								topologyThread.wait(topologyPollingDelay);
							} catch (InterruptedException e) {}
						}
					} catch (Exception e) {
						Logger.error(MODULE
								+ "[startTopologyListener] [run] exception", e);
					}
				}
			}
		};
		final String threadName = "javax.usb Topology Poller";
		topologyThread = Activator.securityUtil.createThread(r, threadName);
		topologyThread.start();
	}

	/* event handler thread method */
	private void startEventHandlerThread() {
		Runnable r = new Runnable() {
			public void run() {
				if (Logger.debugOn) {
					Logger.debug(MODULE + " starting event handler thread");
				}
				while (!stopHandleEventsThread) {
					int r = LibUsb.handleEvents(contextId, handleEventsDelay);
					if (r != 0) {
						Logger.error(MODULE
								+ "[startHandleEvents] LibUsb.handleEvents() error "
								+ r, Utils.errorToUsbException(r));
					}
					// Pending closes run on this thread after each handleEvents call; the
					// iterator's remove empties the map as each handle is closed.
					try {
						lock();
						for (Iterator it = devicesToClose.values().iterator(); it.hasNext();) {
							Long id = (Long) it.next();
							LibUsb.closeDevice(id.longValue());
							it.remove();
							if (Logger.debugOn) {
								Logger
										.debug(MODULE
												+ "[event handler] closing device with handle id "
												+ id.longValue());
							}
						}
						unlock();
					} catch (Exception e) {
						Logger.error(MODULE + "[event handler] error", e);
					}
				}

			}
		};
		final String threadName = "javax.usb Event Handler";
		handleEventsThread = Activator.securityUtil.createThread(r, threadName);
		handleEventsThread.start();
	}

	/**
	 * Builds the key to event map for one scan; devices whose info can't be read are left out, so
	 * a cached one among them is reported as detached. When isMacOSMojave is true two fixed
	 * entries of event type 1 are added first.
	 */
	Map prepareDevicesInfo(long[] deviceIds, int deviceCount, int eventType) {
		Map nonSorted = new HashMap();
		counter = 0;
		if (Utils.isMacOSMojave()) {
			long[] devInfo1 = { 0, 0x80, 0, 0, 4 };
			long[] devInfo2 = { 0, 0x14, 0, 0, 4 };
			byte[] castPorts = new byte[0]; 
			long[] devDesc = {0,0,0,0,0,0,0,0,0,0,0,0,0,0};
			HotplugEvent event;
			event = new HotplugEvent(Long.valueOf("1080"), 1,
					devInfo1, devDesc, castPorts);
			nonSorted.put("80_00_00_00_00_00_00_00_00_05ac_8007",
					event);
			event = new HotplugEvent(Long.valueOf("1014"), 1,
					devInfo2, devDesc, castPorts);
			nonSorted.put("14_00_00_00_00_00_00_00_00_05ac_8007",
					event);
		}
		for (int i = 0; i < deviceCount; i++) {
			StringBuffer devicePortId = new StringBuffer();
			HotplugEvent event = prepareDeviceInfo(deviceIds[i], eventType, devicePortId);
			if (event != null) {
				nonSorted.put(devicePortId.toString(), event);
			}
			devicePortId = null;
		}
		return nonSorted;
	}

	/**
	 * Returns null on any libusb read error. Otherwise the key is bus_p1_…_p8_vid_pid in lowercase
	 * hex: bus 3, ports [1,4], vid 0x1234 and pid 0xabcd give
	 * 03_01_04_00_00_00_00_00_00_1234_abcd.
	 */
	HotplugEvent prepareDeviceInfo(long deviceId, int eventType,
			StringBuffer devicePortId) {
		long[] devInfo = new long[5];
		int r = LibUsb.getDeviceInfo(deviceId, devInfo);
		if (r < 0) {
			Logger.error(MODULE
					+ "[prepareDeviceInfo] LibUsb.getDeviceInfo() error " + r
					+ " for deviceId " + deviceId, Utils.errorToUsbException(r));
			return null;
		}
		/*
		 * devInfo[1] = bus address[0] = device address[2] = speed[3] = num
		 * interfaces[4] = sesource flags
		 */
		devicePortId.append(padLeftString(Integer
				.toHexString((int) (devInfo[1] & 0xFF)), 2));
		devicePortId.append("_");
		byte[] ports = new byte[20];
		r = LibUsb.getDevicePortNumbers(deviceId, ports, 20);
		if (r < 0) {
			Logger.error(MODULE
					+ "[prepareDeviceInfo] LibUsb.getDevicePortNumbers() error "
					+ r + " for deviceId " + deviceId, Utils
					.errorToUsbException(r));
			return null;
		}
		byte[] castPorts = new byte[r];
		System.arraycopy(ports, 0, castPorts, 0, r);
		for (int j = 0; j < r; j++) {
			devicePortId.append(padLeftString(Integer.toHexString(ports[j]
					& 0xFF), 2));
			devicePortId.append("_");
		}
		// Pads to eight port slots; a device with eight or more ports gets no padding.
		while (r++ < 8) {
			devicePortId.append("00_");
		}
		long[] devDesc = new long[14];
		r = LibUsb.getDeviceDescriptor(deviceId, devDesc);
		if (r < 0) {
			Logger.error(MODULE
					+ "[prepareDeviceInfo] LibUsb.getDeviceDescriptor() error "
					+ r + " for deviceId " + deviceId, Utils
					.errorToUsbException(r));
			return null;
		}
		long vid = devDesc[7];
		long pid = devDesc[8];
		devicePortId.append(padLeftString(Long.toHexString(vid & 0xFFFF), 4));
		devicePortId.append("_");
		devicePortId.append(padLeftString(Long.toHexString(pid & 0xFFFF), 4));
		// For this vid/pid pair, counter counts devices at address 0 on bus busNum0 in this scan.
		// The first picks the bus triple from its own bus, e.g. bus 26 gives 26, 29, 20, and keeps
		// its bus; the second is relabeled busNum1 and the third busNum2, in devInfo[1] and in the
		// key's first two characters. The next block does the same for the other pid and shares
		// counter.
		if (vid == 1452 && pid == 32774) {			
			if (counter == 0) {
				if (devInfo[1] == 26L) {
					busNum0 = 26;
					busNum1 = 29;
					busNum2 = 20;
				} else if (devInfo[1] == 29L) {
					busNum0 = 29;
					busNum1 = 26;
					busNum2 = 20;
				} else if (devInfo[1] == 20L) {
					busNum0 = 20;
					busNum1 = 29;
					busNum2 = 26;
				}
			}
			if (devInfo[0] == 0 && devInfo[1] == busNum0) {
				if (counter == 1) {
					devInfo[1] = busNum1;
					devicePortId.replace(0, 2, Integer.toHexString((int)devInfo[1] & 0xFF));
				} else if (counter == 2) {
					devInfo[1] = busNum2;
					devicePortId.replace(0, 2, Integer.toHexString((int)devInfo[1] & 0xFF));
				}
				counter++;
			}
		}
		if (vid == 1452 && pid == 32775) {
			if (counter == 0) {
				if (devInfo[1] == 20) {
					busNum0 = 20;
					busNum1 = 128;
					busNum2 = 26;
				} else if (devInfo[1] == 128) {
					busNum0 = 128;
					busNum1 = 20;
					busNum2 = 26;
				} else if (devInfo[1] == 26) {
					busNum0 = 26;					
					busNum1 = 20;
					busNum2 = 128;
				}
			}
			if (devInfo[0] == 0 && devInfo[1] == busNum0) {
				if (counter == 1) {
					devInfo[1] = busNum1;
					devicePortId.replace(0, 2, Integer.toHexString((int)devInfo[1] & 0xFF));
				} else if (counter == 2) {
					devInfo[1] = busNum2;
					devicePortId.replace(0, 2, Integer.toHexString((int)devInfo[1] & 0xFF));
				}
				counter++;
			}
		}
		HotplugEvent event = new HotplugEvent(Long.valueOf("" + deviceId),
				eventType, devInfo, devDesc, castPorts);
		return event;
	}

	/**
	 * Like prepareDeviceInfo but builds no key and does no bus relabeling; port numbers are read
	 * only for eventType 1 and stay null otherwise.
	 */
	private HotplugEvent prepareEvent(long deviceId, int eventType) {
		long[] devInfo = new long[5];
		int r = LibUsb.getDeviceInfo(deviceId, devInfo);
		if (r < 0) {
			Logger.error(MODULE
					+ "[prepareDeviceInfo] LibUsb.getDeviceInfo() error " + r
					+ " for deviceId " + deviceId, Utils.errorToUsbException(r));
			return null;
		}
		byte[] castPorts = null;
		if (eventType == 1) {
		    byte[] ports = new byte[20];
			r = LibUsb.getDevicePortNumbers(deviceId, ports, 20);
			if (r < 0) {
				Logger.error(MODULE
						+ "[prepareDeviceInfo] LibUsb.getDevicePortNumbers() error "
						+ r + " for deviceId " + deviceId, Utils
						.errorToUsbException(r));
				return null;
			}
			castPorts = new byte[r];
			System.arraycopy(ports, 0, castPorts, 0, r);		
		}
		long[] devDesc = new long[14];
		r = LibUsb.getDeviceDescriptor(deviceId, devDesc);
		if (r < 0) {
			Logger.error(MODULE
					+ "[prepareDeviceInfo] LibUsb.getDeviceDescriptor() error "
					+ r + " for deviceId " + deviceId, Utils
					.errorToUsbException(r));
			return null;
		}
		HotplugEvent event = new HotplugEvent(Long.valueOf("" + deviceId),
				eventType, devInfo, devDesc, castPorts);
		return event;
	}

	/**
	 * Left-pads with zeros: ("a", 2) gives "0a"; a string already len long or longer comes back
	 * unchanged.
	 */
	private String padLeftString(String str, int len) {
		StringBuffer sb = new StringBuffer(str);
		while (sb.length() < len) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public TransferAdmin getTransferAdmin() {
		return transferAdmin;
	}

	public LibUsb getLibUsb() {
		return libUsb;
	}

	/**
	 * Returns true when this call took the lock and false when the caller already holds it, so
	 * callers must unlock only on true. Another thread waits once, up to 10 s or until notified;
	 * if the lock is still taken then, for example by a third thread, an Exception is thrown.
	 * Interrupts are swallowed.
	 */
	public boolean lock() throws Exception {
		synchronized (lock) {
			for (;;) {
				if (free) {
					free = false;
					lockThread = Thread.currentThread();
					return true;
				} else if (lockThread == Thread.currentThread()) {
					return false;
				} else {
					try {
						lock.wait(10000);
					} catch (InterruptedException e) {
					}
					if (free)
						continue;
					throw new Exception("[Manager] [lock] can not gain lock");
				}
			}
		}
	}

	/**
	 * Releases without checking that the caller is the holder, and wakes one waiting thread.
	 */
	public void unlock() {
		synchronized (lock) {
			free = true;
			lockThread = null;
			lock.notify();
		}
	}
}
