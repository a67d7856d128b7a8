package com.zalnoren.mbs.services.zigbee.telegesis;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/** This interface defines the structure of the
 * methods needed to handle the gateway. Any
 * entity that implements this can be used
 * to handle the gateway at low level and
 * read/write endpoint registers.
 *
 */
@ProviderType
public interface TelegesisNativeInterface
{
  // sets the values of a specific S-Register
  public void setRegister(int endpoint, int registerNo, String value, boolean confirm) throws IOException;

  // sets the values of a specific S-Register
  public void setRegister(int registerNo, String value, boolean confirm) throws IOException;

  /** Turn on gateway LED light. */
  public void turnOnLED() throws IOException;

  /** Turn off gateway LED light. */
  public void turnOffLED() throws IOException;

  // switches the module to the desired channel
  public void switchChannel(int channel) throws IOException;

  /**
   * Returns the current active channel.
   * @return the current channel
   */
  public int getCurrentChannel();

}
