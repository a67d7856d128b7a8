package com.zalnoren.mbs.services.zwave;

import java.io.IOException;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * The listener which should be provided with the post request of ZWaveController.
 * All method are called from the SM panel SerialReader-0 service thread.
 */
@ConsumerType
public interface ResponseToFollowListener {
  
  /**
   * Provides additional messages that should are needen to be send
   * to the application based on the information send by the node
   * @param response the last response received from the node
   * @return true if there is more information to send to the node
   * @throws IOException thrown is additional information cannot be 
   * encoded
   * 
   */
  public boolean responseToFollow(ZWaveMessage response) throws IOException;

}
