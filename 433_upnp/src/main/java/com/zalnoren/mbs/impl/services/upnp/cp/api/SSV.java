package com.zalnoren.mbs.impl.services.upnp.cp.api;

import com.zalnoren.mbs.impl.services.upnp.parser.SSVProp;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;

import java.util.Date;

import org.osgi.service.upnp.UPnPStateVariable;

/**
 * Defines a UPnP state variable. Inherits from UPnPStateVariable 
 * and extends its functionality.
 * @see UPnPStateVariable
 */
public class SSV implements UPnPStateVariable{
    
    /**
     * The index returned here selects this class's flag in Logger.dbgProps.
     */
    private static int debugIndex = 
        Logger.addDebugProperty("mbs.upnp.debug.cp.SSV");
    
    /**
     * Represents a data type that is not in the list below and will 
     * be represented as String
     */
    public static final int TYPE_UNKNOWN = 0;
    /**
     * Represents a String data type
     */
    public static final int TYPE_STRING = 1;
    /**
     * Represents an integer data type
     */
    public static final int TYPE_INTEGER = 2;
    /**
     * Represents a boolean data type
     */
    public static final int TYPE_BOOLEAN = 3;
    /**
     * Represents a Date data type
     */
    public static final int TYPE_DATE_TIME = 4;
    /**
     * Represents a byte array data type
     */
    public static final int TYPE_BYTE_BLOCK = 5;
    /**
     * Represents a float data type
     */
    public static final int TYPE_FLOAT = 6;
    /**
     * Represents a double data type
     */
    public static final int TYPE_DOUBLE = 7;
    /**
     * Represents a long data type
     */
    public static final int TYPE_LONG = 8;
    
    /**
     * The type of the variable, one of the TYPE_ constants.
     */
    private final int type;

    /**
     * The UPnP data type */
    private final String upnpType;

    /**
     * The name of the state variable.e.g.Type
     */
    private final String name;//name of the ssv

    /**
     * The current value of the variable.
     */
    private Object currentValue;

    /**
     * The default value of the variable
     */
    private final Object defaultValue;
    
    /**
     * max, min and step may each be null; ranged is a separate flag taken from the parsed
     * description.
     */
    private final Number max;
    private final Number min;
    private final Number step;
    /**
     * values stays null when the parsed list is null or empty, so getAllowedValues returns null,
     * meaning all values are allowed, and never an empty array.
     */
    private String[] values;//possible values

    /**
     * flag isRanged indicating if
     * this variable has min, max and step attributes*/
    private final boolean ranged;
    private final boolean restricted;
    /**
     *flag isSentEvents indicating if
     * this variable sends events*/
    private final boolean genEvents;

    /**
     * The parent ID and UDN are copied at construction and stay readable after the device is
     * removed.
     */
    private final UPnPServiceImpl service;
    private final String parentUDN;
    private final String parentID;

    /**
     * Respective java classes, indexed by the TYPE_ constants.     */
    protected final static Class[] TYPES = {null, String.class, Integer.class, Boolean.class, Date.class, byte[].class, Float.class, Double.class, Long.class};
    
    /**
     * Constructor
     * @param prop the parsed state variable description
     * @param service the service this variable belongs to
     */
    public SSV(SSVProp prop, UPnPServiceImpl service){
        // The service must already have a parent device here, because the UDN is read from it.
        parentID = service.getId();
        parentUDN = service.getParentDevice().getUDN();
        name = prop.name;
        type = prop.type;
        upnpType = prop.upnptype;
        // currentValue is the only field that changes after construction, and it is read and
        // written only through the synchronized getValue and setValue.
        currentValue = prop.currentValue;
        defaultValue = prop.defaultValue;
        final int valuesSize = prop.values != null ? prop.values.size() : 0;
        if (valuesSize > 0){
            values = (String[])prop.values.toArray(new String[valuesSize]);
        }
        max = prop.max;
        step = prop.step;
        min = prop.min;
        ranged = prop.ranged;
        restricted = prop.restricted;
        genEvents = prop.genEvents;
        this.service = service;
    }

