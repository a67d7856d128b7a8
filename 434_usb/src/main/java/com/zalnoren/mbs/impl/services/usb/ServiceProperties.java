/*
 * Holds the USB service's settings in a single instance made on first use. The constructor loads a
 * Properties object from MyUsbHostManager, and init reads each setting by its key. A key that is
 * absent, or whose value fails to parse, leaves the built-in default in place. Values are read
 * once, so later changes to the properties are not seen by getInstance callers.
 */
package com.zalnoren.mbs.impl.services.usb;

import java.util.Properties;

public class ServiceProperties {
  private Properties properties;
  private static ServiceProperties instance;
  /**
   * Monitor used only by the creation check in getInstance.
   */
  private static Object lock = new Object();

  /**
   * If loading throws, the error is logged and properties stays null; init still runs, each
   * containsKey then throws inside its own try, and every setting keeps its default.
   */
  private ServiceProperties() {
    try {
      properties = MyUsbHostManager.getProperties();
    } catch (Exception e) {
      Logger.error("Init error", e);
    }
    init();
  }

  /**
   * The second null check inside the lock stops a thread that waited on the lock from building a
   * second instance after the first thread has set it.
   */
  public static ServiceProperties getInstance() {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new ServiceProperties();
        }
      }
    }
    return instance;
  }

  /**
   * Each setting below comes as a default, a property key and the field that init fills in.
   */
  private static final int TOPOLOGY_POLLING_TIMEOUT_DEFAULT = 500;

  private static final String TOPOLOGY_POLLING_TIMEOUT_KEY = "mbs.services.usb.topologyPollingTimeout";

  private int topologyPollingTimeout;

  private static final int HANDLE_EVENTS_TIMEOUT_DEFAULT = 100;

  private static final String HANDLE_EVENTS_TIMEOUT_KEY = "mbs.services.usb.handleEventTimeout";

  private int handleEventsTimeout;

  private static final int NEW_DEVICE_DELAY_DEFAULT = 600;

  private static final String NEW_DEVICE_DELAY_KEY = "mbs.services.usb.newDeviceDelay";

  private int newDeviceDelay;

  private static final int CONTROL_TRANSFER_TIMEOUT_DEFAULT = 5000;

  private static final String CONTROL_TRANSFER_TIMEOUT_KEY = "mbs.services.usb.controlTimeout";

  private int controlTimeout;

  /**
   * PipeTransferQueue also uses this when waiting on a cancelled bulk transfer: 60000 divided by
   * its 1000 ms wait gives 60 rounds.
   */
  private static final int BULK_TRANSFER_TIMEOUT_DEFAULT = 60000;

  private static final String BULK_TRANSFER_TIMEOUT_KEY = "mbs.services.usb.bulkTimeout";

  private int bulkTimeout;

  /**
   * PipeTransferQueue uses this for interrupt transfers, and in its cancel wait for every non-bulk
   * pipe.
   */
  private static final int INTERRUPT_TRANSFER_TIMEOUT_DEFAULT = 60000;

  private static final String INTERRUPT_TRANSFER_TIMEOUT_KEY = "mbs.services.usb.interruptTimeout";

  private int interruptTimeout;

  /**
   * Read and kept, while PipeTransferQueue rejects isochronous requests before any timeout comes
   * into play.
   */
  private static final int ISOCHRONOUS_TRANSFER_TIMEOUT_DEFAULT = 60000;

  private static final String ISOCHRONOUS_TRANSFER_TIMEOUT_KEY = "mbs.services.usb.isochronousTimeout";

  private int isochronousTimeout;

  private static final boolean DRIVER_DETACH_DEFAULT = false;

  private static final String DRIVER_DETACH_KEY = "mbs.services.usb.driverDetach";

  private boolean driverDetach;

  private static final int JNI_LOG_LEVEL_DEFAULT = 0;

  private static final String JNI_LOG_LEVEL_KEY = "mbs.services.usb.jni.logLevel";

  private int jniLogLevel;

  private static final int LIBUSB_LOG_LEVEL_DEFAULT = 0;

  private static final String LIBUSB_LOG_LEVEL_KEY = "mbs.services.usb.libusb.logLevel";

  private int libusbLogLevel;

  private void init() {

    // Each field gets its default first and is overwritten only after a successful parse, so a
    // value such as "abc" makes Integer.decode throw and the default stays.
    topologyPollingTimeout = TOPOLOGY_POLLING_TIMEOUT_DEFAULT;
    try {
      if (properties.containsKey(TOPOLOGY_POLLING_TIMEOUT_KEY)) {
        // Integer.decode also accepts hex and octal forms: "0x1F4" and "500" both give 500, while
        // "0500" is octal and gives 320.
        topologyPollingTimeout = Integer.decode(properties
          .getProperty(TOPOLOGY_POLLING_TIMEOUT_KEY));
      }
    } catch (Exception e) {
    }

    handleEventsTimeout = HANDLE_EVENTS_TIMEOUT_DEFAULT;
    try {
      if (properties.containsKey(HANDLE_EVENTS_TIMEOUT_KEY)) {
        handleEventsTimeout = Integer.decode(properties.getProperty(HANDLE_EVENTS_TIMEOUT_KEY));
      }
    } catch (Exception e) {
    }

    newDeviceDelay = NEW_DEVICE_DELAY_DEFAULT;
    try {
      if (properties.containsKey(NEW_DEVICE_DELAY_KEY)) {
        newDeviceDelay = Integer.decode(properties.getProperty(NEW_DEVICE_DELAY_KEY));
      }
    } catch (Exception e) {
    }

    controlTimeout = CONTROL_TRANSFER_TIMEOUT_DEFAULT;
    try {
      if (properties.containsKey(CONTROL_TRANSFER_TIMEOUT_KEY)) {
        controlTimeout = Integer.decode(properties.getProperty(CONTROL_TRANSFER_TIMEOUT_KEY));
      }
    } catch (Exception e) {
    }

    bulkTimeout = BULK_TRANSFER_TIMEOUT_DEFAULT;
    try {
      if (properties.containsKey(BULK_TRANSFER_TIMEOUT_KEY)) {
        bulkTimeout = Integer.decode(properties.getProperty(BULK_TRANSFER_TIMEOUT_KEY));
      }
    } catch (Exception e) {
    }

    interruptTimeout = INTERRUPT_TRANSFER_TIMEOUT_DEFAULT;
    try {
      if (properties.containsKey(INTERRUPT_TRANSFER_TIMEOUT_KEY)) {
        interruptTimeout = Integer.decode(properties.getProperty(INTERRUPT_TRANSFER_TIMEOUT_KEY));
      }
    } catch (Exception e) {
    }

    isochronousTimeout = ISOCHRONOUS_TRANSFER_TIMEOUT_DEFAULT;
    try {
      if (properties.containsKey(ISOCHRONOUS_TRANSFER_TIMEOUT_KEY)) {
        isochronousTimeout = Integer.decode(properties.getProperty(ISOCHRONOUS_TRANSFER_TIMEOUT_KEY));
      }
    } catch (Exception e) {
    }

    driverDetach = DRIVER_DETACH_DEFAULT;
    try {
      if (properties.containsKey(DRIVER_DETACH_KEY)) {
        // Boolean.valueOf yields true only for "true" in any letter case, so values like "yes" or
        // "1" leave detach off.
        driverDetach = Boolean.valueOf(properties.getProperty(DRIVER_DETACH_KEY));
      }
    } catch (Exception e) {
    }

    jniLogLevel = JNI_LOG_LEVEL_DEFAULT;
    try {
      if (properties.containsKey(JNI_LOG_LEVEL_KEY)) {
        jniLogLevel = Integer.decode(properties.getProperty(JNI_LOG_LEVEL_KEY));
      }
    } catch (Exception e) {
    }

    libusbLogLevel = LIBUSB_LOG_LEVEL_DEFAULT;
    try {
      if (properties.containsKey(LIBUSB_LOG_LEVEL_KEY)) {
        libusbLogLevel = Integer.decode(properties.getProperty(LIBUSB_LOG_LEVEL_KEY));
      }
    } catch (Exception e) {
    }
  }

  public int getTopologyPollingTimeout() {
    return topologyPollingTimeout;
  }

  public int getHandleEventsTimeout() {
    return handleEventsTimeout;
  }

  public int getNewDeviceDelay() {
    return newDeviceDelay;
  }

  /**
   * PipeTransferQueue passes this to LibUsb.controlTransfer for each control request.
   */
  public int getControlTimeout() {
    return controlTimeout;
  }

  public int getBulkTimeout() {
    return bulkTimeout;
  }

  public int getInterruptTimeout() {
    return interruptTimeout;
  }

  public int getIsochronousTimeout() {
    return isochronousTimeout;
  }

  public boolean isDriverDetach() {
    return driverDetach;
  }

  public int getJniLogLevel() {
    return jniLogLevel;
  }

  public int getLibusbLogLevel() {
    return libusbLogLevel;
  }

}
