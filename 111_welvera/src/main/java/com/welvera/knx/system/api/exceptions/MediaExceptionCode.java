package com.welvera.knx.system.api.exceptions;

/**
 * Error codes for KNX media exceptions.
 */
public enum MediaExceptionCode {

  /**
   * The media can't be found.
   */
  MEDIA_NOT_FOUND,

  /**
   * The media is not connected.
   */
  MEDIA_NOT_CONNECTED,

  /**
   * The media is not disconnected.
   */
  MEDIA_NOT_DISCONNECTED;

}
