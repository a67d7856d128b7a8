package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.AbstractDeviceClassSpiAddedElement;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

/**
 * This class implements the preparation for adding of a {@link DeviceClassObjectSpi} to
 * a known device, the adding itself and its initialization.
 */
public class DeviceClassObjectSpiAddedElementImpl extends AbstractDeviceClassSpiAddedElement {
    /**
     * The manager of the home devices.
     */
    private HDMSpiDeviceManager spiDeviceManager;
    
    /**
     * The internal implementation of the adapter, which issued the device class object adding event.
     */
    private AdapterSpiInternal adapterSpiInternal;
    
    /**
     * The name of the adapter, which issued the device class object adding event.
     */
    private String adapterName;
    
    /**
     * The {@link HomeDeviceSpi} which holds the {@link DeviceClassObjectSpi} to add.
     */
    private HomeDeviceSpi deviceSpi;
    
    /**
     * The data for initialization of the {@link DeviceClassObjectSpi}.
     */
    private DeviceClassObjectSpiAddingDataImpl dcoSpiData;
    
    /**
     * This constructor creates an instance of this class.
     * 
     * @param spiDeviceManager the manager of the home devices
     * @param adapterSpiInternal the internal implementation of the adapter,
     *                           which issued the device class object adding event
     * @param adapterName the name of the adapter, which issued the device class
     *                          object adding event
     * @param deviceSpi the {@link HomeDeviceSpi} which holds
     *                                 the {@link DeviceClassObjectSpi} to add 
     * @param dcoSpi the {@link DeviceClassObjectSpi} to be added
     */
    public DeviceClassObjectSpiAddedElementImpl(HDMSpiDeviceManager spiDeviceManager, AdapterSpiInternal adapterSpiInternal, String adapterName, HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dcoSpi) {
        this.spiDeviceManager = spiDeviceManager;
        this.adapterSpiInternal = adapterSpiInternal;
        this.adapterName = adapterName;
        this.deviceSpi = deviceSpi;
        
        // The adding data is built eagerly here, so reading the FI data and resolving property
        // access happen at construction; a missing getter or setter for a declared R or W access
        // throws out of this constructor.
        this.dcoSpiData = new DeviceClassObjectSpiAddingDataImpl(spiDeviceManager.getDA(), adapterName, deviceSpi.getUID(), dcoSpi, dcoSpi.getDeviceClass(), dcoSpi.getType());
    }
    
// checking of the task
    /**
     * This method checks whether the task is ready and can be performed.
     *
     * @return <code>false</code> if the task is ready and can be performed,
     * <code>true</code> otherwise
     */
    @Override
    public boolean isNotPrepared() {
        // The resolved internal device is kept in an inherited field because the later steps cast
        // and use it without looking it up again.
        deviceSpiInternal = spiDeviceManager.getHomeDevice(this.adapterSpiInternal, this.adapterName, this.deviceSpi);
        // A null result means the owning device is not known yet, so the task reports itself as
        // not ready.
        if (deviceSpiInternal == null) {
            return true;
        }
        
        // Checked after the device lookup; an adapter that is gone or has no thread pool manager
        // makes the task not ready.
        if (!spiDeviceManager.hasProtocolAdapter(this.adapterName)) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Device class object '" + dcoSpiData.getDeviceClass() + "' will not be added to HomeDeviceSpi '" 
                        + this.deviceSpi.getUID() + "'. The protocol adapter '" + this.adapterName + "' is already unregistered or " +
                        		"there is no ThreadPoolManager service", null); //NOI18N
            }
            return true;
        }

        HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;        
        // A device class object that is already held by the device is not added twice.
        if (deviceSpiImpl.hasDeviceClassObject(dcoSpiData.getDCOSpi())) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Device class object '" + dcoSpiData.getDeviceClass() + "' is already added to HomeDeviceSpi '" 
                        + this.deviceSpi.getUID() + "' of adapter '" + this.adapterName + '\'');
            }
            return true;
        }

        return false;
    }
    
    ///////////////////////////////////////////////////////////
    // Creating of the DCOSpiInternal
    ///////////////////////////////////////////////////////////
    
	/**
	 * This method creates the device class Object internal object.
	 */
	@Override
	public void createDCOSpiInternal() {
	    DACore da = this.spiDeviceManager.getDA();
	    HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) this.deviceSpiInternal;	    
		ClassArrayPool classArrayPool = da.getPoolManager().getClassArrayPool();
		// The class array comes from a pool and must be given back; the finally block releases it
		// even when creating the object fails.
		ClassArray classArray = Utility.checkDeviceClass(da, this.adapterSpiInternal, this.adapterName, this.deviceSpi.getUID(), 
		        deviceSpiImpl.getDeviceClassesInternal(), this.dcoSpiData.getDeviceClass(), this.dcoSpiData.getType(), classArrayPool);
		
		// The data must carry the class array before createDCO reads it.
		this.dcoSpiData.setClassArray(classArray);
		try {
		    this.dcoSpiInternal = deviceSpiImpl.createDCO(this.dcoSpiData);
		} finally {
			// After release the array stored in the adding data must no longer be relied on, since
			// the pool may hand it out again.
			classArrayPool.release(classArray);
		}
	}
	
    ///////////////////////////////////////////////////////////
    // Adding of the DCOSpiInternal
    ///////////////////////////////////////////////////////////
	/**
	 * This method adds the device class object internal object.
	 */
	@Override
	public void addDCOSpiInternal() {
	    HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;
	    DeviceClassObjectSpiImpl dcoSpiImpl = (DeviceClassObjectSpiImpl) dcoSpiInternal;
	    // Events are created once the platform is initialized, or during start-up when all initial
	    // events are requested, but never while the platform is stopping.
	    boolean hasToCreateEvent = (this.spiDeviceManager.getDA().isInitialized() || DACore.hasToCreateAllEventsInitially) && !this.spiDeviceManager.getDA().isPlatformStopping();
	    
	    // The device manager is notified before the internal device and the manager record the new
	    // object.
	    this.spiDeviceManager.getDeviceManager().dcoSpiAddedInternal(deviceSpiImpl.getDeviceInternal(), dcoSpiImpl, this, hasToCreateEvent, null, true, true);
	    deviceSpiImpl.deviceClassObjectAdded(dcoSpiImpl);
	    this.spiDeviceManager.deviceClassObjectAdded(deviceSpiImpl);
	    // Initialization is only requested when the object is not initialized yet but the device
	    // cache already is; otherwise initializeDCO is expected not to run.
	    this.hasToInitializeDCO = !dcoSpiImpl.isInitialized() && deviceSpiImpl.getCache().isInitialized();
	}
	
    ///////////////////////////////////////////////////////////
    // Initializing of the DCOSpiInternal
    ///////////////////////////////////////////////////////////
	/**
	 * This methods initializes the device class object internal representations created
	 * from a device class object spi, which was added on a previous step of this task.
	 */
	@Override
	public void initializeDCO() {
	    ((DeviceClassObjectSpiImpl) this.dcoSpiInternal).refresh(null, true);
	}
	
    ///////////////////////////////////////////////////////////
    // DeviceClassObjectSpiAddingFinished
    ///////////////////////////////////////////////////////////
	/**
	 * This methods is invoked after the {@link #createDCOSpiInternal()}, the {@link #addDCOSpiInternal()} and {@link #initializeDCO()},
	 * if that is necessary, methods are executed.
	 */
	@Override
	public void deviceClassObjectSpiAddingFinished() {}
}
