package com.zalnoren.mbs.impl.services.da.hdm.util.convert;

import com.zalnoren.mbs.impl.services.da.common.hdm.convert.HDMConvert;
import com.zalnoren.mbs.impl.services.da.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.impl.services.da.hdm.util.SecurityImpl;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlContext;

import org.osgi.framework.InvalidSyntaxException;

/**
 * The main helper class to convert the device class variables.
 * 
 */
public final class ConvertImpl {

  /**
   * ConvertImpl cannot be instatiated.
   */
  private ConvertImpl() {
  }

  /**
   * get the value of the parameter name in the device class object. 
   * It converts the result from predefined data types to user defined type
   * if it is the same structure as the predefined type.
   * @param dco the device class object
   * @param property the name of the parameter
   * @return the result of method, converted to user defined data object
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong parameterName.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static Object getDCOProperty(DeviceClassObject dco, String property, AccessControlContext acc)
      throws InvocationTargetException, NoSuchMethodException, 
      InstantiationException, IllegalAccessException {
    // The getter is resolved first, under privileges when security is on, and then invoked in the
    // caller's context.
    Method method = getGetMethod(dco, property);
    return invokeDCOMethod(dco, method, null, acc);
  }

  /**
   * get the getter method of the property name in the device class object 
   * @param dco the device class object
   * @param property the name of the parameter
   * @return the getter method
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong parameterName.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  private static Method getGetMethod(DeviceClassObject dco, String property)
  throws InvocationTargetException, IllegalAccessException, 
  InstantiationException, NoSuchMethodException {
    // Code 1 selects the getter lookup inside the privileged action; the codes used in this class
    // (1, 2, 3, 4, 7, 8) must match what that action expects.
    if (SecurityImpl.hasSecurity()) {
      return (Method)SecurityImpl.privilegedConvertException(null, 
              SecurityImpl.GET_DCO_PROPERTY, dco, property, null);
    }

    return getGetMethodSecure(dco, property);
  }

  /**
   * it is the same as getGetMethod(DeviceClassObject dco, String property)
   * but for usage direct from DeviceAdmin.
   * 
   * @param dco the device class object
   * @param property the name of the parameter
   * @return the getter method
   * @throws NoSuchMethodException if there is no such method or wrong deviceClass or parameterName.
   */
  public static Method getGetMethodSecure(DeviceClassObject dco, String property)
      throws NoSuchMethodException {
    Method method = HDMConvert.getGetterMethod(dco, property);

    if (method != null) {
      return method;
    }

    String message = "The device class " + dco.getDeviceClass()
        + " has no getter method for property " + property;
    // Expected to throw, so the return below is reached only if it does not.
    Activator.throwNoSuchMethodException(message, Log.CONVERT);

    return null;
  }

