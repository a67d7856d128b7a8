package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceClassUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * <p>
 * ZigBeeHomeDeviceStatusPolling class is used to poll the status of
 *                              different ZigBee Home Devices.
 * </p>
 *
 */
public class ZigBeeHomeDeviceStatusPolling implements ServiceTrackerCustomizer, TimerListener {

	private static final String LOG_PREFIX = "[ZigBeeHomeDeviceStatusPolling] ";

	private final ZigBeeHomeProtocolConfiguration configuration;

	/**
	 * Master's bundle context.
	 */
	private final BundleContext bc;

	/**
	 * The polled devices.
	 */
	private final List lPollingDevices;

	/**
	 * Logging.
	 */
	private final Log log;

	/**
	 * Timer service.
	 */
	private Timer timer;

	/**
	 * Timer service tracker.
	 */
	private ServiceTracker tracker;

	/**
	 * Synchronization.
	 */
	private final Object lock = new Object();

	/**
	 * Running flag.
	 */
	private boolean isRunning;

	/**
	 * Constructs a new instance.
	 *
	 * @param configuration configuration.
	 * @param bc   bundle context.
	 * @param log              logging.
	 */
	public ZigBeeHomeDeviceStatusPolling(ZigBeeHomeProtocolConfiguration configuration, BundleContext bc, Log log) {
		super();
		isRunning = true;
		this.configuration = configuration;
		this.bc = bc;
		this.log = log;
		lPollingDevices = new ArrayList();
		tracker = new ServiceTracker(bc, Timer.class.getName(), this);
		tracker.open();
	}

	/**
	 * Closes this instance. When this method is called, then the current known devices are not further
	 * polled as the execution of this method stops all polling operations.
	 * Additionally when this method is called and after executing it, if new devices are added, then all polling
	 * operation for these new devices will be ignored; In order to enable polling, a new instance of this class's
	 * implementation must be created.
	 */
	public void close() {
		// Set before the tracker closes, so removedService sees it and clears the device list.
		isRunning = false;
		tracker.close();
		tracker = null;
	}

	/**
	 * Adds polling for a device. If polling for this device has been already added, it is replaced.
	 * 
	 * @see #close()
	 * 
	 * @param device device to poll.
	 */
	public void addPolling(ZigBeeHomeDeviceSpi device) {
		// Coordinators and mobile devices are never polled.
		if (DeviceClassUtils.isCoordinator(device.getZigBeeDevice()) || device.isMobile()) {
			return;
		}
		if(!isRunning) {
			log.warning(LOG_PREFIX + "Status polling was stopped. Discard a status polling request for home device "
					+ "with UID " + device.getUID(), null);
			return;
		}

		if (!configuration.useDevicePropertiesPolling()) {
			if(log.getDebug()) {
				log.debug(LOG_PREFIX + "Device properties polling is disabled. Discard a status polling request "
					+ "for home device with UID " + device.getUID(), null);
			}
			return;
		}
		// Creating PollingInfo already registers the device in lPollingDevices and drops any
		// earlier entry with the same address, even if no timer is present yet.
		final PollingInfo pi = new PollingInfo(device);

		// Without a timer the device stays listed and is scheduled once addingService binds a
		// timer.
		if (timer != null) {
			if (log.getDebug()) {
				log.debug(LOG_PREFIX + "Start status polling for home device with UID "
						+ device.getUID(), null);
			}
			addPollingTimerUnsafe(pi);
		}
	} //addPolling()

