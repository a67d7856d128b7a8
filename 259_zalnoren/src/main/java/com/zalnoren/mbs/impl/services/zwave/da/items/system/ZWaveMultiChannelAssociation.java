/*
 * Creates, removes and lists multi-channel associations of one device by delegating to the
 * controller, passing the device, endpoints, group and the secure flag. init caches the controller
 * and this device. setControlEventInProgress sets a flag under a lock, and each of the three
 * association operations calls checkMode first, so they fail with IOException while the flag is
 * set. The wake-up, NIF, polling and initial-read hooks are empty.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations.ZWaveMultiChannelAssociationHandler;
import com.zalnoren.mbs.services.zwave.da.items.MultiChannelAssociation;
import com.zalnoren.mbs.services.zwave.da.items.data.IdToValueTuple;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;

@ZWaveMultiChannelAssociationHandler
@ZWaveCommandClassId(142)
@ZWaveCommandClassVersion(-2147483648)
@ZWaveImplementedCommandClassVersion(3)
@LogSource
public class ZWaveMultiChannelAssociation extends ZWaveMetaDeviceClass implements MultiChannelAssociation, ZWaveSystemDeviceClassSpi {
	
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveMultiChannelAssociation.class);

	/**
	 * Lock for processingControlEvent, which is written by setControlEventInProgress and read by
	 * checkMode.
	 */
	private final Object controllEventModeSync = new Object();
	private boolean processingControlEvent = false;
	private ZWaveController zwCtrl;
	private ZWaveDevice zwDev;

	@Override
	protected void doGetAfterSet(int cmd, int version) throws Exception {
	}

	@Override
	public void init(ZWaveSystemNetworkAccess networkAccess, BundleContext bc) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		// Runs first so zwNetAccess is ready before getDevice is called on it; the controller is
		// taken from the argument itself.
		super.init(networkAccess);
		this.zwCtrl = networkAccess.getController();
		this.zwDev = zwNetAccess.getDevice();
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
		// Unlike the other hooks, this one has effect: while true, create, remove and get all
		// throw.
		synchronized (controllEventModeSync) {
			this.processingControlEvent = isControllerEventInProgress;
		}
	}

	@Override
	public Class<?> getDeviceClassInterface() {
		return MultiChannelAssociation.class;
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
	public void create(int sourceEndpoint, int groupId, int targetNodeId, int targetEndpoint) throws IOException {
		// The source is always the cached device zwDev, and only the target is looked up by node
		// id.
		checkMode();
		ZWaveDevice target = zwCtrl.getDevice(targetNodeId);
		// An unknown target node id gives null here, which leads to the IOException instead of a
		// controller call.
		if (target != null) {
			zwCtrl.createAssociation(zwDev, sourceEndpoint, groupId, target, targetEndpoint, zwNetAccess.isSecure());
		} else {
			throw new IOException("Target or source are not valid Z-Wave nodes");
		}
	}

	@Override
	public void remove(int sourceEndpoint, int groupId, int targetNodeId, int targetEndpoint) throws IOException {
		checkMode();
		ZWaveDevice target = zwCtrl.getDevice(targetNodeId);
		if (target != null) {
			zwCtrl.removeAssociation(zwDev, sourceEndpoint, groupId, target, targetEndpoint, zwNetAccess.isSecure());
		} else {
			throw new IOException("Target or source are not valid Z-Wave nodes");
		}
	}

	@Override
	public Set<IdToValueTuple> get(int sourceEndpoint, int groupId) throws IOException {
		checkMode();
		int[][] mcAssociations = zwCtrl.listAssociations(zwDev, sourceEndpoint, groupId, zwNetAccess.isSecure());
		// A null from the controller is passed on unchanged, so callers must handle null as well
		// as an empty set.
		if (mcAssociations == null) {
			return null;
		}
		// The rows are indexed as [0] for node IDs and [1] for endpoints, and the loop bound is
		// the number of entries in the node ID row.
		Set<IdToValueTuple> result = new HashSet<IdToValueTuple>(mcAssociations.length);
		// Row 0 holds node ids and row 1 endpoints, so index i pairs them; for example
		// {{5,7},{0,2}} gives tuples (5,0) and (7,2).
		for (int i = 0; i < mcAssociations[0].length; i++) {
			result.add(new IdToValueTuple(mcAssociations[0][i], mcAssociations[1][i]));
		}
		return result;
	}
	
	/**
	 * This method is checking if the controller is busy processing some "control event".
	 * @throws IOException
	 * 			thrown if the controller is busy.
	 */
	private void checkMode() throws IOException {
		// Throws for every association operation while processingControlEvent is true.
		synchronized (controllEventModeSync) {
			if (processingControlEvent) {
				throw new IOException("The adapter is currently processing a control event all operations are disabled.");
			}
		}
	}
}
