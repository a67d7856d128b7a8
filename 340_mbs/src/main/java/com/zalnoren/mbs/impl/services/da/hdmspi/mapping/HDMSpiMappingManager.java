package com.zalnoren.mbs.impl.services.da.hdmspi.mapping;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.pool.ClassArrayPool;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.DeviceClassObjectSpiAddingDataImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.DeviceClassObjectSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.ExternalizableDCOSpi;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HDMSpiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceSpiImpl;
import com.zalnoren.mbs.impl.services.da.hdmspi.devices.OperationAddSpiImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddingData;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiRemovedElement;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.OperationAddSpi;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingCreateDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingDCOSpiDataInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingInfoInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.MappingSourceInternal;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManager;
import com.zalnoren.mbs.impl.services.da.internal.mapping.SpiMappingManagerInternal;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HDMSpiMappingManager implements SpiMappingManagerInternal {
    
    private DACore da;
    
    private Object lock;
    
    private HDMSpiDeviceManager spiDeviceManager;
    
    private SpiMappingManager daSpiMappingManager;

    public HDMSpiMappingManager(final DACore da_, final Object lock_, final HDMSpiDeviceManager spiDeviceManager_, 
        final SpiMappingManager daSpiMappingManager_) {
        
        da = da_;
        lock = lock_;
        spiDeviceManager = spiDeviceManager_;
        daSpiMappingManager = daSpiMappingManager_;
    }
    
    /**
	 * Prepares device class objects for the mapping configuration defined in the operation's
	 * mapping create data. 
	 * <p>
	 * Creates mapping (target) device class object spis for the specified mapping
	 * create data. Mappings whose target device class is not available are removed
	 * from the list and disposed.
	 * <p>
	 * After the method is executed the spi data of the mapping target device class objects
	 * is appended to the operation's device class object spi data, and the remaining mapping
	 * create data is set to the operation.
     *
     * @param operationAddSpiInternal the add spi operation
     * @param mappingCreateDataInternalList the mapping create data
	 */
    @Override
    public void prepareMappingDCOSpi(OperationAddSpi operationAddSpiInternal, 
        List<MappingCreateDataInternal> mappingCreateDataInternalList) {
        
        OperationAddSpiImpl operationAddSpiImpl = (OperationAddSpiImpl) operationAddSpiInternal;
        
        // obtain service spi data
        final String spiUID = operationAddSpiImpl.getSpiUID();
        final String adapterName = operationAddSpiImpl.getAdapterName();
        
        // obtain dcos for specified service spi
        final DeviceClassObjectSpiAddingDataImpl[] dcoSpiData = operationAddSpiImpl.getDCOSpiData();
        
        // create temp list to store all available mapping target dcos spi data
        int mappingsSize = mappingCreateDataInternalList.size();
        
        final ArrayList<DeviceClassObjectSpiAddingDataImpl> newDCOSpiDataList = new ArrayList<DeviceClassObjectSpiAddingDataImpl>(mappingsSize);

        // create temp list to store all available mapping target dcos spi device classes
        ArrayList<String> mappingDeviceClassesList = new ArrayList<String>(mappingsSize);

        // The list is edited while it is walked: i counts every entry seen, mappingIndex only the
        // kept ones. On removal the next entry slides into mappingIndex, so only i advances; e.g.
        // five entries with the second dropped end with i = 5 and mappingIndex = 4.
        for (int i = 0, mappingIndex = 0, mappingsListSize = mappingCreateDataInternalList.size(); 
                i < mappingsListSize;) {
            
            MappingCreateDataInternal mappingCreateDataInternal = mappingCreateDataInternalList.get(mappingIndex);

            String targetDC = mappingCreateDataInternal.getTargetClassName();

            // create target device class object metadata
            DeviceClassObjectSpi targetDCOSpi = createTargetDCOSpi(targetDC);
            
            // if after calling createTargetDCOSpi targetDCOSpi is null, then device class is not available
            if (targetDCOSpi == null) {
                // drop the mapping, because its device class is not available
                mappingCreateDataInternalList.remove(mappingIndex);
                // The dropped mapping's target is disposed here, because after removal from the
                // list nothing in this method refers to it again.
                mappingCreateDataInternal.getMappingTargetInternal().dispose();
                i++;
                
                continue;
            } else {
                i++;
                mappingIndex++;
            }
                        
            //init mapping target dco spi 
            DeviceClassObjectSpiAddingDataImpl newDCOSpiData = new DeviceClassObjectSpiAddingDataImpl(
                da, 
                adapterName, 
                spiUID, 
                targetDCOSpi, 
                targetDC, 
                targetDCOSpi.getType());
            
            newDCOSpiDataList.add(newDCOSpiData);
            
            mappingDeviceClassesList.add(targetDC);
        }
        
        // From here on mappingsSize counts only the mappings that kept a target, which also equals
        // the size of the trimmed create data list.
        mappingsSize = mappingDeviceClassesList.size();

        // When every mapping was dropped the operation keeps its original dco spi data and mapping
        // create data untouched.
        if (mappingsSize == 0) {
            return;
        }

        // add mapping target dco spi data to old dco spi data
        final int newDCOsSize = dcoSpiData.length + mappingsSize;
        DeviceClassObjectSpiAddingDataImpl[] newDCOSpis
            = new DeviceClassObjectSpiAddingDataImpl[newDCOsSize];
        System.arraycopy(dcoSpiData, 0, newDCOSpis, 0, dcoSpiData.length);
        for (int i = dcoSpiData.length, dcIndex = 0; i < newDCOsSize; i++) {
            newDCOSpis[i] = newDCOSpiDataList.get(dcIndex++);
        }
        
        
        // create necessary ClassArrays for mapping target device classes
        final String[] mappingDeviceClasses = new String[mappingsSize];
        mappingDeviceClassesList.toArray(mappingDeviceClasses);
        
        // The returned array is read by index, so entry i must belong to mappingDeviceClasses[i],
        // and that in turn to newDCOSpiDataList entry i.
        ClassArray[] mappingClassArray = Utility.createClassArray(da, 
            adapterName, spiUID, mappingDeviceClasses, false, true, false);
        
        
        // set necessary ClassArrays for mapping target device classes
        for (int i = 0; i < mappingsSize; i++) {
            newDCOSpiDataList.get(i).setClassArray(mappingClassArray[i]);
        }

        //init operation add spi internal with new collection of dco spi data
        operationAddSpiImpl.setDCOSpiData(newDCOSpis);

        // The create data list, the target device classes and the appended dco spi data share one
        // order, so index i in each refers to the same mapping.
        operationAddSpiImpl.setMappingCreateDataInternal( 
            mappingCreateDataInternalList.toArray(new MappingCreateDataInternal[mappingsSize]));
    }

    /**
	 * Creates and initializes target device class object spi using item managers.
	 * 
     * @param targetClassName name of the device class for which to create device class 
     * object spi
     *
	 * @return <code>TargetDeviceClassObjectSpi</code> created or
     * null if an error occurs
	 */
    private TargetDeviceClassObjectSpi createTargetDCOSpi(String targetClassName) {
        
        // A failed load is already logged inside loadDeviceClassInterface, so null is passed on
        // without a second log entry.
        Class<?> dcInterface = loadDeviceClassInterface(targetClassName);
        
        if (dcInterface == null) {
            return null;
        }
        
        ItemMetadata itemMetadata;
        // The FI metadata is read from the loaded interface rather than the class name, so it
        // matches what the device class loader resolved.
        try {
            itemMetadata = this.da.getFIHelper().getFIHelper().getItemMetadata(dcInterface);
            
        }
        // catch Throwable so that any failure of the item managers is logged
        catch (Throwable th) {
            HDMSpiLog.errorMapping(
                "Exception occurred while retrieving FI metadata for item '"
                + targetClassName + '\'', th);
            
            return null;
        }
        
        if (itemMetadata == null) {
            HDMSpiLog.warningMapping("No FI metadata for item '"
                + targetClassName + '\'');
            return null;
        }
        
        final TargetDeviceClassObjectSpi targetDCOSpi = new TargetDeviceClassObjectSpi();
        targetDCOSpi.init(dcInterface, itemMetadata);
        
        return targetDCOSpi;
    }
    
    /**
     * Loads device class interface with device class loader.
     * Returns null if an error occurs
     * 
     * @param deviceClass of device class to load
     * 
     * @return loaded device class
     */
    private Class<?> loadDeviceClassInterface(String deviceClass) {
        DeviceClassLoader loader = this.da.getDeviceClassLoader();
        
        try {
            return loader.loadDeviceClass(deviceClass);
        }
        catch (ClassNotFoundException ex) {
            HDMSpiLog.errorMapping(
                    "The specified device class '" 
                    + deviceClass + "' is not found"
                        , ex);
            
            return null;
        }
        catch (Throwable t) {
            HDMSpiLog.errorMapping(
                    "Exception occurred while device class loading '" 
                    + deviceClass + '\'' 
                        , t);
                    
            return null;
        }
    }
    
    /**
	 * Initializes the mapping data of the target device class objects of a device.
	 *
     * @param deviceSpiInternal target device
     * @param mappingCreateSpiInternal target device class objects created from mapping providers
     */
    @Override
    public void initMappingTargetDeviceClassObjects(HomeDeviceSpiInternal deviceSpiInternal,
            MappingCreateDataInternal[] mappingCreateSpiInternal) {
        
        // The cast relies on getDCOSpiInternals returning an ArrayList, which
        // getDeviceClassObjectSpiInternal needs as its parameter type.
        ArrayList<DeviceClassObjectSpiInternal> dcosSpiInternal 
            = (ArrayList<DeviceClassObjectSpiInternal>) deviceSpiInternal.getDCOSpiInternals();
        
        for (int i = 0; i < mappingCreateSpiInternal.length; i++) {
            initMappingTargetDCOImpl(mappingCreateSpiInternal[i], dcosSpiInternal);
        }
    }
    
    /**
     * Inits the target device class object of a mapping with the mapping uid,
     * the mapping configuration and the source device class object found
     * among the specified device class objects.
     * 
     * @param mappingCreateDataInternal mapping create data
     * @param dcosSpiImpl device class objects of the device
     */
    private void initMappingTargetDCOImpl(
        MappingCreateDataInternal mappingCreateDataInternal, 
        ArrayList<DeviceClassObjectSpiInternal> dcosSpiImpl) {
        
        MappingSourceInternal mappingSourceInternal 
            = mappingCreateDataInternal.getMappingSourceInternal();

        String sourceClassName 
            = mappingCreateDataInternal.getSourceClassName();

        String targetClassName 
            = mappingCreateDataInternal.getTargetClassName();
        
        // Source and target are looked up by device class name; the first dco with a matching
        // class is used.
        DeviceClassObjectSpiImpl sourceDCOSpiImpl 
            = (DeviceClassObjectSpiImpl) getDeviceClassObjectSpiInternal(
                sourceClassName, dcosSpiImpl);

        DeviceClassObjectSpiImpl targetDCOSpiImpl 
            = (DeviceClassObjectSpiImpl) getDeviceClassObjectSpiInternal(
                targetClassName, dcosSpiImpl);
        
        // The target receives the uid and configuration from the mapping source together with the
        // source dco, so it can later be traced back to its source.
        targetDCOSpiImpl.initMappingData(new MappingDCOSpiDataInternal(
                    mappingSourceInternal.getMappingUID(), 
                    mappingSourceInternal.getMappingConfiguration(),
                    sourceDCOSpiImpl));
    }

    /**
     * Removes spi internal references between DCOs.
     * 
     * @param dcoSpisInternal target dcos 
     */
    @Override
    public void removeDCOSpisInternal(List<DeviceClassObjectSpiInternal> dcoSpisInternal) {
        int size = dcoSpisInternal.size();
        for (int i = 0; i < size; i++) {
            DeviceClassObjectSpiImpl dcoSpiImpl = (DeviceClassObjectSpiImpl) dcoSpisInternal.get(i);
            dcoSpiImpl.removeSpiInternal();
        }
    }

    /**
	 * Collects and invalidates the target dcos affected by the unavailable dcos.
	 * A real unavailable dco invalidates its mapping target dco, if any; an unavailable
	 * mapping target dco is invalidated itself.
	 *
     * @param deviceManager the device manager
     * @param unavailableDCOSpiInternalList the list of unavailable dcos
     * @param unavailableTargetDCOSpiInternalList the list of unavailable target dcos
     * @param dcoSpiImplList the list of device class objects 
	 */
    public static void deviceClassObjectsSpiImplUnavailable(DeviceManager deviceManager,
        ArrayList<DeviceClassObjectSpiImpl> unavailableDCOSpiInternalList, 
        ArrayList<DeviceClassObjectSpiImpl> unavailableTargetDCOSpiInternalList, 
        ArrayList<? extends DeviceClassObjectSpiImpl> dcoSpiImplList) {
        
        int size = unavailableDCOSpiInternalList.size();
        for (int i = 0; i < size; i++) {
            DeviceClassObjectSpiImpl unavailableDCOSpiImpl 
                = unavailableDCOSpiInternalList.get(i);

            // if unavailable dco is real dco spi
            if (unavailableDCOSpiImpl.getMappingDCOSpiDataInternal() == null) {
                // find the target dco spi whose source is this device class
                DeviceClassObjectSpiImpl targetDCOSpiImpl
                    = (DeviceClassObjectSpiImpl) getTargetDCOSpiInternal(
                    unavailableDCOSpiImpl.getDeviceClass(), dcoSpiImplList);

                // The contains check keeps a target from being added and invalidated twice when it
                // was already collected, for example as an unavailable target itself.
                if (targetDCOSpiImpl != null 
                    && !unavailableTargetDCOSpiInternalList.contains(targetDCOSpiImpl)) {

                    unavailableTargetDCOSpiInternalList.add(targetDCOSpiImpl);

                    // invalidates target dco spi
                    deviceManager.invalidateDCO(targetDCOSpiImpl);
                }

            } else if (!unavailableTargetDCOSpiInternalList.contains(unavailableDCOSpiImpl)) {
                // collect the unavailable target mapping dco spi
                unavailableTargetDCOSpiInternalList.add(unavailableDCOSpiImpl);

                // invalidates this mapping dco spi
                deviceManager.invalidateDCO(
                    unavailableDCOSpiImpl);
            }
        }
    }

    /**
     * Returns the first dco whose mapping source has the given device class, or null when there is
     * none. Dcos without mapping data are skipped.
     */
    private static DeviceClassObjectSpiInternal getTargetDCOSpiInternal(
            String sourceDeviceClass, ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternalList) {
        
        for (DeviceClassObjectSpiInternal dcoSpiInternal : dcoSpiInternalList) {
            MappingDCOSpiDataInternal mappingDCOSpiDataInternal 
                = dcoSpiInternal.getMappingDCOSpiDataInternal();
            
            if (mappingDCOSpiDataInternal != null && 
                mappingDCOSpiDataInternal.getSourceDeviceClassObjectSpiInternal().getDeviceClass().equals(sourceDeviceClass)) {
                return dcoSpiInternal;
            }
        }
        
        return null;
    }

    /**
	 * Gets the uids of all mapping providers for a particular initial <code>HomeDevice</code> sub spi uid.
	 *
     * @param initialDeviceUID the initial <code>HomeDevice</code>'s sub spi uid
     *
     * @return the uids of all mapping providers for a particular initial <code>HomeDevice</code> sub spi uid.
	 */
    @Override
    public ArrayList<String> getExistingDeviceMappings(String initialDeviceUID) {
        
        // A closed DA, an unknown initial uid or a device with no dco list all give null rather
        // than an empty list.
        synchronized (lock) {
            
            if (da.isClosed()) {
                
                return null;
            }
            
            
            HomeDeviceSpiInternal existingDeviceSpiInternal 
                = spiDeviceManager.getHomeDeviceByInitialUID(
                    initialDeviceUID, (byte) 2);
            
            if (existingDeviceSpiInternal == null) {
                
                return null;
            }
            
            ArrayList<DeviceClassObjectSpiInternal> dcoSpiImplList
                = (ArrayList<DeviceClassObjectSpiInternal>) existingDeviceSpiInternal.getDCOSpiInternals();
            
            if (dcoSpiImplList == null) {
                
                return null;
            }
            
            int size = dcoSpiImplList.size();
            // The capacity is only a size hint; the list grows when more than half of the dcos are
            // mapping targets.
            ArrayList<String> mappingUIDs = new ArrayList<String>(dcoSpiImplList.size() / 2);
            //initialized with size which is half of the number of total dcos
            
            for (int i = 0; i < size; i++) {
                DeviceClassObjectSpiInternal targetDCOSpiInternal 
                    = dcoSpiImplList.get(i);
                
                MappingDCOSpiDataInternal mappingDCOSpiInternal = targetDCOSpiInternal.getMappingDCOSpiDataInternal();
                
                if (mappingDCOSpiInternal != null) {
                    mappingUIDs.add(mappingDCOSpiInternal.getMappingUID());
                }
            }
            
            return mappingUIDs;
        }
    }
    
    /**
     * Gets missing {@link ExternalizableDCOSpi} that are mapping targets, or sources
     * of a missing or available mapping target.
     * 
     * @param dcoMissing missing ExtDCOs Internal
     * @param dcoSpiImpls available dcos spi impl
     * 
     * @return mapping missing <code>ExternalizableDCOSpi</code>
     */
    public static ArrayList<ExternalizableDCOSpi> getMissingMappingDCOs(
            ArrayList<ExternalizableDCOSpi> dcoMissing,
            ArrayList<DeviceClassObjectSpiImpl> dcoSpiImpls) {
        
        int missingSize = dcoMissing.size();
        ArrayList<ExternalizableDCOSpi> missingExtDCOSpis = new ArrayList<ExternalizableDCOSpi>(missingSize);
        
        for (int i = 0; i < missingSize; i++) {
            ExternalizableDCOSpi missingExtDCOSpi = dcoMissing.get(i);
            
            // A missing dco that is itself a mapping target is always kept; a missing source is
            // kept only when some target, missing or available, maps from its class.
            ExternalizableMappingDCOSpi missingExtMappingDCOSpi = missingExtDCOSpi.getMappingExtDCOSpiInternal();
            
            if (missingExtMappingDCOSpi != null) {
                
                missingExtDCOSpis.add(missingExtDCOSpi);
                
            } else {
                
                boolean hasTargetExtDCOSpi = 
                    hasMissingTargetDCOSpi(missingExtDCOSpi.getDeviceClass(), dcoMissing, dcoSpiImpls);
                
                if (hasTargetExtDCOSpi) {
                    
                    missingExtDCOSpis.add(missingExtDCOSpi);
                }
            }
        }
        
        return missingExtDCOSpis;
    }

    /**
     * Missing targets are checked first, so a null list of available dcos still allows a true
     * result.
     */
    private static boolean hasMissingTargetDCOSpi(String missingDCOSpiClass, 
        ArrayList<ExternalizableDCOSpi> dcoMissing, 
        ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpiInternals) {

        // check whether there is missing target dco spi
        int missingSize = dcoMissing.size();
        for (int i = 0; i < missingSize; i++) {
            ExternalizableDCOSpi missingTargetExtDCOSpi = dcoMissing.get(i);
            ExternalizableMappingDCOSpi missingExtMappingDCOSpi = missingTargetExtDCOSpi.getMappingExtDCOSpiInternal();
            if (missingExtMappingDCOSpi != null && missingExtMappingDCOSpi.getMappingSourceDeviceClass().equals(missingDCOSpiClass)) {
                return true;
            }
        }

        if (dcoSpiInternals == null) {
            return false;
        }
        
        // check whether there is an existing target dco spi
        int dcoSize = dcoSpiInternals.size();
        for (int i = 0; i < dcoSize; i++) {
            DeviceClassObjectSpiImpl targetDCOSpiImpl = (DeviceClassObjectSpiImpl) dcoSpiInternals.get(i);
            MappingDCOSpiDataInternal mappingDCOSpiData = targetDCOSpiImpl.getMappingDCOSpiDataInternal();
            if (mappingDCOSpiData != null && mappingDCOSpiData.getSourceDeviceClassObjectSpiInternal().getDeviceClass().equals(missingDCOSpiClass)) {
                return true;
            }
        }
        
        return false;
    }
    
   /**
	 * Initializes a target device class object from its device class
	 * 
     * @param deviceSpiInternal the device of the target device class object
     * @param dcoSpiInternal the target device class object
     *
     * @return <code>true</code> if success
	 */
    @Override
    public boolean initTargetDCOImpl(HomeDeviceSpiInternal deviceSpiInternal, DeviceClassObjectSpiInternal dcoSpiInternal) {
        
        String targetClass = dcoSpiInternal.getDeviceClass();
        DeviceClassObjectSpiImpl dcoSpiImpl = (DeviceClassObjectSpiImpl) dcoSpiInternal;
        HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;

        // create dco class array
        final ClassArrayPool classArrayPool = da.getPoolManager().getClassArrayPool();
        Class<?> dcInterface = loadDeviceClassInterface(targetClass);
        
        if (dcInterface == null) {
            return false;
        }
        
        // The class array is borrowed from a pool and released in the finally block on every
        // return path, including the early false returns.
        final ClassArray classArray = classArrayPool.get();
        try {
            try {
                CommonUtility.getClassInterfaces(dcInterface, classArray, null, true);
            } catch (IllegalArgumentException ex) {
                HDMSpiLog.errorMapping(ex.getMessage(), ex);
                
                return false;
            }
            
            String dcName = dcInterface.getName();
            
            DeviceClassObjectSpi targetDCOSpi = createTargetDCOSpi(targetClass);
            if (targetDCOSpi == null) {
                return false;
            }
            
            String adapterName = deviceSpiImpl.getAdapterName();
            String spiUID = deviceSpiImpl.getSpiUID();
            
            DeviceClassObjectSpiAddingDataImpl dcoSpiData = new DeviceClassObjectSpiAddingDataImpl(da, 
                adapterName, spiUID, targetDCOSpi, dcName, targetDCOSpi.getType());
            
            dcoSpiData.setClassArray(classArray);
            
            // The adding data keeps the pooled class array, and the array goes back to the pool
            // once init returns.
            dcoSpiImpl.init(da, deviceSpiImpl, dcoSpiData, null, dcInterface);
            
            return true;
        } finally {
            classArrayPool.release(classArray);
        }
    }

    /**
     * Get the invalidated target device class objects implementations for all available
     * home devices and the specified mapping uids.
     * <p>
     * Used when mapping provider is available and target device class objects 
     * should be initialized.
     * 
     * @param mappingUIDs the specified mapping uids.
     * 
     * @return invalidated target device class objects for all available home devices
     */
    @Override
    public Map<HomeDeviceSpiInternal, List<DeviceClassObjectSpiInternal>> getInvalidatedTargetDCOSpiImpl(
        List<String> mappingUIDs) {

        // Devices without a home device spi or without a dco list are left out of the map, while a
        // device with no matching targets is put in with an empty list.
        final HashMap<HomeDeviceSpiInternal, List<DeviceClassObjectSpiInternal>> deviceTargetDCOSpiImpls
            = new HashMap<HomeDeviceSpiInternal, List<DeviceClassObjectSpiInternal>>(64, 1f);
            //initiated with 64 buckets and a load factor of 1
        
        synchronized (lock) {
            
            if (da.isClosed()) {
                
                return null;
            }
            
            final ArrayList<HomeDeviceSpiImpl> existingHomeDeviceSpiImpls = spiDeviceManager.getHomeDevicesExisting();
            
            if (existingHomeDeviceSpiImpls == null) {
                // A null device list gives null rather than an empty map, so callers must check
                // for both.
                if (HDMSpiLog.getDebugMapping()) {
                    HDMSpiLog.debugMapping(
                        "There are no existing home devices. Target device class objects will not be " +
                        "initialized when mapping provider is added");
                }
                
                return null;
            }

            for (HomeDeviceSpiImpl deviceSpiImpl : existingHomeDeviceSpiImpls) {
                if (deviceSpiImpl.getHomeDeviceSpi() == null) {
                    continue;
                }
                
                final ArrayList<DeviceClassObjectSpiImpl> deviceDCOSpiImplList
                    = deviceSpiImpl.getDCOSpiInternals();

                if (deviceDCOSpiImplList == null) {
                    if (HDMSpiLog.getDebugMapping()) {
                        HDMSpiLog.debugMapping(
                            "Home device with spi uid '" + deviceSpiImpl.getInitialUID() + 
                            "' has no dcos. Target device class objects will not be " +
                            "initialized when mapping provider is added.");
                    }
                    continue;
                }

                final ArrayList<DeviceClassObjectSpiInternal> targetDCOSpiImplList
                    = new ArrayList<DeviceClassObjectSpiInternal>(deviceDCOSpiImplList.size());

                for (DeviceClassObjectSpiImpl dcoSpiImpl : deviceDCOSpiImplList) {
                    // Dcos backed by a real dco spi are never mapping targets here and are
                    // skipped.
                    if (dcoSpiImpl.hasRealDCOSpi()) {
                        continue;
                    }
                    
                    final MappingDCOSpiDataInternal mappingDCOSpiDataInternal
                        = dcoSpiImpl.getMappingDCOSpiDataInternal();
                    
                    if (mappingDCOSpiDataInternal != null
                        && mappingUIDs.contains(mappingDCOSpiDataInternal.getMappingUID())) {
                        
                        // all target dcos with a matching mapping uid are taken
                        targetDCOSpiImplList.add(dcoSpiImpl);
                    }
                }

                deviceTargetDCOSpiImpls.put(deviceSpiImpl, targetDCOSpiImplList);
            }
            
            return deviceTargetDCOSpiImpls;
        }
    }

    /**
     * Creates and initialize necessary <code>DeviceClassObjectSpiAddingData</code> object for
     * given target device class object internal.
     * 
     * @param adapterName the adapter name
     * @param spiUID the spi home device sub-uid
     * @param dcoInternal the target device class object internal
     * 
     * @return created device class object spi adding data
     */
    @Override
    public DeviceClassObjectSpiAddingData createDeviceClassObjectSpiAddingData(String adapterName,
            String spiUID, DeviceClassObjectSpiInternal dcoInternal) {

        final DeviceClassObjectSpi dcoSpi;

        // Only the closed check and reading the dco spi need the lock; the adding data is built
        // after it is released.
        synchronized (lock) {

            if (da.isClosed()) {
                return null;
            }

            final DeviceClassObjectSpiImpl dcoSpiImpl = (DeviceClassObjectSpiImpl) dcoInternal;
            dcoSpi = dcoSpiImpl.getDCOSpi();

            // if dco is externalized dco spi, return null
            if (dcoSpi instanceof ExternalizableDCOSpi) {
                return null;
            }
        }

        return new DeviceClassObjectSpiAddingDataImpl(da, 
            adapterName, 
            spiUID, 
            dcoSpi, 
            dcoInternal.getDeviceClass(), 
            dcoInternal.getType());
    }

    /**
     * Creates and initialize necessary <code>DeviceClassObjectSpiRemovedElement</code> object for
     * given target device class object internal.
     * 
     * @param deviceSpiInternal the device spi impl
     * @param dcoSpiInternal the target device class object
     * 
     * @return created device class object spi removed element
     */
    @Override
    public DeviceClassObjectSpiRemovedElement createTargetDCOSpiRemovedElement(HomeDeviceSpiInternal deviceSpiInternal, 
        DeviceClassObjectSpiInternal dcoSpiInternal) {
        
        return new DCOMappingSpiRemovedElementImpl(deviceSpiInternal, dcoSpiInternal, spiDeviceManager, 
            daSpiMappingManager);
    }

    /**
     * Gets the <code>DeviceClassObjectSpiInternal</code>
     * for specified device class name and device class 
     * object spi internals if exists
     * 
     * @param deviceClass name of device class
     * @param dcoSpisInternal device class object spis internal
     * 
     * @return corresponding internal device class object spi
     */
    @Override
    public DeviceClassObjectSpiInternal getDeviceClassObjectSpiInternal(String deviceClass,
            ArrayList<? extends DeviceClassObjectSpiInternal> dcoSpisInternal) {
        
        for (DeviceClassObjectSpiInternal dcoSpiInternal : dcoSpisInternal) {
            if (dcoSpiInternal.getDeviceClass().equals(deviceClass)) {
                return dcoSpiInternal;
            }
        }
        
        return null;
    }

    /**
     * Adds to the given list the stored mapping dcos whose source dco has a real dco spi.
     */
    public void getMappingDeviceClassesAvailable(ArrayList<DeviceClassObjectSpiInternal> mappingDCOSpiInternalList,
            ArrayList<DeviceClassObjectSpiImpl> newDCOSpiImpl, ArrayList<ExternalizableDCOSpi> storedDCOSpiList) {

        int size = storedDCOSpiList.size();
        for (int i = 0; i < size; i++) {
            ExternalizableDCOSpi storedDCOSpi = storedDCOSpiList.get(i);
            ExternalizableMappingDCOSpi mappingStoredDCOSpi = storedDCOSpi.getMappingExtDCOSpiInternal();

            if (mappingStoredDCOSpi != null) {
                DeviceClassObjectSpiImpl sourceDCOSpiImpl = 
                    (DeviceClassObjectSpiImpl) getDeviceClassObjectSpiInternal(mappingStoredDCOSpi.getMappingSourceDeviceClass(), newDCOSpiImpl);

                if (sourceDCOSpiImpl != null && sourceDCOSpiImpl.hasRealDCOSpi()) {
                    // The stored dco is looked up again among the new dcos by its own class; if it
                    // is not there, null is added to the list.
                    mappingDCOSpiInternalList.add(getDeviceClassObjectSpiInternal(storedDCOSpi.getDeviceClass(), newDCOSpiImpl));
                }
            }
        }
    }
    
    /**
     * Notifies mapping manager about available dco for spi
     * 
     * @param deviceSpiInternal target device
     * @param sourceDCOSpiInternal available source dco spi
     */
    @Override
    public void dcoInitialized(HomeDeviceSpiInternal deviceSpiInternal, 
        DeviceClassObjectSpiInternal sourceDCOSpiInternal) {
        
        // A null source is ignored before the lock is taken.
        if (sourceDCOSpiInternal == null) {
            return;
        }

        // The target is found under the lock, but refresh runs after the lock is released, so it
        // is not called while the lock is held.
        final DeviceClassObjectSpiInternal targetDCOSpiInternal;
        
        synchronized (lock) {
            
            if (da.isClosed()) {
                
                return;
            }
            
            ArrayList<DeviceClassObjectSpiInternal> dcoSpiInternalList
                = (ArrayList<DeviceClassObjectSpiInternal>) deviceSpiInternal.getDCOSpiInternals();

            if (dcoSpiInternalList == null 
                || dcoSpiInternalList.isEmpty()) {

                return;
            }

            // get target dco spi for dco spi
            targetDCOSpiInternal 
                = getTargetDCOSpiInternal(sourceDCOSpiInternal.getDeviceClass(), 
                    dcoSpiInternalList);
        }

        if (targetDCOSpiInternal == null) {
            return;
        }

        // currently missing source dco is available in DA session
        DeviceClassObjectSpiImpl targetDCOSpiImpl 
            = (DeviceClassObjectSpiImpl) targetDCOSpiInternal;
        //okay if da is closed after current lock is released because of internal data as param to refresh
        
        // init target dco
        targetDCOSpiImpl.refresh(null, true);
    }

    @Override
    public boolean isDeviceSpiInternalInitialized(HomeDeviceSpiInternal deviceSpiInternal) {
        
        HomeDeviceSpiImpl deviceSpiImpl = (HomeDeviceSpiImpl) deviceSpiInternal;
        return deviceSpiImpl.getCache().isInitialized();
    }
    
    @Override
    public boolean isDeviceSpiInternalRemoved(HomeDeviceSpiInternal deviceSpiInternal) {
        
        return ((HomeDeviceSpiImpl) deviceSpiInternal).isRemoved();
    }

    @Override
    public void refreshInitialTargetDCO(DeviceClassObjectSpiInternal dcoSpiInternal) {
        
        DeviceClassObjectSpiImpl dcoSpiImpl = (DeviceClassObjectSpiImpl) dcoSpiInternal;
        dcoSpiImpl.refresh(null, true);
    }

    @Override
    public boolean matchesSourceMappingInfo(String adapterName, String spiUID, 
        DeviceClassObjectSpiAddingData sourceDCOSpiData, MappingInfoInternal mappingInfoInternal) {
        
        return ItemMappingSourceInfoMatcher.matchesSourceMapping(adapterName, spiUID, sourceDCOSpiData, 
            mappingInfoInternal);
    }

}
