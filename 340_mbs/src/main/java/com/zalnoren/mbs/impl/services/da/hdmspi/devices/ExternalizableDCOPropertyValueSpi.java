package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.db.StorageUtility;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used for saving the value and the default flag of a cache property into DataStorage.
 */
public class ExternalizableDCOPropertyValueSpi implements Externalizable {
    /** The actual value of the device class object property. */
    private Object value;
    
    /** Determines if the property value all its members are equal to memberInfo#someDefault. */
    private boolean isDefault;
    
    /** Helps in serialization and descerialisation of MBS supported custom types. */
    private CustomTypeHandlerImpl customTypeHandler;
    
    /** The device class ClassLoader. */
    private DeviceClassLoader deviceClassLoader;
    
    /**
     * The default constructor.
     * 
     * @param classLoader the device class ClassLoader.
     */
    public ExternalizableDCOPropertyValueSpi(DeviceClassLoader classLoader) {
        this.deviceClassLoader = classLoader;
        
        // One handler per instance serves both reading and writing custom types.
        this.customTypeHandler = new CustomTypeHandlerImpl();
    }
    
    /**
     * This method returns the current value of the device class object property.
     * 
     * @return the current value of the device class object property
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * This method returns <code>true</code> if the property value all its members
     * are equal to memberInfo#someDefault.
     * 
     * @return <code>true</code> if the property value all its members
     * are equal to memberInfo#someDefault.
     */
    public boolean isDefault() {
        return isDefault;
    }
    
    /**
     * This method sets the current value of the device class object property.
     * 
     * @param dcoProperty the {@link CacheProperty} miror
     */
    public void setDCOPropertyValue(CacheProperty dcoProperty) {
        // Takes a snapshot of the cache property; later changes to the property are not seen until
        // this is called again.
        this.value = dcoProperty.getValue();
        this.isDefault = dcoProperty.isDefault();
    }

    /**
     * This method is necessary for executing the Externalizable interface.
     * 
     * @param input the InputStream
     */
    public void readObject(InputStream input) throws Exception {
        // The read order must match writeObject: value first, then the default flag; changing one
        // side breaks stored data.
        this.value = StorageUtility.read_Value(input, this.deviceClassLoader, this.customTypeHandler);
        // The flag is stored after the value, so a stream that ends right after the value fails
        // here.
        this.isDefault = PDataStream.readBoolean(input);
    }
    
    /**
     * This method is necessary for executing the Externalizable interface.
     * 
     * @param output the OutputStream
     */
    public void writeObject(OutputStream output) throws Exception {
        StorageUtility.write_Value(this.value, output, this.customTypeHandler);        
        PDataStream.writeBoolean(this.isDefault, output);
    }
}
