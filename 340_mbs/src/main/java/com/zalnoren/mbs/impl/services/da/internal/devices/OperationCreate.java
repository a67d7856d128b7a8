/*
 * Drives the addition of one home device through a fixed sequence. prepareDeviceAdding runs
 * outside the device manager lock. The closed check, the initial checks and the subclass process
 * step then run under that lock. On a RuntimeException or Error, the subclass processException
 * runs outside the lock, and then the same throwable is logged and rethrown. processFinally runs
 * in every case, while processFinish runs only when nothing was thrown. Both init methods must run
 * before deviceAdded, and subclasses set deviceInternal and deviceSpiInternal during process for
 * the helper methods here to use.
 */
package com.zalnoren.mbs.impl.services.da.internal.devices;

import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingManager;

import java.util.ArrayList;

public abstract class OperationCreate {
	protected DACore da;
	protected DeviceManager deviceManager;
	protected SpiDeviceManager spiDeviceManager;
	
	protected String adapterName;
	protected OperationAddSpi operationAddSpi;
	protected HomeDeviceInternal deviceInternal;
	protected HomeDeviceSpiInternal deviceSpiInternal;

	
	/* -----------------------------------------------------Init----------------------------------------------------------- */

	public void init(DeviceManager deviceManager, SpiDeviceManager spiDeviceManager) {
		this.da = deviceManager.getDA();
		this.deviceManager = deviceManager;
		this.spiDeviceManager = spiDeviceManager;
	}

	public void init(String adapterName, OperationAddSpi operationAddSpi) {
		this.adapterName = adapterName;
		this.operationAddSpi = operationAddSpi;
	}

	public OperationAddSpi getOperationAddSpi() {
		return operationAddSpi;
	}
	

	/* -----------------------------------------------------Main Process----------------------------------------------------------- */

	public final void deviceAdded() {
		// The outer try makes processFinally run even when a caught throwable is rethrown below,
		// while processFinish after it is reached only on success.
		try {
			RuntimeException ex = null;
			Error er = null;
			// Read before any step runs so the failure log can name the SPI UID.
			String spiUID = operationAddSpi.getSpiUID();
			try {
				// Runs before the lock is taken, so preparation is not serialized with other
				// holders of that lock.
				this.prepareDeviceAdding();
				synchronized (deviceManager.getLock()) {
					if (da.isClosed())
						Utility.throwRuntimeException("The Device Access is stopped", LogInternal.DEVICES);

					spiDeviceManager.deviceAddingInitialChecks(operationAddSpi);

					this.process();
				}
			} catch (RuntimeException e) {
				ex = e;
			} catch (Error e) {
				er = e;
			}

			if (ex != null || er != null) {				
				// Called after the lock is released; the subclass handlers take the lock again
				// where they need it.
				this.processException(ex, er);
				
				if (ex != null) {
					if (LogInternal.getDebugDevices())
						LogInternal.debugDevices("The HomeDeviceSpi '" + spiUID + "' for protocol adapter '" + adapterName + "' cannot be added", ex);
					// The original exception object is rethrown, so callers see the same type and
					// stack trace.
					throw ex;
				} else if (er != null) {
					if (LogInternal.getDebugDevices())
						LogInternal.debugDevices("The HomeDeviceSpi '" + spiUID + "' for protocol adapter '" + adapterName + "' cannot be added", er);
					throw er;
				}
			}
		} finally {
			this.processFinally();
		}
		this.processFinish();
	}
	
	public void disposeInvalidDeviceItemMappings() {
		MappingManager mappingManager = deviceManager.getMappingManager();
		if (mappingManager == null)
			return;
		mappingManager.disposeInvalidMappingCreateSpi(operationAddSpi);
	}
	
	/**
	 * When mappings are initialized, disposal happens only if hasException is true, and it then
	 * works on the device's class-object SPI list. When they are not initialized, the pending
	 * create data is disposed whatever hasException says. For example, a call with false after a
	 * successful add leaves initialized mappings untouched.
	 */
	public void disposeDeviceItemMappings(boolean hasException) {
		MappingManager mappingManager = deviceManager.getMappingManager();
		if (mappingManager == null)
			return;
		
		if (operationAddSpi.hasMappingsInitialized()) {
			if (hasException) {
				ArrayListPool listPool = da.getPoolManager().getArrayListPool();
				ArrayList<DeviceClassObjectSpiInternal> dcoSpisInternal = null;
				ArrayList<DeviceClassObjectSpiInternal> copyDCOSpisInternal = null;
				
				// The list is copied under the lock into a pooled list of initial capacity 2, so
				// dispose works on a snapshot after the lock is released.
				synchronized (deviceManager.getLock()) {
					dcoSpisInternal = (ArrayList<DeviceClassObjectSpiInternal>) deviceSpiInternal.getDCOSpiInternals();
					if (dcoSpisInternal != null && !dcoSpisInternal.isEmpty()) {
						copyDCOSpisInternal = listPool.getList(2, false);
						copyDCOSpisInternal.addAll(dcoSpisInternal);
					}
				}
				
				if (copyDCOSpisInternal == null)
					return;

				mappingManager.dispose(copyDCOSpisInternal, listPool);
			}
		} else {
			MappingCreateDataInternal[] mappingCreateData = operationAddSpi.getMappingCreateDataInternal();
			if (mappingCreateData == null)
				return;
			
			mappingManager.dispose(mappingCreateData);
		}
	}
	
	protected void prepareDeviceAdding() {
		spiDeviceManager.prepareDeviceAdding(operationAddSpi, adapterName, null);
	}

	/* ----------------------------------------------------Deal with Process-------------------------------------------------- */

	protected abstract void process();
	protected abstract void processException(RuntimeException ex, Error er);
	/**
	 * Reports the failed add and, when a device object exists, sets its main status to its
	 * invalidated status; deviceInternal may be null when the failure came before it was set.
	 */
	protected void processException(boolean hasToRemoveFromStorage) {
		spiDeviceManager.deviceAddedFailed(deviceInternal, operationAddSpi, hasToRemoveFromStorage);
		if (deviceInternal != null)
			deviceInternal.setMainStatus(deviceInternal.getInvalidateStatus(true));
	}
	protected abstract void processFinally();
	protected abstract void processFinish();
	
	/**
	 * Finishes a device that was made visible: an unconfigured device is configured first, its
	 * cache is filled, then leftover invalid and uninitialized mappings are disposed.
	 */
	protected final void processFinishVisible(boolean isConfigured) {
		if (!isConfigured)
			deviceManager.configureNotConfiguredDevice(deviceInternal);

		deviceSpiInternal.fillCacheInitially();		
		
		disposeInvalidDeviceItemMappings();
		disposeDeviceItemMappings(false);
	}
	
	/**
	 * Finishes an add that produced no visible device, then disposes the same mapping leftovers.
	 */
	protected final void processFinishInvisible() {
		spiDeviceManager.deviceAddedFinished(operationAddSpi);

		disposeInvalidDeviceItemMappings();
		disposeDeviceItemMappings(false);
	}
	
	/**
	 * Unlike disposeDeviceItemMappings, this disposes the create data without checking whether
	 * mappings were initialized.
	 */
	protected void disposeUninitializedMappings() {
		MappingManager mappingSpiManager = deviceManager.getMappingManager();
		if (mappingSpiManager == null)
			return;
		
		MappingCreateDataInternal[] mappingCreateData = operationAddSpi.getMappingCreateDataInternal();
		if (mappingCreateData == null)
			return;
		
		mappingSpiManager.dispose(mappingCreateData);
	}
	
	
}