  /**
   * set the value of the parameter name in the device class object.
   * It converts the result from user defined type to return predefined data type. 
   * @param dco the device class object
   * @param property the name of the parameter
   * @param value the values of the parameter in user defined data object
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong parameterName.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static void setDCOProperty(DeviceClassObject dco, String property, Object value,
      AccessControlContext acc) throws InvocationTargetException, NoSuchMethodException, 
      InstantiationException, IllegalAccessException {

    // The result is a pair: element 0 is the setter method and element 1 the one-element argument
    // array.
    Object[] obj = (Object[])getSetMethodAndValue(dco, property, value);
    invokeDCOMethod(dco, (Method)obj[0], (Object[])obj[1], acc);
  }

  /**
   * get the setter method and new converted value of the property name in the device class object 
   * @param dco the device class object
   * @param property the name of the parameter
   * @return an object array structure containing the setter method and the new value
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong parameterName.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  private static Object getSetMethodAndValue(DeviceClassObject dco, String property, Object value)
  throws InvocationTargetException, IllegalAccessException, 
  InstantiationException, NoSuchMethodException {
    if (SecurityImpl.hasSecurity()) {
      return SecurityImpl.privilegedConvertException(null, 
          SecurityImpl.SET_DCO_PROPERTY, dco, property, value);
    }

    return getSetMethodAndValueSecure(dco, property, value);
  }

  /**
   * it is the same as getSetMethodAndValue(DeviceClassObject dco, String property, Object value)
   * but for usage direct from DeviceAdmin.
   * 
   * @param dco the device class object
   * @param property the name of the parameter
   * @return an object array structure containing the setter method and the new value
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong deviceClass or parameterName.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static Object[] getSetMethodAndValueSecure(DeviceClassObject dco, String property, Object value)
      throws InvocationTargetException, IllegalAccessException,
             InstantiationException, NoSuchMethodException {
    Method method = HDMConvert.getSetterMethod(dco, property);

    if (method != null) {
      Class<?>[] types = method.getParameterTypes();
      Object[] data = new Object[1];
      // A setter is assumed to take exactly one parameter, and the value is converted to its
      // declared type.
      data[0] = HDMConvert.getCorrectValue(null, types[0], value, false);
      return new Object[] {method, data};
    }

    String message = "The device class " + dco.getDeviceClass()
        + " has no setter method for property " + property;
    Activator.throwNoSuchMethodException(message, Log.CONVERT);

    return null;
  }

  /**
   * Convert the property value.
   * @param dc the device class
   * @param property the property name
   * @param value the value for the property
   * @return the converted value
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong deviceClass or property.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static Object convertToDCOProperty(Class dc, String property, Object value)
  throws InvocationTargetException,NoSuchMethodException, InstantiationException, IllegalAccessException {
    // A null value is passed back unconverted, without checking whether the property exists.
    if (value == null) {
      return null;
    }
    
    if (SecurityImpl.hasSecurity()) {
      return SecurityImpl.privilegedConvertException(null, SecurityImpl.CONVERT_DCO_PROPERTY,
          dc, property, value);
    }

    return convertToDCOPropertySecure(dc, property, value);
  }
  
  /**
   * Convert the property value.
   * @param dc the device class
   * @param property the property name
   * @param value the value for the property
   * @return the converted value
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong deviceClass or property.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static Object convertToDCOPropertySecure(Class dc, String property, Object value)
  throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
    // A class that is not an interface is accepted only if it implements exactly one interface,
    // which is then used as the device class; zero or several interfaces are rejected.
    if (!dc.isInterface()) {
      Class[] superInterfaces = dc.getInterfaces();
      if (superInterfaces != null && superInterfaces.length == 1) {
        dc = superInterfaces[0];
      } else {
        // Expected to throw; the null return only covers the case where it does not.
        Activator.throwIllegalArgumentException("The class " + dc.getName() + 
            " must be device class or device class object", Log.CONVERT);
        return null;
      }
    }
    
    Method[] methods = dc.getMethods();
    return HDMConvert.convertToDCOProperty(dc, methods, property, value, Log.getLog(), Log.CONVERT);
  }
  
  /**
   * invoke the operation name in the device class object. 
   * It gets the parameters from the method and converts the incoming data to 
   * the predefined type. 
   * It converts the result also from predefined types to user defined.
   * @param dco the device class object
   * @param operation the operation name
   * @param values the values of the operation in user defined data object
   * @return the result of method, converted to user defined data object
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong parameterName.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static Object invokeDCOOperation(DeviceClassObject dco, String operation, 
      Object[] values, AccessControlContext acc)
          throws InvocationTargetException, NoSuchMethodException, 
          InstantiationException, IllegalAccessException {

    // Element 0 is the operation method and element 1 its converted arguments.
    Object[] obj = (Object[])getOperationMethodAndArguments(dco, operation, values);
    return invokeDCOMethod(dco, (Method)obj[0], (Object[])obj[1], acc);
  }

  /**
   * get the method and new converted values of the operation 
   * in the device class object 
   * @param dco the device class object
   * @param operation the name of the operation
   * @param values the values of the parameter in user defined data object
   * @return an object array structure containing the method and the new values
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong parameterName.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  private static Object getOperationMethodAndArguments(DeviceClassObject dco, 
      String operation, Object[] values)
  throws InvocationTargetException, IllegalAccessException, 
  InstantiationException, NoSuchMethodException {
    if (SecurityImpl.hasSecurity()) {
      return SecurityImpl.privilegedConvertException(null, 
          SecurityImpl.INVOKE_DCO_OPERATION, dco, operation, values);
    }

    return getOperationMethodAndArgumentsSecure(dco, operation, values);
  }

  /**
   * it is the same as getOperationMethodAndArguments(DeviceClassObject dco, String operation, Object[] values)
   * but for usage direct from DeviceAdmin.
   * 
   * @param dco the device class object
   * @param operation the operation name
   * @param values the values of the operation in user defined data object
   * @return an object array structure containing the method and the new values
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong parameterName.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static Object[] getOperationMethodAndArgumentsSecure(DeviceClassObject dco, 
      String operation, Object[] values)
      throws InvocationTargetException, IllegalAccessException,
             InstantiationException, NoSuchMethodException {
    Method method = HDMConvert.getOperationMethod(dco, operation);

    if (method != null) {
      // The caller's values are replaced by versions converted to the method's parameter types
      // before they are returned.
      values = HDMConvert.getCorrectValues(dco,  method, operation, values, Log.getLog(), Log.CONVERT);
      return new Object[] {method, values};
    }
    
    String message = "The device class " + dco.getDeviceClass()
        + " has no method for operation " + operation;
    Activator.throwNoSuchMethodException(message, Log.CONVERT);

    return null;
  }

  /**
   * Convert the operation's parameteres.
   * @param dc the device class
   * @param operation the operation name
   * @param values the values for the operation
   * @return the converted values
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong deviceClass or operation.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static Object[] convertToDCOOperation(Class dc, String operation, Object[] values)
  throws InvocationTargetException,NoSuchMethodException, InstantiationException, IllegalAccessException {
    // A null argument array is passed back as null, so no conversion or lookup takes place.
    if (values == null) {
      return null;
    }
    
    if (SecurityImpl.hasSecurity()) {
      return (Object[])SecurityImpl.privilegedConvertException(null, 
          SecurityImpl.CONVERT_DCO_OPERATION,dc, operation, values);
    }

    return convertToDCOOperationSecure(dc, operation, values);
  }
  
  /**
   * Convert the operation's parameteres.
   * @param dc the device class
   * @param operation the operation name
   * @param values the values for the operation
   * @return the converted values
   * @throws InvocationTargetException if the method throws an exception itself.
   * @throws NoSuchMethodException if there is no such method or wrong deviceClass or operation.
   * @throws InstantiationException
   * @throws IllegalAccessException IllegalAccessException
   */
  public static Object[] convertToDCOOperationSecure(Class dc, String operation, Object[] values)
      throws InvocationTargetException,NoSuchMethodException, InstantiationException, IllegalAccessException {
    // Same rule as for properties: a class must implement exactly one interface, which stands in
    // for the device class.
    if (!dc.isInterface()) {
      Class[] superInterfaces = dc.getInterfaces();
      if (superInterfaces != null && superInterfaces.length == 1) {
        dc = superInterfaces[0];
      } else {
        Activator.throwIllegalArgumentException("The class " + dc.getName() + 
            " must be device class or device class object", Log.CONVERT);
        return null;
      }
    }
    
    Method[] methods = dc.getMethods();
    return HDMConvert.convertToDCOOperation(dc, methods, operation, values, Log.getLog(), Log.CONVERT);
  }

