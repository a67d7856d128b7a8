/*
 * Exposes Association-group management for one Z-Wave node. create, get and remove are forwarded
 * to the network controller, and group limits are read from the node's Association command class.
 * init captures the controller, the device and the command-class handle, and it must run before
 * any other call, because those fields start out null. A lock-guarded flag set through
 * setControlEventInProgress blocks create, get and remove while a control event runs. The wake-up,
 * NIF, polling and initial-read hooks do nothing, and the wake-up ranking is IGNORE.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociation;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveAssociationHandler;
import com.zalnoren.mbs.services.zwave.da.items.Association;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.osgi.framework.BundleContext;

@ZWaveAssociationHandler
@ZWaveCommandClassId(CCAssociation.COMMAND_CLASS_ASSOCIATION)
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(1)
@LogSource
@SuppressWarnings("unused")
public class ZWaveAssociation extends ZWaveMetaDeviceClass implements Association,
		ZWaveSystemDeviceClassSpi {
	@SuppressWarnings("unused")
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveAssociation.class);
	
	
	/**
	 * Lock for processingControlEvent, so the writer in setControlEventInProgress and the reader
	 * in checkMode see a consistent flag across threads.
	 */
	private final Object controllEventModeSync = new Object();
	private boolean processingControlEvent = false;
	private ZWaveController zwCtrl;
	private ZWaveDevice zwDev;
	private CCAssociation ccAssociation;

	@Override
	protected void doGetAfterSet(int cmd, int ver) throws Exception {
	}

	@Override
	public void init(ZWaveSystemNetworkAccess networkAccess, BundleContext bc)
			throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(networkAccess);
		zwCtrl = networkAccess.getController();
		zwDev = zwNetAccess.getDevice();
		// The secure lookup is used only when the network access reports a secure link.
		ccAssociation = (CCAssociation) (zwNetAccess.isSecure() ? zwDev
				.getSecureZWaveCommandClassSpecial(CCAssociation.COMMAND_CLASS_ASSOCIATION) : zwDev
				.getZWaveCommandClassSpecial(CCAssociation.COMMAND_CLASS_ASSOCIATION));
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
		return WakeUpNIFProcessingRang.IGNORE;
	}

	@Override
	public void setControlEventInProgress(boolean isControllerEventInProgress) {
		synchronized (controllEventModeSync) {
			processingControlEvent = isControllerEventInProgress;
		}		
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return Association.class;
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

	/**
	 * Passes the target as a device object when the controller knows the node ID, and as a bare ID
	 * otherwise, so associations to nodes missing from the controller's table are still sent. Both
	 * paths use the same secure flag.
	 */
	@Override
	public void create(int groupId, int nodeId) throws IOException {
		checkMode();
		ZWaveDevice target = zwCtrl.getDevice(nodeId);
		boolean isSecure = zwNetAccess.isSecure();
		if (target != null) {
			zwCtrl.createAssociation(zwDev, groupId, target, isSecure);
		} else { 
			zwCtrl.createAssociation(zwDev, groupId, nodeId, isSecure);
		}
	}

	/**
	 * Returns null when the controller reports no list, otherwise a read-only set. Duplicate IDs
	 * collapse, so [2, 5, 5] becomes {2, 5}.
	 */
	@Override
	public Set<Integer> get(int groupId) throws IOException {
		checkMode();
		int[] ids = zwCtrl.listAssociations(zwDev, groupId, zwNetAccess.isSecure());
		if (ids != null) {
			return Collections.unmodifiableSet(Util.intArrayToSetOfIntegers(ids));
		}
		return null;
	}

	@Override
	public void remove(int groupId, int nodeId) throws IOException {
		checkMode();
		ZWaveDevice target = zwCtrl.getDevice(nodeId);
		if (target != null) {
			zwCtrl.removeAssociation(zwDev, groupId, target, zwNetAccess.isSecure());
		} else { 
			zwCtrl.removeAssociation(zwDev, groupId, nodeId, zwNetAccess.isSecure());
		}
	}

	/**
	 * Unlike create, get and remove, this read and getSupportedGroupingsNumber skip checkMode, so
	 * they still work during a control event. Both rely on init having set ccAssociation.
	 */
	@Override
	public int getMaxSupportedNodesNumber(int groupId) throws IOException {
		return ccAssociation.getAssociation(groupId).maxNodes;
	}

	@Override
	public int getSupportedGroupingsNumber() throws IOException {
		return ccAssociation.getCachedGroupings();
	}
	
	/**
	 * Throws IOException at once instead of waiting while the flag is set. Callers must retry
	 * after setControlEventInProgress(false) has cleared it.
	 */
	private void checkMode() throws IOException {
		synchronized (controllEventModeSync) {
			if (processingControlEvent) { 
				throw new IOException("The adapter is currently processing a control event all operations are disabled.");
			}
		}
	}
}