	/**
	 * Renews the polling of the specified device
	 *
	 * @param device the device for which to renew polling
	 */
	public void renewPolling(ZigBeeHomeDeviceSpi device) {
		if (!isRunning) {
			log.warning(LOG_PREFIX + "Status polling was stopped. Discard a renew polling request for "
					+ "home device with UID " + device.getUID(), null);
			return;
		}

		if  (timer != null) {
			PollingInfo pi = findDeviceById(getDeviceAddres(device), false);
			if(pi != null) {
				long currentTime = System.currentTimeMillis();
				// Warns when the time since the last poll exceeds a third of the polling interval
				// plus 30 s, e.g. 300000 ms gives 130000 ms.
				if(pi.getExpextedReportingInterval() < currentTime - pi.getLastPollingTime()) {
					log.warning("Polling timer for device " + device.getUID() + " is reset after "
							+ (currentTime - pi.getLastPollingTime()) / 1000 + " seconds.", null);
				}
				pi.setLastPollingTime(currentTime);
				// The old listener is removed before adding a new one so the device is not
				// scheduled twice.
				timer.removeListener(this, pi.uid);
				addPollingTimerUnsafe(pi);
			}
		}
	} //renewPolling()


	/**
	 * Removes a device from the polled device's list.
	 *
	 * @param device ZigBeeHomeDeviceSpi that is to be removed.
	 */
	public void removePolling(ZigBeeHomeDeviceSpi device) {
		if (isRunning) {
			if(log.getDebug()) {
				log.debug(LOG_PREFIX + "Stop status polling for home device with UID " + device.getUID(), null);
			}
			removeDevice(getDeviceAddres(device));
		}
	} //removePolling()

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference) {
		// Only the first Timer service is used; later ones are not tracked because null is
		// returned.
		if (timer == null) {
			timer = (Timer)bc.getService(reference);
			synchronized (lock) {
				for (Iterator i = lPollingDevices.iterator(); i.hasNext();) {
					PollingInfo pi = (PollingInfo) i.next();
					if (log.getDebug()) {
						log.debug(LOG_PREFIX + "Timer service is available. "
								+ "Start status polling for home device with UID " + pi.device.getUID(), null);
					}
					addPollingTimerUnsafe(pi);
				}
			}
			return timer;
		}
		return null;
	} //addingService()

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		//Do nothing
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object service) {
		if (timer == service) {
			synchronized (lock) {
				for (Iterator i = lPollingDevices.iterator(); i.hasNext();) {
					PollingInfo pi = (PollingInfo) i.next();
					if (log.getDebug()) {
						log.debug(LOG_PREFIX + "Timer service is NOT available. Stop status polling for home device "
								+ pi.device.getUID(), null);
					}
					timer.removeListener(this, pi.uid);
				}
				// After close() the device list is cleared once the timer goes away; otherwise it
				// is kept for the next timer.
				if(!isRunning) {
					lPollingDevices.clear();
				}
			}
			timer = null;
		}
	}

	/**
	 * Polls a registered device.
	 * 
	 * @param uid TimerListener uid.
	 */
	public void timer(int uid) {
		PollingInfo pi = findDeviceById(uid);

		if (pi != null) {
			if (log.getDebug()) {
				log.debug(LOG_PREFIX + "Polling status for home device with UID " + pi.device.getUID(), null);
			}

			// Each notification is one-shot, so after polling the listener is registered again for
			// the next interval.
			pi.device.getStatus0();
			if (timer != null) {
				addPollingTimerUnsafe(pi);
			}
		}
	} //timer()

	/**
	 * Add timer listener without synchronization.
	 */
	private void addPollingTimerUnsafe(final PollingInfo pi) {
		// The caller must have checked timer for null; the listener is keyed by pi.uid.
		timer.addNotifyListener(this, 5, 2, pi.getPollingInterval(), pi.uid);
	}

	/**
	 * @return string identifier (IEEE address) of the device.
	 */
	private String getDeviceAddres(ZigBeeHomeDeviceSpi device) {
		return DeviceClassUtils.bytesToString(device.getZigBeeDevice().getIEEEAddress());
	} //getDeviceAddres()

	/**
	 * Remove device by ZigBee address.
	 *
	 * @param sid String.
	 */
	private void removeDevice(String sid) {
		// The entry is removed from the list before its timer listener is removed.
		PollingInfo pi = findDeviceById(sid, true);
		if (pi != null) {
			if (timer != null) {
				timer.removeListener(this, pi.uid);
			}
		}
	} //removeDevice()

	private PollingInfo findDeviceById(int uid) {
		synchronized (lock) {
			for (Iterator i = lPollingDevices.iterator(); i.hasNext();) {
				PollingInfo pi = (PollingInfo) i.next();
				if (uid == pi.uid) {
					return pi;
				}
			}
		}
		return null;
	}

	private PollingInfo findDeviceById(String sid, boolean remove) {
		synchronized (lock) {
			for (Iterator i = lPollingDevices.iterator(); i.hasNext();) {
				PollingInfo pi = (PollingInfo) i.next();
				if (sid.equals(pi.sid)) {
					if(remove) {
						i.remove();
					}
					return pi;
				}
			}
		}
		return null;
	}



	/**
	 * This class describes the polled device.
	 */
	private class PollingInfo {

		private final String sid;

		private final int uid;

		private final ZigBeeHomeDeviceSpi device;

		/**
		 * Whether the device's receiver is on when idle.
		 */
		private final boolean isReceiverOnWhenIdle;

		/**
		 * Time of last device status polling in miliseconds since Jan 1 1970
		 */
		private long lastPollingTime;

		/**
		 * @param device
		 */
		public PollingInfo(ZigBeeHomeDeviceSpi device) {
			super();
			this.device = device;
			this.sid = getDeviceAddres(device);
			this.uid = getDeviceId();
			this.isReceiverOnWhenIdle = DeviceClassUtils.isReceiverOnWhenIdle(device.getZigBeeDevice());
			this.lastPollingTime = System.currentTimeMillis();
		}

		public long getPollingInterval() {
			// A per-device property overrides the configured interval; an unparsable value is
			// logged and the default is used.
			final String pTime = (String) device.getProperties().get("status.polling.interval");
			if (pTime != null) {
				try {
					return Long.parseLong(pTime);
				} catch (NumberFormatException e) {
					log.warning("Invalid value for status poll interval: " + pTime, e);
				}
			}
			// Devices whose receiver is off when idle use the sleepy-device interval.
			return isReceiverOnWhenIdle ? 
					configuration.defaultPollingInterval() : configuration.sleepyDevicesPollingInterval();
		} //getPollingInterval()

		/**
		 * Return TimerListener id.
		 * @return int.
		 */
		private int getDeviceId() {
			// remove old timer if any
			synchronized (lock) {
				// Any entry for the same address is removed first so that one address holds at
				// most one uid.
				removeDevice(sid);
				int ln = lPollingDevices.size();
				// The list is kept ordered by uid; the first index whose entry's uid differs from
				// the index is a free gap and is reused, e.g. uids [0, 1, 3] give 2.
				for (int i = 0; i < ln; i++) {
					if (i != ((PollingInfo)lPollingDevices.get(i)).uid) {
						lPollingDevices.add(i, this);
						return i;
					}
				}
				// With no gap the new uid is the list size, e.g. [0, 1, 2] gives 3.
				lPollingDevices.add(this);
				return lPollingDevices.size() - 1;
			}
		} //getDeviceId()
		
		/**
		 * Gets the expected reporting interval in milliseconds: a third of the polling interval
		 * plus an offset of 30 seconds.
		 * @return the expected reporting interval
		 */
		public long getExpextedReportingInterval() {
			return getPollingInterval() / 3 + 30000L;
		}

		/**
		 * @return the lastPollingTime
		 */
		public long getLastPollingTime() {
			return lastPollingTime;
		}

		/**
		 * @param lastPollingTime the lastPollingTime to set
		 */
		public void setLastPollingTime(long lastPollingTime) {
			this.lastPollingTime = lastPollingTime;
		}
	} //PollingInfo
} //ZigBeeHomeDeviceStatusPolling()
