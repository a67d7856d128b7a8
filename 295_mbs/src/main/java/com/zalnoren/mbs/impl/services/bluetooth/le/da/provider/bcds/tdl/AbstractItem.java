package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceSpi;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.StatusInformation;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The base abstract class implementing functionality, common for all device service items. It contains the
 * implementation of the FunctionalItem interface and some default realisations of the ItemMetadata methods.
 */
public abstract class AbstractItem implements BleDcSpi, FunctionalItem {

	/** @see com.zalnoren.mbs.services.fim.FunctionalItem#getDeviceClass() */
	public String getDeviceClass() {
		return dc;
	}
	
	/** @see com.zalnoren.mbs.services.fim.FunctionalItem#getPropertyNames() */
	public String[] getPropertyNames() {
		return propNames;
	}
	
	/** @see com.zalnoren.mbs.services.fim.FunctionalItem#getOperationNames() */
	public String[] getOperationNames() {
		return opNames;
	}
	
	/** @see com.zalnoren.mbs.services.fim.FunctionalItem#getDefaultPollingInterval(java.lang.String) */
	public long getDefaultPollingInterval(String propertyName) {
		return 0; // Default polling flag for all properties - no polling
	}
	
	/** @see com.zalnoren.mbs.services.fim.FunctionalItem#getPropertyMetaData(java.lang.String) */
	public Map<String, Object> getPropertyMetaData(String propertyName) {
		// Throws IllegalStateException before setDeviceSpi has been called; after that the
		// device's admin SPI may still be absent, in which case null is returned instead of
		// metadata.
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultPropertyMetaData(getDeviceClass(), null, propertyName);
	}
	
	/** @see com.zalnoren.mbs.services.fim.FunctionalItem#getOperationMetaData(java.lang.String) */
	public Map<String, String> getOperationMetaData(String operationName) {
		// Same rule as for property metadata: no device is an error, no admin SPI gives null.
		checkHomeDevice();
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		return hdaSpi == null ? null : hdaSpi.getDefaultOperationMetaData(getDeviceClass(), null, operationName);
	}
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#getType() */
	public String getType() {
		return null;
	};
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#getUID() */
	public String getUID() {
		return null;
	};
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#getName() */
	public String getName() {
		return null;
	};
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#setName(java.lang.String) */
	public void setName(String name) {
	}
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#getTags() */
	public Set<String> getTags() {
		return null;
	};
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#setTags(java.util.Set) */
	public void setTags(Set<String> tags) {	};
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#getObjectClass() */
	public List<String> getObjectClass() {
		return null;
	};
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#getAttributes() */
	public Map<String, ?> getAttributes() {
		return null;
	};
	
	/** @see com.zalnoren.mbs.services.hdm.spi.HomeDevice#getItemMetadata() */
	public ItemMetadata getItemMetadata() {
		return null; 
	}
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi#getServiceUuid() */
	public String getServiceUuid() {
		return serviceUid;
	}
	
	/** @see com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi#getServiceAssignedName() */
	public String getServiceAssignedName() {
		return serviceName;
	}
	
	/** @see com.zalnoren.mbs.services.fim.FunctionalItem#initialize() */
	public void initialize() throws HomeDeviceException {
		
	}

	/** @see com.zalnoren.mbs.services.fim.FunctionalItem#deinitialize() */
	public void deinitialize() {
		
	}
	
	/**
	 * This method sets the device which the service is running on. Must be called at least before the {@link #initialize()}
	 * or a subsequent operation invocation
	 * @param customHomeDevice GATT device which contains the current service 
	 */
	public void setDeviceSpi( BleDeviceSpi customHomeDevice ) {
		this.hd = customHomeDevice;
	}
	
	/**
	 * Checks whether the home device is non-null.
	 * @throws IllegalStateException If the home device is null.
	 */
	protected void checkHomeDevice() {
		// Every operation that touches hd relies on this guard, since hd stays null until
		// setDeviceSpi is called.
		if( hd == null )
			throw new IllegalStateException( "home device is null" );
	}
	
	/**
	 * Checks whether the current underlying home device is connected.
	 * @throws GattException If the device is not connected.
	 */
	protected void checkGattConnection() throws GattException {
		// No null check on hd here, so callers must have passed checkHomeDevice or set the device
		// first.
		BluetoothLEDevice device = hd.getBluetoothLeDevice();
		// Locks on the device object itself so the connected check sees a consistent state with
		// other code synchronizing on the same device.
		synchronized ( device ) {
			if( !device.isConnected() )
				throw new GattException( "BLE device " + device.getAddress() + " not connected" );
		}
		
	}
	
	/**
	 * Sends a PROPERTY_CHANGED event to registered HomeDeviceAdminSpi for the current GATT device having the given name 
	 * and changed value.
	 * @param propertyName The property which has changed value.
	 * @param value New value.
	 */
	protected void propertyChanged ( String propertyName, Object value ) {
		// Events are silently dropped while no admin SPI is registered; hd must already be set.
		HomeDeviceAdminSpi hdaSpi = hd.getHomeDeviceAdminSpi();
		if( hdaSpi != null ) {
			hdaSpi.deviceClassObjectPropertyChanged( hd, this, propertyName, value );
		}
	}
	
