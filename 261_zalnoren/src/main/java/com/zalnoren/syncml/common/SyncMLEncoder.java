package com.zalnoren.syncml.common;

import com.zalnoren.syncml.common.elements.SyncML;

import java.io.OutputStream;

/**
 * A SyncML encoder is responsible for registering
 * encoding capabilities, serializing SyncML messages to an output stream,
 * estimating the size (in bytes) of a serialized SyncML message.
 * <p>
 * To programatically register the encoding capabilities the
 * following service property must be set:
 * <ul>
 *    <li><b>mime.type</b> - the mime type that the encoder can encode.</ul>
 * 
 *
 */
public interface SyncMLEncoder {

  /**
   * The mime type.
   * 
   * @return the mime type.
   */
  public String getType();

  /**
   * Returns the size (in bytes) of the
   * serialized SynML message.
   * 
   * @param m the SyncML message.
   * @return the size of the serialized message.
   * @exception SyncMLException failed to get the size.
   */
  public int getSize(SyncML m) throws SyncMLException;

  /**
   * Encodes a SyncML message.
   * 
   * @param m the SyncML message.
   * @param out the output stream.
   * @exception SyncMLException if the message is invalid or is failed to encode.
   */
  public void encode(SyncML m,OutputStream out) throws SyncMLException;

}
