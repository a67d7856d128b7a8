package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassInternal;
import com.zalnoren.mbs.impl.services.da.common.util.ClassArray;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiAddingData;
import com.zalnoren.mbs.impl.services.da.internal.loader.DeviceClassDataManagerCore;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class holds the data needed to create, add and initialize a {@link DeviceClassObjectSpi}.
 */
public class DeviceClassObjectSpiAddingDataImpl implements DeviceClassObjectSpiAddingData {
    /** The {@link DeviceClassObjectSpi}. */
    private DeviceClassObjectSpi dcoSpi;

    /** The DeviceClass of the {@link DeviceClassObjectSpi}. */
    private String deviceClass;
    
    /** The class array of the DeviceClass interfaces. */
    private ClassArray classArray;

    /** The Type (Device Access category) of the {@link DeviceClassObjectSpi}. */
    private String type;

    /** The Access of the properties of the {@link DeviceClassObjectSpi}. */
    private HashMap<String, Integer> access;

    /** The UID of the {@link DeviceClassObjectSpi}. */
    private String uid;

    /** The Name of the {@link DeviceClassObjectSpi}. */
    private String name;
    
    /** The Tags of the {@link DeviceClassObjectSpi}. */
    private Set<String> tags;
    
    /** The Attributes of the {@link DeviceClassObjectSpi}. */
    private DAPropertyArray<Object> attributes;
    
    /** <code>true</code> if the {@link DeviceClassObjectSpi} is a {@link FunctionalItem}, <code>false</code> otherwise. */
    private boolean isImplementFI;
    
    /**
     * This constructor creates an instance of DeviceClassObjectSpiData from a {@link DeviceClassObjectSpi}.
     * 
     * @param da the DeviceAccess platform
     * @param adapterName the name of the adapter, which issued the device class object adding event
     * @param spiUID the UID of the spi device which owns the device class object spi
     * @param dcoSpi the device class object spi
     * @param deviceClass the dev. class object's device class
     * @param type the dev. class object's type
     */
    public DeviceClassObjectSpiAddingDataImpl(DACore da, String adapterName, String spiUID, DeviceClassObjectSpi dcoSpi, String deviceClass, String type) {
        this.dcoSpi = dcoSpi;
        this.deviceClass = deviceClass;
        this.type = type;
        // Decides whether UID, name, tags and attributes are read at all; for a plain spi they
        // stay null.
        this.isImplementFI = dcoSpi instanceof FunctionalItem;
        
        // Must run after isImplementFI is set, because setInitialData reads it.
        setInitialData(da, adapterName, spiUID);        
        this.access = getAccess(da, adapterName, spiUID);
    }
    