	/**
	 * Executes the given GattExecutor and waits until the operation is successfuly finalized depending on the provided
	 * expected status (@see {@link StatusInformation}).
	 * @param operation to be executed
	 * @param expectedStatus 
	 * @throws IOException if time out is reached (see STATUS_TIMEOUT) or an expected status is not received.
	 */
	protected void run( GattExecutor operation, int expectedStatus ) throws IOException {
		// The listener is registered before the operation starts so a status delivered while run()
		// is still executing is not missed.
		StatusListener listener = new StatusListener();
		statusListenerList.add( listener );
		try {
			operation.run();
			// Returns after at most STATUS_TIMEOUT ms even if no status arrived; the status then
			// stays -1, which differs from any expected value and so is reported as an error.
			listener.waitForStatus();
			if( listener.getStatus() != expectedStatus )
				throw new IOException( "Could not write data, received error: " + StatusInformation.getStatusDescription( listener.getStatus() ) + "!" );
		} catch( GattException ge ) {
			// GATT failures are surfaced as IOException so callers deal with a single exception
			// type.
			throw new IOException( ge );
		} finally {
			// Removed in every path, including timeout and failure, so later statuses are not
			// delivered to a finished call.
			statusListenerList.remove( listener );
		}
	}
	
	/**
	 * Executes the given GattExecutor and waits until the operation is successfuly finalized (@see {@link StatusInformation}).
	 * @param operation to be executed
	 * @throws IOException if time out is reached (see STATUS_TIMEOUT) or the operation has failed. 
	 */
	protected void run( GattExecutor operation ) throws IOException {
		// Status 0 is taken as the success status.
		run( operation, 0 );
	}
	
	/**
	 * Executes gatt getter and returns the operation result.
	 * @param getter
	 * @return the result of the gatt operation
	 */
	protected <T> T get( GattGetter<T> getter ) throws IOException {
		try {
			return getter.get();
		} catch( GattException e ) {
			throw new IOException( e );
		}
	}
	
	/**
	 * This class controls the expected results for user processed commands that executed asynchronously.
	 */
	 class StatusListener {
		
		ReentrantLock lock = new ReentrantLock();
		Condition statusChangedCond =  lock.newCondition();
		
		/**
		 * -1 means no status has been received yet; waitForStatus loops only while it stays -1.
		 */
		int status = -1;

		/** @see #status*/
		int getStatus() {
			return status;
		}
		
		/**
		 * Called when the expected status is received.
		 * @param status the received status.
		 */
		void statusChanged( int status ) {
			// Written before taking the lock; the waiter re-reads it under the lock after being
			// signalled or timing out.
			this.status = status;
			lock.lock();
			try {
				statusChangedCond.signalAll();
			} finally {
				lock.unlock();
			}
		}
	
		/** Waits for the status to be received or timeout (see STATUS_TIMEOUT) to happen. */
		void waitForStatus() {
			lock.lock();
			try {
				// Elapsed time is measured from the start so spurious wakeups and interrupts do
				// not extend the total wait. Example: a wakeup after 400 ms leaves 600 ms for the
				// next await.
				long start = System.currentTimeMillis(); 
				long waited = 0;
				while( status == -1 && waited < STATUS_TIMEOUT ) {
					try {
						// An interrupt is swallowed and the wait continues until a status arrives
						// or the budget runs out; the thread's interrupt flag is not restored.
						statusChangedCond.await( STATUS_TIMEOUT - waited, TimeUnit.MILLISECONDS );
					} catch( InterruptedException e ) {
					}
					waited = System.currentTimeMillis() - start;
				}
			} finally {
				lock.unlock();
			}
		}
		
	}
	
	/** GATT getter representation */
	interface GattGetter<T> {
		
		T get() throws GattException;
	}
	
	/** GATT operation executor */
	interface GattExecutor {
		
		/** Executes the required operation and throws GattException if one occurs during the the execution. */
		void run() throws GattException;
	}
	
	/** Device class name (service name) */
	final String dc;
	
	/** Current BLE real device. */
	BleDeviceSpi hd = null;
	
	/** Property names on the GATT service. */
	final String[] propNames;
	/** Operation names on the GATT service. */
	final String[] opNames;
	
	/** Uid of the underlying service. */
	final String serviceUid;
	/** Name of the underlying service. */
	final String serviceName;
	
	/** Status listener list. */
	List<StatusListener> statusListenerList = Collections.synchronizedList( new ArrayList<StatusListener>() );
	
	/** Short type name for the service and each its characteristic. Used to get the default metadata for service/characteristic item. */
	static final String ACCELERATION 	= "AccelerationSensor";
	/**
	 * Short type names used as the device class key when looking up default metadata.
	 */
	static final String GYROSCOPE 		= "GyroscopeSensor";
	static final String MAGNETIC 		= "MagneticSensor";
	static final String TEMPERATURE 	= "TemperatureSensor";
	static final String HUMIDITY 		= "HumiditySensor";
	static final String PRESSURE 		= "PressureSensor";
	static final String LIGHT 			= "LightSensor";
	static final String ACOUSTIC 		= "AcousticSensor";
	static final String EVENTS 			= "EventDetection";
	
	static final String CHAR_UUID = "mbs.bluetooth.le.characteristic.uuid";
	static final String CHAR_NAME = "mbs.bluetooth.le.characteristic.name";
	/**
	 * Maximum total wait for an asynchronous status, in milliseconds.
	 */
	static final long 	STATUS_TIMEOUT	= 1000;
	
	protected static final String TYPE 		    = "mbs.bluetooth.le.item.type";
	
	/**
	 * Constructor.
	 * @param dc Device class name = service name.
	 * @param propNames Property names on the GATT service.
	 * @param opNames Operation names on the GATT service.
	 * @param serviceUid Uid of the underlying service
	 * @param serviceName Name of the underlying service.
	 */
	public AbstractItem ( String dc, String[] propNames, String[] opNames, String serviceUid, String serviceName ) {
		this.dc = dc;
		this.propNames = propNames;
		this.opNames = opNames;
		this.serviceUid = serviceUid;
		this.serviceName = serviceName;
	}

}
