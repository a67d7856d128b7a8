/*
 * Drives the controller's add-node (inclusion) mode as a Discovery device class and reports a
 * "started" property from controller mode events. init stores the controller and registers an OSGi
 * event handler for this controller's mode topic. start refuses while a control event flag is set
 * and returns early when the controller is already adding. Otherwise it cancels whatever mode is
 * active and waits for idle, then enables add mode on a pooled thread. The add-mode duration comes
 * from the modeDuration pairs table, which startWithTimeout can overwrite. dispose unregisters the
 * handler before the superclass is disposed.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.da.items.maintenance.Discovery;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveControllerHandler;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This class is an implementation of <code>Discovery</code> device class that exchange message with the controller
 * based on Z-Wave protocol.
 * @see Discovery
 */
@LogSource
@ZWaveControllerHandler
public class ZWaveDiscoveryImpl extends ZWaveMetaDeviceClass implements Discovery, ZWaveSystemDeviceClassSpi {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDiscoveryImpl.class);

	// pairs of controller mode and its duration in milliseconds (-1 means no duration)
	private final long modeDuration[] = 
	new long[]{ 
			0,	-1, 
			1,	1*5*60*1000, 
			2,	1*5*60*1000, 
			19,	1*5*60*1000, 
			18,	1*5*60*1000, 
			20,	1*30*1000, 
			21,	-1 
	};
	
	private ZWaveController zwCtrl;
	/**
	 * Guards processingControlEvent, which checkMode and the event handler both read under this
	 * lock.
	 */
	private final Object controlEventModeSync = new Object();
	private boolean processingControlEvent = false;
	private ServiceRegistration<EventHandler> evHandlerRef;
	/**
	 * Both flags are read inside the add-node Runnable when it runs, so a change made before the
	 * thread executes still applies to that start.
	 */
	private boolean highPower = true;
	private boolean networkWide = true;
	
	private BundleContext bc;
	private ZWaveSystemNetworkAccess systemNetAccess;
	
	/**
	 * registerListener runs last, after super.init and after the controller is cached, because it
	 * builds the event topic from the controller's node id.
	 */
	@Override
	public void init(ZWaveSystemNetworkAccess zWaveNetworkAccess, BundleContext bundleContext) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		bc = bundleContext;
		super.init(zWaveNetworkAccess);
		this.systemNetAccess = zWaveNetworkAccess;
		zwCtrl = systemNetAccess.getController();
		registerListener(bc);
	}
	
	@Override
	public void systemProcessWakeUp() {
	}
	
	@Override
	public void systemProcessNIF() {
	}
	
	@Override
	public void setStillProcessingWakeUp(boolean isProcessing) {
	}
	
	@Override
	public WakeUpNIFProcessingRang getWakeUpProcessingRang() {
		return ZWaveSystemDeviceClassSpi.WakeUpNIFProcessingRang.IGNORE;
	}
	
	@Override
	public void setControlEventInProgress(boolean isControllerEventInProgress) {
	}
	
	@Override
	public boolean isStarted() throws IOException {
		// State 1 is the adding state used by cancelMode and start, so started means inclusion
		// mode is active.
		return zwCtrl.getControllerState() == 1;
	}

	@Override
	public void start() throws IOException {
		if (logger.enabled) {
			logger.trace_debug("");
		}
		// Checked before anything else, so a pending control event makes start fail without
		// cancelling the current mode.
		checkMode();
		if (zwCtrl.getControllerState() == 1) {
			if (logger.enabled) { 
				logger.trace_debug("Controller already in adding");
			}
			return;
		} else {
			// May throw before any thread is started, for example when the controller reports
			// state 40 or an unknown state.
			cancelCurrentMode();
		}
		Runnable run = new Runnable() {
			// Captured when the Runnable is created, so the 5-minute default (300000 ms) or a
			// value set by startWithTimeout just before is the one used.
			final long duration = getModeDuration(1);
			
			public void run() {
				try {
					// 64: network wide, 128: high power
					int ops = 	(networkWide ? 64 : 0) |
							  	(highPower ? 128 : 0);  
					// With both flags true, ops is 64 | 128 = 192, and the mode argument becomes 1
					// | 192 = 193.
					zwCtrl.allowAddNode(duration, 1 | ops); 
				} catch (IOException e) {
					if (logger.enabled) {
						logger.trace_debug(e, "Exception while enabling add mode");
					}					
				}
			}
		};
		// Runs on a separate thread, so start returns before add mode is enabled, and errors there
		// are only logged.
		Loader.threads.execute(run, "[ZWave HDM Adapter] AllowAddNode thread");
	}

	@Override
	public void startWithTimeout(long timeout) throws IOException {
		// Storing the timeout changes the add-mode duration for later start calls too. A timeout
		// of -1 or less is ignored, so the previous duration stays.
		setDuration(1, timeout);
		start();
	}

	@Override
	public void stop() throws IOException {
		cancelCurrentMode();
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return Discovery.class;
	}

	@Override
	public void processWakeUp() {
	}

	@Override
	public void processNIF() {
	}

	@Override
	public void doInitialRead() {
	}

	@Override
	public void doFakeInitialRead() {
	}

	@Override
	public void poll() throws Exception {
	}

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}

	/**
	 * Cancel any operation that may be in progress.
	 * @throws IOException
	 */
	private void cancelCurrentMode() throws IOException {

		// Cancels based on the state at this moment; states 40 and unknown values throw, so the
		// wait loop below is skipped.
		cancelMode(zwCtrl.getControllerState());

		// Polls at most five times with a one-second sleep, so it waits about 5 s at most. If the
		// controller is still not idle, the method returns without error.
		int i = 5;
		while (i-- > 0 && zwCtrl.getControllerState() != 0) {
			try {
				Thread.sleep(1000);
			} catch (Exception e2) {}
		}
	}
	
	/**
	 * Cancel the operation indicated by {@code cntrlState}
	 * @param cntrlState
	 * 				the current state of the controller
	 * @throws IOException
	 */
	private void cancelMode(int cntrlState) throws IOException {
		if (logger.enabled) {
			logger.trace_debug("cntrlState: %d", cntrlState);
		}
		checkMode();
		// Each active state gets its own cancel call. Learn mode is left by setLearnMode(0, 0),
		// and a failure there is only logged so cancelling continues.
		switch (cntrlState) {
			case 0: // idle
				break;
			case 1: // adding
				zwCtrl.cancelAddNode();
				break;
			case 2: // removing
				zwCtrl.cancelRemoveNode();
				break;
			case 18: // replacing
				zwCtrl.cancelReplaceNode();
				break;
			case 20: // learn mode
				try {
					zwCtrl.setLearnMode(0, 0);
				} catch (IOException e2) {
					if (logger.enabled) {
						logger.trace_debug(e2, "Exception while disabling learn mode.");
					}
				}
				break;
			case 40: // network maintenance
				throw new IOException("Network maintainace in progress all other operations are disabled");
			default:
				throw createIllegalArgumentException("Mode must be: 1, 2, 18, 0 or 20");
		}
	}
	
	/**
	 * This method is checking if the controller is busy processing some "control event".
	 * @throws IOException
	 * 			thrown if the controller is busy.
	 */
	private void checkMode() throws IOException {
		// Throws for every caller while the flag is set: start and cancelMode, and through
		// cancelMode also stop.
		synchronized (controlEventModeSync) {
			if (processingControlEvent) {
				throw new IOException("The adapter is currently processing a control event all operations are disabled.");
			}
		}
	}
	
	public long getModeDuration(int mode) throws IOException {
		// Only the range 1 to 21 is checked here; the lookup in getDuration expects the mode to be
		// one of the keys in modeDuration.
		if (mode >= 1 && mode <= 21) {
			return getDuration(mode);
		} else {
			throw createIllegalArgumentException("Not supported mode : " + mode);
		}
	}

	private long getDuration(int mode) {
		int i = 0;
		// Keys sit at even indexes and durations at the following odd index, so mode 20 is found
		// at index 10 and returns 30000 ms from index 11.
		while ((int)modeDuration[i] != mode) {
			i += 2;
		}
		return modeDuration[i + 1];
	}

	private void setDuration(int mode, long duration) {
		// Uses the same even/odd pair layout as getDuration and writes in place into the shared
		// table.
		if (duration <= -1) {
			return;
		}
		int i = 0;
		while ((int)modeDuration[i] != mode) {
			i += 2;
		}
		modeDuration[i + 1] = duration;
	}
	
	public boolean getHighPower() {
		return highPower;
	}

	public boolean getNetworkWide() {
		return networkWide;
	}

	public void setHighPower(boolean highPower) {
		this.highPower = highPower;
		// Publishes the new value as a device-class property so listeners see the change; it takes
		// effect at the next add-mode run.
		zwNetAccess.deviceClassObjectPropertyChanged("highPower", new Boolean(this.highPower));
	}

	public void setNetworkWide(boolean networkWide) {
		this.networkWide = networkWide;
		zwNetAccess.deviceClassObjectPropertyChanged("networkWide", new Boolean(this.networkWide));
	}
	
	@Override
	public void dispose() {
		// The handler is removed before super.dispose, so no mode event reaches this object after
		// disposal starts.
		unregisterListener();
		super.dispose();
	}
	
	/**
	 * This method registers listener for Z-Wave controller control events.
	 * @param bc
	 * 			the bundle context
	 */
	public void registerListener(BundleContext bc) {
		if (logger.enabled) {
			logger.trace_debug("register EventHandler: Z_WAVE_CONTROL_EVENT_TOPIC_MODE_BEGIN");
		}		
		Dictionary<String, String> props = new Hashtable<String, String>(1, 1);
		// The topic ends with the controller's node id, so only mode events for this controller
		// are delivered.
		props.put(EventConstants.EVENT_TOPIC, "mbs/zwave/control/mode/" + zwNetAccess.getController().getNodeId());
		evHandlerRef = bc.registerService(EventHandler.class, new EvtHandler(), props );
	}
		
	/**
	 * This method is unregistering the listener for Z-Wave controller control events.
	 * @see #registerListener(BundleContext)
	 */
	public void unregisterListener() {
		if (logger.enabled) {
			logger.trace_debug("unregister EventHandler: Z_WAVE_CONTROL_EVENT_TOPIC_MODE_BEGIN");
		}
		if (evHandlerRef != null) {
			evHandlerRef.unregister();
			// Cleared so a second unregisterListener call does nothing.
			evHandlerRef = null;
		}
	}
	
	class EvtHandler implements EventHandler {
		@Override
		public void handleEvent(Event e) {
			if (logger.enabled) {
				logger.trace_debug(" event: %s", e);
			} 
			// When the event carries no mode property, the controller's current state is used
			// instead.
			Integer mode = (Integer) e.getProperty("mbs.zwave.controller.mode");
			if (mode == null) {
				mode = Util.intValueOf(zwCtrl.getControllerState());
			}
			synchronized (controlEventModeSync) {
				// A mode event does not update "started" while a control event is in progress;
				// mode 1 maps to true and every other mode to false.
				if (!processingControlEvent) {
					zwNetAccess.deviceClassObjectPropertyChanged("started", new Boolean(mode.intValue() == 1));
				}
			}
		}
		
	}	
	
}
