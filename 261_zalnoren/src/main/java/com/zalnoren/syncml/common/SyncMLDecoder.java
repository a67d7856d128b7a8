package com.zalnoren.syncml.common;

import com.zalnoren.syncml.common.elements.SyncML;

import java.io.InputStream;

/**
 * A SyncML decoder is responsible for registering
 * decoding capabilities, deserializing events from an input stream 
 * and returning SyncML message instances.
 * <p>
 * To programatically register the decoding capabilities the
 * following service property must be set:
 * <ul>
 *    <li><b>mime.type</b> - the mime type that the decoder can decode.</ul>
 *
 */
public interface SyncMLDecoder {

  /**
   * The mime type.
   * 
   * @return the mime type.
   */
  public String getType();

  /**
   * Decodes a SyncML message.
   * 
   * @param in the input stream.
   * @return a SyncML message instance.
   * @exception SyncMLException if the message is invalid or failed to decode.
   */ 
  public SyncML decode(InputStream in) throws SyncMLException;
}
