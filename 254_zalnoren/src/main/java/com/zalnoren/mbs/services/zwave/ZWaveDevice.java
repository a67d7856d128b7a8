package com.zalnoren.mbs.services.zwave;

import com.zalnoren.mbs.services.zwave.commandclasses.ZWaveCommandClass;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * ZWaveDevice interface represents a single Z-Wave Node within a Z-Wave
 * Network.
 *
 */
@ConsumerType
public interface ZWaveDevice {

    /**
     * These constants are the values getBasicType() reports; they match the basic device types
     * listed in its documentation.
     */
    public static final int BASIC_DEVICE_TYPE_CONTROLLER = 0x01;
    public static final int BASIC_DEVICE_TYPE_STATIC_CONTROLLER = 0x02;
    public static final int BASIC_DEVICE_TYPE_SLAVE = 0x03;
    public static final int BASIC_DEVICE_TYPE_ROUTING_SLAVE = 0x04;


    /**
     * Returns the Z-Wave node ID.
     *
     * @return the Z-Wave node ID.
     */
    public int getNodeID();

    /**
     * Returns the Z-Wave basic type.
     * <p>
     * The following basic types have been allocated:
     * <ul>
     * <li>0x01 Controller
     * <li>0x02 Static Controller
     * <li>0x03 Slave
     * <li>0x04 Routing Slave
     * </ul>
     * <p>
     * For more details see "SDS10132 Z-Wave Application Command Class
     * Specification", Application specification for Command Class Basic.
     *
     * @return the Z-Wave basic type.
     */
    public int getBasicType();

    /**
     * Returns the Z-Wave generic class of the node.
     * <p>
     * The following basic types have been allocated:
     * <ul>
     * <li>0x00 Portable Controller
     * <li>0x01 Static Controller
     * <li>0x02 AV Control Point
     * <li>0x03 Display
     * <li>0x06 Garage Door
     * <li>0x07 Thermostat
     * <li>0x08 Window covering
     * <li>0x09 Repeater Slave
     * <li>0x10 Binary Switch
     * <li>0x11 Multilevel Switch
     * <li>0x12 Remote Switch
     * <li>0x13 Toggle Switch
     * <li>0x14 Z/IP Gateway
     * <li>0x15 Z/IP Node
     * <li>0x16 Ventilation
     * <li>0x17 Security Panel
     * <li>0x18 Wall Controller
     * <li>0x20 Binary Sensor
     * <li>0x21 Multilevel Sensor
     * <li>0x30 Pulse Meter
     * <li>0x31 Meter
     * <li>0x40 Entry Control
     * <li>0x50 Semi Interoperable
     * <li>0xa1 Alarm Sensor
     * <li>0xff Non-interoperable
     * </ul>
     *
     * @return the Z-Wave generic class of the node.
     */
    public int getGenericClass();

    /**
     * Returns the Z-Wave specific class of the node.
     * <p>
     * The specific class depends on the generic class from
     * {@link ZWaveDevice#getGenericClass()}.
     *
     * @return the Z-Wave specific class of the node.
     */
    public int getSpecificClass();

    /**
     * Returns the command classes supported by this Z-Wave node. The Z-Wave
     * standard identifiers are returned. For more details see "SDS13781
     * Z-Wave 500 Series Specification Sheet", "12.1 Command Classes".
     *
     * @return the command classes supported.
     */
    public int[] getCommandClasses();
    
    /**
     * Return secure command classes supported by the device.
     */
    public int[] getSecureClasses();
    
    /**
     * Returns the secure inclusion status of the node as an int; its values are not defined by
     * this interface.
     */
    public int getSecureInclusionStatus(); 
    
    /**
     * Returns the security level of the node as an int; its values are not defined by this
     * interface.
     */
    public int getSecurityLevel();
    
    /**
     * Returns the command classes this node can control, as opposed to those it supports; throws
     * IOException when the list cannot be obtained.
     */
    public int[] getControlledCommandClasses() throws java.io.IOException;
    
    /**
     * Secure counterpart of getControlledCommandClasses(); same failure rule applies.
     */
    public int[] getSecureControlledCommandClasses() throws java.io.IOException;
    
    /**
     * Returns whether the node is a sleeping device or not (listening devices
     * such as AC are always up, FLiRS and frequent listening devices which can
     * be woken up on regular basis as opposed to battery powered nodes which
     * are sleeping permanently).
     *
     * @return whether the node is sleeping or not.
     */
    public boolean isSleepingDevice();
    
