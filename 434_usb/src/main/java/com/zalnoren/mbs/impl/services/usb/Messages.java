package com.zalnoren.mbs.impl.services.usb;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Class that holds the bundle messages.
 */
public final class Messages
  extends NLS
{
  /**
   * Base name of the message resource bundle.
   */
  public static final String BUNDLE_NAME
    = "com.zalnoren.mbs.impl.services.usb.messages";
 
  /**
   * Empty locale string.
   */
  public static final String LOCALE = "";
  /** 
   * Displays an error message for an IllegalAccessException 
   *  occurred while creating the UsbServices implementation {0} : {1}
   */
  public static final String USBHOSTMANAGER_IACCESSE = 
    "An IllegalAccessException occurred while creating the UsbServices implementation {0} : {1}";
  /** 
   * Displays an error message for a properties file not found
   *  Properties file {0} not found.
   */
  public static final String USBHOSTMANAGER_PROPERTIES_FILE_NOT_FOUND = 
    "Properties file {0} not found.";
  /** 
   * Displays an error message for a ClassNotFoundException occurred loading 
   *  The UsbServices implementation class {0} was not found : {1}
   */
  public static final String USBHOSTMANAGER_CNF = 
    "The UsbServices implementation class {0} was not found : {1}";
  /** 
   * Displays an error message for an exception occurred loading UsbServices implementation
   *  An Exception occurred during loading of the UsbServices class {0} : {1}
   */
  public static final String USBHOSTMANAGER_EININITIALIZER = 
    "An Exception occurred during loading of the UsbServices class {0} : {1}";
  /** 
   * Displays an error message for an IOException while reading properties
   *  IOException while reading properties file {0} : {1}
   */
  public static final String USBHOSTMANAGER_PROPERTIES_FILE_IOE_READING = 
    "IOException while reading properties file {0} : {1}";
  /** 
   * Displays an error message for a missing implementation class property
   *  The property {0} is not defined as the implementation class of UsbServices
   */
  public static final String USBHOSTMANAGER_PROPERTY_NOT_DEFINED = 
    "The property {0} is not defined as the implementation class of UsbServices";
  /** 
   * Displays an error message for an exception while instantiating
   *  An Exception occurred during instantiation of the UsbServices implementation {0} : {1}
   */
  public static final String USBHOSTMANAGER_INSTANTIATIONE = 
    "An Exception occurred during instantiation of the UsbServices implementation {0} : {1}";
  /** 
   * Displays an error message for an IOException while closing properties file
   *  IOException while closing properties file {0} : {1}
   */
  public static final String USBHOSTMANAGER_PROPERTIES_FILE_IOE_CLOSING = 
    "IOException while closing properties file {0} : {1}";
  /** 
   * Displays an error message for exception during loading UsbServices implementation class
   *  The class {0} does not implement UsbServices : {1}
   */
  public static final String USBHOSTMANAGER_CCE = 
    "The class {0} does not implement UsbServices : {1}";
  
  /**
   * Only static constants; not instantiable.
   */
  private Messages(){}
}
