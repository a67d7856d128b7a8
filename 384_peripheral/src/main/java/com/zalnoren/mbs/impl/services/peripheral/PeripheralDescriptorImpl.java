/*
 * Builds a descriptor that copies another descriptor's attributes into new maps and a cloned
 * array. The source's driver info is wrapped in a DriverInfoImpl bound to the given delegate, so
 * later changes to the copy's collections do not reach the source.
 */
package com.zalnoren.mbs.impl.services.peripheral;

import com.zalnoren.mbs.services.peripheral.DefaultDriverInfo;
import com.zalnoren.mbs.services.peripheral.DefaultPeripheralDescriptor;

import java.util.HashMap;
import java.util.Map;

public class PeripheralDescriptorImpl extends DefaultPeripheralDescriptor
{
    /**
     * Constructs a PeripheralDescriptorImpl with null attribute values.
     */
    public PeripheralDescriptorImpl()
    {
    }

    /**
     * Constructs a PeripheralDescriptorImpl from the given DefaultPeripheralDescriptor.
     * 
     * @param descriptor the DefaultPeripheralDescriptor to copy attributes from
     * @param diDelegate the delegate passed to the copied driver info
     */
    public PeripheralDescriptorImpl(DefaultPeripheralDescriptor descriptor, DriverInfoDelegate diDelegate)
    {
        setUID(descriptor.getUID());
        setVendor(descriptor.getVendor());
        setVersion(descriptor.getVersion());
        setName(descriptor.getName());
        setType(descriptor.getType());
        setModel(descriptor.getModel());
        Map props = new HashMap();
        // putAll of null throws a NullPointerException, so the source must have match properties.
        props.putAll(descriptor.getMatchProperties());
        setMatchProperties(props);
        
        // When the source has no general properties or an empty map, setProperties is not called
        // at all.
        if (null != descriptor.getProperties() && descriptor.getProperties().size() > 0)
        {
            Map genProps = new HashMap();
            genProps.putAll(descriptor.getProperties());
            setProperties(genProps);
        }
        
        String[] specPropertyNames = descriptor.getSpecificPropertyNames();
        setSpecificPropertyNames(specPropertyNames != null ? specPropertyNames.clone() : null);

        // The cast requires any driver info on the source to be a DefaultDriverInfo.
        DefaultDriverInfo osgiDriverInfo = (DefaultDriverInfo) descriptor.getDriverInfo();
        setDriverInfo(osgiDriverInfo != null ? new DriverInfoImpl(osgiDriverInfo, diDelegate) : null);
    }
}