    /**
     * Returns ZWaveCommandClass instance for the given node and command class.
     * The method fails if the node doesn't support the command class or
     * therwise does't allow command class access.
     *
     * @param commandClass the Z-Wave command class ID.
     * @param endpoint the Z-Wave Node Supported Endpoint
     * @return the ZWaveCommandClass support in the node. Returns null if the
     * command class is found but the node and/or API don't allow command class
     * access.
     */
    public ZWaveCommandClass getZWaveCommandClass(int commandClass, int endpoint);

    
    /**
     * Retrieves secure command class for given self and command class.
     * 
     * @param commandClass the Z-Wave command class ID.
     * @param endpoint the Z-Wave Node Supported Endpoint
     * @return instance of {@link ZWaveCommandClass} class. If some problem occurs
     *  exception should be thrown.
     */
    public ZWaveCommandClass getSecureZWaveCommandClass(int commandClass, int endpoint);
    
    /**
     * Retrieves a special instance of the command class for the endpoint. Used for special
     * commands like:<br/>
     * <ul>
     * <li>incoming commands
     * <li>special endpoint addressing (group)
     * <li>use command class as master device (MULTI^CMD, MULTI^INCAP, SECURITY, etc)
     * <li>explicitly add encryption
     * <li>special fields like supervised commands
     * <ul>
     * @param commandClass
     * @return
     */
    public ZWaveCommandClass getZWaveCommandClassSpecial(int commandClass);
    
    /**
     * Retrieves a special instance of the secure command class for the endpoint. 
     * Used for special commands like:<br/>
     * <ul>
     * <li>incoming commands
     * <li>special endpoint addressing (group)
     * <li>use command class as master device (MULTI^CMD, MULTI^INCAP, SECURITY, etc)
     * <li>explicitly add encryption
     * <li>special fields like supervised commands
     * <ul>
     * @param commandClass
     * @return
     */
    public ZWaveCommandClass getSecureZWaveCommandClassSpecial(int commandClass);
    
    /**
     * The method checks if the device i reported to support a command class.
     */
    public boolean supportsCommandClass(int commandClass);
    
    /**
     * The method checks if the command class is reported by the node for the endpoint
     */
    public boolean supportsCommandClass(int commandClass, int endpoint);
    
    /**
     * The method checks if a secure version of the command class is reported
     * by the node. 
     * 
     * @param command class Command class
     */
    public boolean supportsSecureCommandClass(int commandClass);
    
    /**
     * The method checks if a secure version of the command class is reported by the node
     */
    public boolean supportsSecureCommandClass(int commandClass, int endpoint);  
    
    /**
     * The method checks if the command class can be controlled
     */
    public boolean canControlCommandClass(int commandClass);   
    
    /**
     * The method checks if a secure version of the command class can be controlled
     * 
     * @param commandClass 
     * @return true if command class can be controlled.
     */
    public boolean canSecureControlCommandClass(int commandClass);   
    
    /**
     * Returns channel quality.
     *
     * @return the current connection quality of this node combining SNR connection
     * quality value, transmit power level and noise floor level.
     * @throws IOException if unable to get connection statistics because of
     * errors in the API and/or on the controller side.
     */
    public float getConnectionStatistics() throws IOException;
    
    /**
     * Returns true if node is FliRS compactible
     *
     * @return if node is FliRS.
     */
    public boolean isFliRS();
    
    /**
     * Returns true if node support Plus functionality
     *
     * @return if node is ZWave+.
     */
    public boolean isPlus();
    
    /**
     * Returns the version of the Z-Wave protocol used by the node. 
     * The Z-Wave protocol version is defined by the library type.
     * @return version of the supported ZWave protocol.
     */
    public int getDataVersion();
    
    /**
     * Returns the command class version of the node. 
     * The method fails if the node doesn't support the command class or
     * otherwise does't allow command class access.
     *
     * @param commandClass Command class.
     * @param sensor true if the device has network sensor or false otherwise.
     * @return the command class version supported by the node.
     */
    public int getVersion(int commandClass, boolean sensor);

    /**
     * Returns ZWaveCommandClass instance for the given node and command class.
     * The method fails if the node doesn't support the command class or
     * otherwise does't allow command class access.
     *
     * @param commandClass the Z-Wave command class ID.
     * @param secure true if the device is secured by network key or false
     * otherwise.
     * @param endpoint the Z-Wave Node Supported Endpoint
     * @return the ZWaveCommandClass support in the node. Returns null if the
     * command class is found but the node and/or API don't allow command class
     * access.
     */
    public ZWaveCommandClass getZWaveCommandClassInDepth(int commandClass, boolean secure, int endpoint);
}