  /**
   * Gets the device class for given zone and device class
   *
   * @param zone - the home zone
   * @param deviceClass - device class
   * @param includeChildZones - flag
   * @return the device class implementation class
   */
  public static Class getClass(HomeZone zone, String deviceClass, boolean includeChildZones) {
    if (zone == null || deviceClass == null) {
      return null;
    }
    HomeDevice[] hds = null;
    // LDAP-style filter on the device.classes property; the device class text is inserted as is.
    String filter = "(device.classes=" + deviceClass + ")";
    // A syntax error in the filter is swallowed and leads to the null return below.
    try {
      hds = zone.getDevices(filter, includeChildZones);
    } catch (InvalidSyntaxException exc) {
    // do nothing because we take devices with specified device class
    }
    if (hds == null || hds.length <= 0) {
      return null;
    }
    // take the first device
    DeviceClassObject dco = hds[0].getDeviceClassObject(deviceClass);

    // Only the first matching device is used, so the result depends on the order the zone returns
    // devices in.
    return dco == null ? null : dco.getClass();
  }

  /**
   * Invokes the method on the device class object, in the given access control context
   * if security is enabled and a context is provided.
   */
  public static Object invokeDCOMethod(DeviceClassObject dco, Method method, Object[] paramValues, AccessControlContext acc)
  throws IllegalAccessException,InvocationTargetException, InstantiationException, NoSuchMethodException {
    // Without a context the call runs directly in the current context, even when security is on.
    if (SecurityImpl.hasSecurity() && acc != null) {
      return SecurityImpl.privilegedConvertException(acc, 
          SecurityImpl.INVOKE_DCO_METHOD, dco, method, paramValues);
    }

    return invokeDCOMethodSecure(dco, method, paramValues);
  }

  public static Object invokeDCOMethodSecure(DeviceClassObject dco, Method method, Object[] paramValues)
  throws IllegalAccessException,InvocationTargetException {
    try {
      return method.invoke(dco, paramValues);
    } catch (InvocationTargetException ite) {
      // security exceptions of the target are rethrown unwrapped
      Throwable te = ite.getTargetException();
      // A SecurityException from the target is thrown as is so permission failures are not hidden
      // inside the reflection wrapper; anything else stays wrapped.
      if(te instanceof SecurityException) {
        throw (SecurityException)te;
      }
      throw ite;
    }
  }
}
