package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;

/**
 * This thread is responsible for adding a protocol adapter from the storage.
 */
public class AddProtocolAdapterThread implements Runnable {
	private static final String NAME_PREFIX = "Open Home Protocol Adapter ";

	private DACore da;

	private ProtocolAdapterStorage protocolStorage;

	private ProtocolAdapterStorageElement adapterElement;

	private Object adapterThreadsLock;

	/**
	 * The constructor.
	 * @param da The DACore object.
	 * @param protocolStorage The protocol adapter storage.
	 * @param adapterElement The protocol adapter storage element.
	 * @param adapterThreadsLock The adapter threads lock.
	 */
	public AddProtocolAdapterThread(DACore da,
			ProtocolAdapterStorage protocolStorage,
			ProtocolAdapterStorageElement adapterElement, Object adapterThreadsLock) {
		this.da = da;
		this.protocolStorage = protocolStorage;
		this.adapterElement = adapterElement;
		this.adapterThreadsLock = adapterThreadsLock;
	}

	@Override
	public void run() {
		try {
			try {
				protocolStorage.addAdapter(adapterElement, true);
			} catch (IllegalStateException iSE) {
				// Ignored.
			} catch (Throwable t) {
				// Errors are logged only while the DACore is open; failures during shutdown stay
				// silent.
				if (!da.isClosed()) {
					HDMSpiLog.errorDevices(t.getMessage(), t);
				}
			}
		} finally {
			// The notify is in finally so a thread waiting on the lock is woken whether the
			// adapter was added, rejected or failed with any throwable.
			synchronized (adapterThreadsLock) {
				adapterThreadsLock.notify();
			}
		}
	}
	
	/**
	 * Returns the name of this thread.
	 * @return The name of the thread.
	 */
	private String getName() {
		// Builds a name of the form prefix + quoted adapter name + " Thread", used as the executed
		// thread's name.
		return new StringBuffer(NAME_PREFIX)
				.append('\'')
				.append(adapterElement.getName())
				.append("' Thread").toString();
	}
	
	/**
	 * Open the protocol adapter.
	 * @param activator The activator of the bundle.
	 * @param deviceManager The device manager.
	 * @param protocolStorage The protocol adapter storage.
	 * @param adapterElement The protocol adapter storage element.
	 * @param adapterThreadsLock The adapter threads lock.
	 */
	public static void open(Activator activator, DeviceManager deviceManager, 
			ProtocolAdapterStorage protocolStorage, ProtocolAdapterStorageElement adapterElement,
			Object adapterThreadsLock) {
		AddProtocolAdapterThread adapterThread = new AddProtocolAdapterThread(
				deviceManager.getDA(), protocolStorage, adapterElement, adapterThreadsLock);
		// The add runs asynchronously; callers learn of completion only through a notify on the
		// adapter threads lock.
		activator.executeThread(adapterThread, adapterThread.getName());
	}
}
