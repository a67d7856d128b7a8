/*
 * Checked exception for device group failures, built from a message or wrapping another exception.
 */
package com.welvera.knxng.device.group.exception;

public class DeviceGroupException extends Exception {

   private static final long serialVersionUID = 7615096965189040205L;

   public DeviceGroupException(String message) {
      super(message);
   }

   public DeviceGroupException(Exception e) {
      super(e);
   }
   

}
