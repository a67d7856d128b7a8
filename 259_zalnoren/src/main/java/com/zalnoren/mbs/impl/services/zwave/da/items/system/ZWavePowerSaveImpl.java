package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.da.items.maintenance.PowerSave;
import com.zalnoren.mbs.services.zwave.NoACKIOException;
import com.zalnoren.mbs.services.zwave.commandclasses.CCWakeUp;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveWakeUpHandler;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

import org.osgi.framework.BundleContext;

/**
 * Represents {@link PowerSave} functionality. It is designed to control the
 * behaviour of power saving capable nodes (e.g. battery powered).
 * <p>
 * Usually sleeping devices can be controlled only after they have been
 * explicitly awakened. Once a Node is controllable the wake-up end point can
 * inform the service through event that it can send commands. When the device
 * is used some actions are performed and afterwards the service can put the
 * device back to sleep.
 * 
 * @see PowerSave
 * @see ZWaveMetaDeviceClass
 * @see ZWaveSystemDeviceClassSpi
 * 
 */

@LogSource
@ZWaveWakeUpHandler
@ZWaveCommandClassVersion(1)
@ZWaveCommandClassId(132)
public class ZWavePowerSaveImpl extends ZWaveMetaDeviceClass implements PowerSave, ZWaveSystemDeviceClassSpi {

	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWavePowerSaveImpl.class);

	protected CCWakeUp ccWakeUp;

	protected boolean isWakeUpStillInProgress = false;

	@Override
	public void init(ZWaveSystemNetworkAccess networkAccess, BundleContext bc) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(networkAccess);
		ccWakeUp = (CCWakeUp) this.getCommandClass(132);
	}

	@Override
	public void systemProcessWakeUp() {
		// to be implemented
	}

	@Override
	public void systemProcessNIF() {
		// to be implemented
	}

	@Override
	public void setStillProcessingWakeUp(boolean isProcessing) {
		this.isWakeUpStillInProgress = isProcessing;
	}

	@Override
	public WakeUpNIFProcessingRang getWakeUpProcessingRang() {
		// Ranked LAST so this handler's wake-up work runs after the other handlers.
		return WakeUpNIFProcessingRang.LAST;
	}

	@Override
	public void setControlEventInProgress(boolean isControllerEventInProgress) {
		// not needed
	}

	@Override
	public void sleep() throws IOException {
		/*
		 * Unless a wake up is still being processed, tell the device that no
		 * more information follows so it can go back to sleep.
		 */
		if (!this.isWakeUpStillInProgress) {
			// Skipped while a wake up is still being processed, so other handlers are not cut off
			// by the device going back to sleep.
			try {
				ccWakeUp.sendWakeUpNoMoreInfo();
			} catch (NoACKIOException nacioe) {
				if (logger.enabled) {
					Object[] logParams = new Object[] { homeId, nodeId };
					logger.trace_debug_new("ZWavePowerSaveImpl.java", 101, 15, nacioe, "CCWakeUp.sendWakeUpNoMoreInfo is not acknowledged by device with homeId: %X, nodeId: %d", logParams);
				}
			} catch (IOException ioe) {
				// Other I/O failures are rethrown with a generic message and the original cause is
				// not attached.
				throw new IOException("Communication with the device failed");
			}
		}
	}

	@Override
	/*
	 * Returns the cached wake up interval in milliseconds, or -1 if no interval
	 * is cached.
	 */
	public long getWakeUpInterval() throws IOException {
		if (ccWakeUp.getCachedWakeUpInterval() != null) {
			// The device reports seconds and callers get milliseconds, e.g. 3600 becomes 3600000;
			// the long literal keeps the product from overflowing int.
			return ccWakeUp.getCachedWakeUpInterval().interval * 1000L;
		} else {
			return -1;
		}
	}

	@Override
	/*
	 * Configures the device to wake up at the given interval, specified in
	 * milliseconds. Wake up notifications are targeted at the SUC node, or at
	 * the controller itself if there is none.
	 */
	public void setWakeUpInterval(long wakeUpInterval) throws IOException {
		try {
			// A return value of -1 or 0 means there is no SUC node, so the controller's own node id is
			// used as the target.
			int targetNodeId = zwNetAccess.getController().getSUCNode();
			targetNodeId = ((targetNodeId <= 0) ? (zwNetAccess.getController().getNodeId()) : (targetNodeId));
			// Milliseconds are truncated to whole seconds, e.g. 1500 becomes 1; values above
			// Integer.MAX_VALUE seconds overflow in the int cast.
			ccWakeUp.setWakeUpInterval((int) (wakeUpInterval / 1000), targetNodeId);
			// Reads the interval back so the reported property matches what the device actually
			// stored.
			getAfterSet();
		} catch (IOException ioe) {
			throw new IOException("Communication with the device failed");
		}
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return PowerSave.class;
	}

	@Override
	/*
	 * Triggered on wake up frames from the device; reports the device as awake.
	 */
	public void processWakeUp() {
		if (logger.enabled) {
			Object[] logParams = new Object[] { "awake", Boolean.TRUE };
			logger.trace_debug_new("ZWavePowerSaveImpl.java", 146, 11, "sending event for property: %s with value: %b", logParams);
		}
		zwNetAccess.deviceClassObjectPropertyChanged("awake", Boolean.TRUE);
	}

	@Override
	public void processNIF() {
	}

	@Override
	public void doInitialRead() {
		// nothing to be done here;
	}

	@Override
	public void doFakeInitialRead() {
		// nothing to be done here;
	}

	@Override
	public void poll() throws Exception {
		// nothing to be done here;
	}

	@Override
	/*
	 * Reads back the wake up interval after a set and reports it in
	 * milliseconds.
	 */
	protected void doGetAfterSet(int cmd, int version) throws Exception {
		CCWakeUp.WakeUpIntervalReport resWakeUpRep = ccWakeUp.getWakeUpInterval();
		// Cast to long before multiplying so large second values do not overflow int.
		zwNetAccess.deviceClassObjectPropertyChanged("wakeUpInterval", (long) resWakeUpRep.interval * 1000);
	}

	@Override
	public void dispose() {
		// free all references
		ccWakeUp = null;
		// The reference is cleared before the parent disposes; any later call into this object
		// then fails with a NullPointerException.
		super.dispose();
	}

}
