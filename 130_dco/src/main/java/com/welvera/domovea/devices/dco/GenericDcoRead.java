package com.welvera.domovea.devices.dco;

import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * A Generic Read DCO 
 *
 */
@Item
@Name("Generic DCO Read")
@Version("1.0.0")
@Description("A Generic Read DCO")
@SwaggerIgnore
public interface GenericDcoRead extends CommonDeviceClassObject
{
    /** The attribute name of the value. */
    public static final String PROPERTY_VALUE = "value";
    
    /** Represents the value as string. */
    @Property(access="RE")
    @Description("Represents the value as string.")
    public static final String PROPERTY_VALUE_AS_STRING = "valueAsString";
    
    /**
     * Return the read value as string.
     *
     * @return the value as string
     */
    @Getter(PROPERTY_VALUE_AS_STRING)
    String getValueAsString();
    
    /**
     * Return the read value as implied type.
     *
     * @return the value in its own type
     */
    Object getValue();
}