    /**
     * Get the identifier of the service containing this state variable.
     * @return The identifier of the parent service.
     */
    public String getID(){
        return parentID;
    }

    /**
     * Checks if this variable is capable of sending events.
     * @return  true if this variable is capable of sending events, 
     * false otherwise
     */
    @Override
    public boolean sendsEvents(){
        return genEvents;
    }

    /**
     * Get the identifier of the UPnP device implementing this state 
     * variable.
     * @return  The UDN of the UPnP device implementing this 
     * state variable.
     */
    public String getUDN(){
        return parentUDN;
    }

    /**
     * Get allowed values of this variable.
     * @return  allowed values, or null when all values are allowed
     */
    @Override
    public String[] getAllowedValues(){
        return values;
    }

    /**
     * Get the Java data type of this variable.
     * @return  one of the following objects according to the data type of this
     * state variable: 
     *          String.class  
     *          Integer.class 
     *          Float.class   
     *          Double.class
     *          Long.class
     *          Boolean.class  
     *          Date.class     
     *          byte[].class
     *          null  
     */
    public Class getJavaDataType(){
        // type indexes TYPES directly, so the order of the TYPE_ constants must match the array;
        // TYPE_UNKNOWN (0) maps to null, and a value outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException.
        return TYPES[type];
    }

    /**
     * Get the UPnP data type of this variable, as described in the 
     * UPnP Device Description.
     * @return  the UPnP data type, for example "string" or "ui4"
     */
    @Override
    public String getUPnPDataType(){
        return upnpType;
    }

    /**
     * Check if this variable has specified a range of valid values.
     * @return  true if this variable has a value range, otherwise false
     */
    public boolean isRanged(){
        return ranged;
    }

    /**
     * Get the default value of this variable.
     * @return  the Java Object representing the default value of this 
     * variable, or null when no default value is specified
     */
    @Override
    public Object getDefaultValue(){
        return defaultValue;
    }

    /**
     * Check if this variable has restrictions on allowed values.
     * @return  true if the values of this variable are restricted, otherwise false
     */
    public boolean isRestricted(){
        return restricted;
    }

    /**
     * Checks if this variable is capable of sending events.
     * @return  true if this variable is capable of sending events, otherwise false
     */
    public boolean isGenEvents(){
        return genEvents;
    }

    /**
     * Get the maximum allowed value of this variable.
     * @return  maximum value, or null if maximum is not defined
     */
    @Override
    public Number getMaximum(){
        return max;
    }

    /**
     * Get the minimum allowed value of this variable.
     * @return  minimum value, or null if minimum is not defined
     */
    @Override
    public Number getMinimum(){
        return min;
    }

    /**
     * Get the increment/decrement step of this variable. 
     * @return  number to be added/subtracted to the variable to increase/descrease
     * its value, or null if the increment/decrement step is not defined
     */
    @Override
    public Number getStep(){
        return step;
    }

    /**
     * The result is one of the TYPE_ constants, as parsed from the description.
     */
    public int getType(){
        return type;
    }

    /**
     * Get the current value of this variable.
     * @return  the Java object reperesenting the current value of this variable, 
     * or null when the value is not defined.
     */
    public synchronized Object getValue(){
        return currentValue;
    }

    /**
     * This returns the same value as getName().
     */
    public String getVariableName(){
        return name;
    }

    /**
     * Get the name of this variable.
     * @return          the name of this variable
     */
    @Override
    public String getName(){
        return name;
    }
    
    /**
     * The value is stored without any type or range check against this variable's declared type.
     */
    public synchronized void setValue(Object value){
        
        if (Logger.DEBUG && Logger.dbgProps[debugIndex]){
            Logger.trace(0,
                         "SSV.java", 281, "SSV", "setValue",
                         "new value " + value, null);
        }
     
        currentValue = value;
    }

    public UPnPServiceImpl getService(){
        return service;
    }
    
}