    /**
     * This method sets the functional item data: UID, name, tags and attributes.
     * 
     * @param da the DeviceAccess platform
     * @param adapterName the name of the adapter, which issued the device class object adding event
     * @param spiUID the UID of the spi device which owns the device class object spi
     */
    private void setInitialData(DACore da, String adapterName, String spiUID) {
        if (this.isImplementFI) {
            FunctionalItem item = (FunctionalItem) dcoSpi;
    
            try {
                this.uid = item.getUID();
                // An empty UID is treated the same as a missing one, so callers only need to check
                // for null.
                this.uid = this.uid != null && this.uid.length() != 0 ? this.uid : null;
            } catch (Throwable t) {
                this.uid = null;
                if (HDMSpiLog.getDebugDevices()) {
                    HDMSpiLog.debugDevices("Cannot get FI UID of DeviceClassObjectSpi '" + this.deviceClass + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', t);
                }
            }
    
            try {
                this.name = item.getName();
            } catch (Throwable t) {
                this.name = null;
                if (HDMSpiLog.getDebugDevices()) {
                    HDMSpiLog.debugDevices("Cannot get FI name of DeviceClassObjectSpi '" + this.deviceClass + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', t);
                }
            }
    
            this.tags = HDMSpiUtility.getSpiTags(item, false, spiUID, this.deviceClass, adapterName);
            this.attributes = HDMSpiUtility.getSpiAttributes(da, item, false, spiUID, this.deviceClass, adapterName);
        }
    }
    
    /**
     * This method create the access object.
     * 
     * @param da the DeviceAccess platform
     * @param adapterName the name of the adapter, which issued the device class object adding event
     * @param spiUID the UID of the spi device which owns the device class object spi
     */
    private HashMap<String, Integer> getAccess(DACore da, String adapterName, String spiUID) {
        String[] propertyNames = this.dcoSpi.getPropertyNames();
        // A null property name array is treated like an empty one.
        int propertySize = (propertyNames == null ? 0 : propertyNames.length);
        if (propertySize == 0) {
            // With no properties the access map is null, not empty, so callers of getAccess must
            // handle null.
            return null;
        }

        // The device class interface is taken from the spi's own interfaces first and only loaded
        // through the device class loader if not found there.
        Class<?> dcInterface = Utility.getDeviceClass(this.dcoSpi.getClass().getInterfaces(), this.deviceClass);
        if (dcInterface == null) {
            try {
                dcInterface = da.getDeviceClassLoader().loadClass(this.deviceClass);
            } catch (Throwable t) {
                HDMSpiLog.errorDevices(t.getMessage(), t);
                // A device class that cannot be resolved aborts the whole adding with a
                // RuntimeException.
                throw new RuntimeException(t.getMessage(), t);
            }
        }
        
        DeviceClassInternal<DeviceClassDataManagerCore> dcInternal = da.getDeviceClassDataManager().createDeviceClassInternal(dcInterface, this.deviceClass);

        HashMap<String, Integer> access = new HashMap<String, Integer>(propertySize);
        for (int i = 0; i < propertySize; i++) {
            // Null property names are skipped and get no entry in the map.
            if (propertyNames[i] != null) {
                int propertyAccess = getAccess(da, adapterName, spiUID, propertyNames[i], dcInterface, dcInternal);
                access.put(propertyNames[i], Integer.valueOf(propertyAccess));
            }
        }

        return access;
    }

    /**
     * This method creates an access of a property.
     * The access bits are 1 for read, 2 for write and 4 for event.
     * 
     * @param da the DeviceAccess platform
     * @param adapterName the name of the adapter, which issued the device class object adding event
     * @param spiUID the UID of the spi device which owns the device class object spi
     * @param property the property to evaluate
     * @param dcInterface the DeviceClass interface
     * @param dcInternal the internal representation of the DeviceClass
     */
    private int getAccess(DACore da, String adapterName, String spiUID, String property, Class<?> dcInterface, DeviceClassInternal<DeviceClassDataManagerCore> dcInternal) {
        int access = 0;

        // Access is resolved in three tiers: the instance metadata "access" string, then the
        // annotated item metadata, then the getter and setter found on the device class.
        Map propertyInstanceMetadata = this.dcoSpi.getPropertyMetaData(property);
        if (propertyInstanceMetadata != null) {
            Object accessProperty = propertyInstanceMetadata.get("access");
            if (accessProperty != null) {
                // The letters are matched case-insensitively and in any order; for example "rw"
                // yields 1 | 2 = 3 and "RWE" yields 7.
                String uppercase = accessProperty.toString().toUpperCase();

                if (uppercase.indexOf('R') != -1) {
                    access |= 1;

                    // Declaring R without a getter is an error, not a downgrade; the same holds
                    // for W without a setter below.
                    if (dcInternal.getPropertyGetter(property) == null) {
                        Utility.throwRuntimeException("There is no get method for property '" + property + "' with access R of DeviceClassObjectSpi '" + this.deviceClass + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', HDMSpiLog.DEVICES);
                    }
                }

                if (uppercase.indexOf('E') != -1) {
                    access |= 4;
                }

                if (uppercase.indexOf('W') != -1) {
                    access |= 2;

                    if (!dcInternal.hasPropertySetter(property)) {
                        Utility.throwRuntimeException("There is no set method for property '" + property + "' with access W of DeviceClassObjectSpi '" + this.deviceClass + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + '\'', HDMSpiLog.DEVICES);
                    }
                }
                
                // An access string with none of R, W or E gives 0 and falls through to the next
                // tier instead of returning.
                if (access != 0) {
                    return access;
                }
            }
        }

        ItemMetadata itemMetadata = da.getFIHelper().getFIHelper().getItemMetadata(dcInterface);
        if (itemMetadata != null) {
            PropertyMetadata propertyMetadata = itemMetadata.getProperties().get(property);
            if (propertyMetadata != null) {
                if (propertyMetadata.getEventable()) {
                    access |= 4;
                }
                if (propertyMetadata.getGetter() != null) {
                    access |= 1;
                }
                if (propertyMetadata.getSetter() != null) {
                    access |= 2;
                }
                
                // An annotated property with no getter, setter or event flag returns 0 after a
                // warning; the fallback tier is not tried.
                if (access == 0) {
                    HDMSpiLog.warningDevices("The device class '" + this.deviceClass + "' has annotated property '" + property + "' with no 'access' in its metadata");
                }

                return access;
            }
        }

        String accessStr = ""; //NOI18N

        if (dcInternal.getPropertyGetter(property) != null) {
            access = 1;
            accessStr = "R"; //NOI18N
        }

        if (dcInternal.hasPropertySetter(property)) {
            access |= 2;
            accessStr += "W"; //NOI18N
        }

        // The fallback always adds the event bit, so a property with a getter and a setter gets 1
        // | 2 | 4 = 7, and one with neither still gets 4.
        access |= 4;
        accessStr += "E"; //NOI18N
        
        HDMSpiLog.warningDevices("The DeviceClassObjectSpi '" + this.deviceClass + "' for HomeDeviceSpi '" + spiUID + "' of adapter '" + adapterName + "' supports property '" + property + "' with incorrect 'access' in its metadata. The Device Access will use 'access' " + accessStr);
        return access;
    }

    /**
     *  This method returns the {@link DeviceClassObjectSpi}.
     * 
     * @return the {@link DeviceClassObjectSpi}
     */
    public DeviceClassObjectSpi getDCOSpi() {
        return dcoSpi;
    }

    /**
     *  This method returns the dev. class object's device class.
     * 
     * @return the dev. class object's device class
     */
    @Override
    public String getDeviceClass() {
        return deviceClass;
    }
    
    /**
     *  This method returns the dev. class object's device class array of the {@link Class} which the
     *  device class implements.
     * 
     * @return the dev. class object's device class array of the {@link Class}
     */
    @Override
    public ClassArray getClassArray() {
        return classArray;
    }
    
    /**
     * Sets the dev. class object's device class array of the {@link Class} which the device class implements.
     * 
     * @param classArray array of the dev. class object's {@link Class}
     */
    public void setClassArray(ClassArray classArray) {
        this.classArray = classArray;
    }
    
    /**
     * This method returns the dev. class object's type.
     * 
     * @return the dev. class object's type
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * This method returns the access object.
     * 
     * @return the access object
     */
    @Override
    public HashMap<String, Integer> getAccess() {
        return access;
    }

    /**
     * This method returns the dev. class object's UID.
     * 
     * @return the dev. class object's UID
     */
    @Override
    public String getUID() {
        return uid;
    }

    /**
     * This method returns the {@link DeviceClassObjectSpi} name.
     * 
     * @return the {@link DeviceClassObjectSpi} name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * This method returns the {@link DeviceClassObjectSpi} tags.
     * 
     * @return the {@link DeviceClassObjectSpi} tags
     */
    @Override
    public Set<String> getTags() {
        return tags;
    }

    /**
     * This method returns the {@link DeviceClassObjectSpi} attributes.
     * 
     * @return the {@link DeviceClassObjectSpi} attributes
     */
    @Override
    public DAPropertyArray<Object> getAttributes() {
        return attributes;
    }

    /**
     * This method returns if the corresponding {@link DeviceClassObjectSpi} implements 
     * {@link FunctionalItem}.
     * 
     * @return <code>true</code> if the corresponding {@link DeviceClassObjectSpi}
     * implements {@link FunctionalItem}
     */
    @Override
    public boolean isImplementFI() {
        return isImplementFI;
    }
}
