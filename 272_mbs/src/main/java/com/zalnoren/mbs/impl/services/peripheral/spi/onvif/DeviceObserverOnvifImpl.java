/*
 * Runs ONVIF camera discovery and reports each camera found to the peripheral admin. Discovery
 * first starts when the admin is set, or when configuration raises a zero interval; each timer
 * call launches a new InternalDiscoveryThread only if none is alive. When a run ends, its callback
 * schedules the next timer notification, so the shared timer and interval fields decide whether
 * discovery repeats and tearDown stops it by clearing the timer. Each camera's properties are
 * copied, extended with address, interface, timestamp and MAC, and passed to addPeripheral with a
 * filter for matching existing entries.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.onvif;

import com.zalnoren.mbs.services.peripheral.os.NativeSupport;
import com.zalnoren.mbs.services.peripheral.spi.DeviceObserver;
import com.zalnoren.mbs.services.peripheral.spi.PeripheralAdminSpi;
import com.zalnoren.mbs.services.peripheral.spi.onvif.OnvifCamera;
import com.zalnoren.mbs.services.peripheral.spi.onvif.OnvifDiscoveryCallback;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class DeviceObserverOnvifImpl implements DeviceObserver,
		ManagedService, TimerListener {

	/**
	 * Volatile because it is set by the setter and read by add from the discovery callbacks.
	 */
	private volatile PeripheralAdminSpi peripheralAdminSpi;

	private NativeSupport nativeSupport;

	private InternalDiscoveryThread discovery;

	private Timer timer = null;

	/**
	 * Seconds between discovery runs; zero or negative stops rescheduling. Stays at 60 until
	 * configuration sets it.
	 */
	int interval = 60;

	public DeviceObserverOnvifImpl(final Timer _timer) {

		timer = _timer;
		if (null == timer) {
			Logger.warning("Timer service is null!");
		}

	}

	/**
	 * nativeSupport is set before the first run because add needs it for the MAC lookup; a null
	 * admin starts nothing.
	 */
	public void setPeripheralAmdinSpi(final PeripheralAdminSpi _peripheralAdminSpi) {

		if (_peripheralAdminSpi != null) {

			this.nativeSupport = NativeSupport.getInstance();
			this.peripheralAdminSpi = _peripheralAdminSpi;
			Logger.info("Start discovery from setPeripheralAmdinSpi");
			this.timer(0);
		}
	}

	/**
	 * The thread starts inside the constructor; if construction throws, the error is logged and
	 * the discovery field keeps its previous thread.
	 */
	private void launch() {
		Logger.debug("Starting discovery");
		try {
			discovery = new InternalDiscoveryThread(new OnvifDiscoveryCallback() {

						public void finishedDiscoveringCameras() {
							Logger.debug("Finished discovery");
							// The timer is read when the run finishes, so a run ending after
							// tearDown does not reschedule discovery.
							final Timer timer = DeviceObserverOnvifImpl.this.timer;
							if (timer != null && interval > 0) {
								// The interval is converted to milliseconds for the timer, so 60
								// becomes 60000.
								timer.addNotifyListener(DeviceObserverOnvifImpl.this,
												5, 0, 1000L * interval, 0);
							}
						}

						public void discoveredCamera(final OnvifCamera _camera) {
							
							add(_camera);
						}
					});
		} catch (final Exception e) {
			Logger.error("Error on discovery:", e);
		}
	}

	/**
	 * The timer field is cleared before the listener is removed so a run finishing now sees null
	 * and does not reschedule; then the running discovery is woken and awaited for up to 30
	 * seconds.
	 */
	public void tearDown() {
		final Timer timer = this.timer;
		if (timer != null) {
			this.timer = null;
			timer.removeListener(this, 0);
		}
		final InternalDiscoveryThread discovery = this.discovery;
		if (discovery != null) {

			discovery.finishedDiscoveringCameras();
		}
	}

	/**
	 * Synchronized so cameras reported concurrently are added one at a time, and not while timer
	 * is launching a run. Every property key must be a String or the cast throws.
	 */
	private synchronized void add(final OnvifCamera _camera) {
		final Properties properties = _camera.getProperties();
		final Map<String, Object> peripheralProps = new HashMap<String, Object>();

		final Enumeration<Object> keys = properties.keys();
		while (keys.hasMoreElements()) {
			final String key = (String) keys.nextElement();
			final Object val = properties.get(key);
			peripheralProps.put(key, val);
		}
		final String ip = _camera.getAddress();
		// These entries overwrite any camera property of the same name.
		peripheralProps.put("peripheral.ip.address", ip);

		peripheralProps.put("peripheral.interface", new Integer(2056));

		peripheralProps.put("timestamp", "" + (_camera.getTimestamp()));

		// The address may carry a port; a value like host:80 yields host for the MAC lookup and
		// the filter.
		int portIndex = ip.indexOf(':');
		String ip1 = ip;
		if (portIndex != -1) {
			ip1 = ip.substring(0, portIndex);
		}

		final String mac = nativeSupport.getMACbyIP(ip1);
		Logger.debug("getMACbyIP ip=" + ip1 + ", mac=" + mac);
		String matchingCriteria = "(&(" + "peripheral.ip.address"
				+ "=" + ip1 + "))";

		if (mac != null) {

			peripheralProps.put("peripheral.MAC", mac);

			// With a MAC the filter matches entries of the same interface that either have this
			// MAC, or have an empty or absent MAC and the same IP; without a MAC only the IP is
			// matched.
			matchingCriteria = "(&(" + "peripheral.interface" + "="
					+ 2056 + ")(|("
					+ "peripheral.MAC" + "=" + mac + ")(&(|(" + "peripheral.MAC" + "=)(!("
					+ "peripheral.MAC" + "=*)))"
					+ matchingCriteria + ")))";
		}

		// Cameras without an "endpoint" property, or reported before the admin is set, are
		// dropped.
		final String uid = (String) peripheralProps
				.get("endpoint");

		if (null != peripheralAdminSpi && null != uid) {
			peripheralProps.put("peripheral.uid", uid);
			try {
				peripheralAdminSpi.addPeripheral(uid, peripheralProps, null,
						false, matchingCriteria);
			} catch (final Exception exc) {
				// Failures are only logged at debug level and the camera is skipped.
				Logger.debug("cannot add peripheral '" + uid + "', cause: " + exc);
			}

		}
	}

	public void updated(final Dictionary<String, ?> _properties)
			throws ConfigurationException {

		// A null dictionary keeps the current interval; a missing or non-Integer
		// "discovery.interval" leaves newInterval at 0 and disables rescheduling.
		if (_properties == null) {
			return;
		}
		int newInterval = 0;
		try {
			newInterval = ((Integer) _properties.get("discovery.interval")).intValue();
		} catch (Exception e) {
		}
		if (newInterval != interval) {
			// The timer is only kicked when the old interval was exactly 0, since with a positive
			// interval the next run is already scheduled by the finish callback.
			final boolean startTimer = newInterval > 0 && interval == 0;
			interval = newInterval;
			if (startTimer) {
				timer(0);
			}
		}

	}

	/**
	 * A run is skipped while the previous thread is still alive, which includes the time it spends
	 * in its finish callback.
	 */
	public synchronized void timer(final int _event) {
		final boolean running = discovery != null && discovery.threadRunning();
		if (!running) {
			launch();
		}

	}

}
