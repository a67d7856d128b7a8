package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.hdm.util.convert.ConvertImpl;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessControlContext;

/*
 * This class contains all the methods which process the synchronous operations, 
 * specified in the asynchronous request.
 */
public class ProcessAsyncRequest {

	/**
	 * Gets the property's value of specified device class object.
	 * @param propertyName The name of the property to be retrieved from the device
	 * class object
	 * @param deviceClassObject The device class object from which the property 
	 * value will be retrieved
	 * @return The property's value.
	 * @throws HomeDeviceException When getting this property's value throws an 
	 * exception.
	 */
	 public static Object getDCOProperty(String propertyName, 
			 DeviceClassObject deviceClassObject) throws HomeDeviceException {
		 try {
			 return ConvertImpl.getDCOProperty(deviceClassObject, propertyName, null);
		 } catch (Throwable ex) {
			 // throwHomeDeviceException always throws, so the following return null is never
			 // reached and exists only to satisfy the compiler.
			 throwHomeDeviceException(ex);
		 }
		 return null;
	 }
	 
	 /**
	  * Sets the "propertyName" property's value of given device class object.
	  * @param propertyName The property's name whose value has to be set 
	  * @param propertyValue The new value of the property
	  * @param deviceClassObject The device class object in which the property's 
	  * value will be set
	  * @param acc Access control context of the request
	  * @throws HomeDeviceException if any problem occurs during setting this 
	  * property's value
	  */
	 public static void setDCOProperty(String propertyName, Object propertyValue, 
			 DeviceClassObject deviceClassObject, AccessControlContext acc) 
	 		throws HomeDeviceException {
		 try {
			 ConvertImpl.setDCOProperty(deviceClassObject, propertyName, 
					 propertyValue, acc);
		 } catch (Throwable ex) {
			 throwHomeDeviceException(ex);
		 }
	 }
	 
	 /**
	  * Invokes the "operationName" operation of specified device class object.
	  * @param operationName The name of the operation to be invoked 
	  * @param args The arguments list for the operation
	  * @param deviceClassObject The device class object for which the operation 
	  * will be invoked
	  * @param acc Access control context of the request
	  * @return The return value of the performed operation
	  * @throws HomeDeviceException When any exception occurs during invoking this 
	  * operation
	  */
	 public static Object invokeDCOOperation(String operationName, Object[] args, 
			 DeviceClassObject deviceClassObject, AccessControlContext acc) 
	 		throws HomeDeviceException {
		 try {
			 return ConvertImpl.invokeDCOOperation(deviceClassObject, operationName, 
					 args, acc);
		 } catch (Throwable ex) {
			 throwHomeDeviceException(ex);
		 }
		 return null;
	 }
	 
	 /*
	  * Rethrows the given throwable as a HomeDeviceException, unwrapping the 
	  * target of an InvocationTargetException and wrapping other throwables as 
	  * nested exceptions.
	  */
	 private static void throwHomeDeviceException(Throwable t) 
	 		throws HomeDeviceException {
		 if (t instanceof InvocationTargetException) {
			 // Reflective invocation wraps the device's own exception, so it is unwrapped first to
			 // keep a HomeDeviceException thrown by the device unchanged.
			 t = ((InvocationTargetException) t).getTargetException();
		 }
		 if (t instanceof HomeDeviceException) {
			 throw (HomeDeviceException) t;
		 } else {
			 // Any other throwable is wrapped with error code 2 and kept as the cause.
			 throw new HomeDeviceException(t.getMessage(), 2, t);
		 }
	 }
}
