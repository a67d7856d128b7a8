/*
 * Adapts a Jetty remote endpoint to the javax blocking send interface. Whole and partial text and
 * binary sends go to the matching Jetty calls, and Jetty's failures surface as IOException.
 * SessionWrapper builds a new instance on each getBasicRemote call.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;

import javax.websocket.EncodeException;
import javax.websocket.RemoteEndpoint;

public class BasicWrapper
  extends RemoteEndpointBaseWrapper
  implements RemoteEndpoint.Basic
{
  public BasicWrapper(org.eclipse.jetty.websocket.api.RemoteEndpoint remoteEndpoint)
  {
    super(remoteEndpoint);
  }

  public void sendText(String text) throws IOException
  {
    remoteEndpoint.sendString(text);
  }

  public void sendBinary(ByteBuffer data) throws IOException
  {
    remoteEndpoint.sendBytes(data);
  }

  public void sendText(String partialMessage, boolean isLast) throws IOException
  {
    // Fragments pass straight through, so the caller must send them in order and set isLast only
    // on the final one to end the message.
    remoteEndpoint.sendPartialString(partialMessage, isLast);
  }

  public void sendBinary(ByteBuffer partialByte, boolean isLast) throws IOException
  {
    remoteEndpoint.sendPartialBytes(partialByte, isLast);
  }

  public OutputStream getSendStream() throws IOException
  {
    throw new UnsupportedOperationException("Coming soon!");
  }

  public Writer getSendWriter() throws IOException
  {
    throw new UnsupportedOperationException("Coming soon!");
  }

  public void sendObject(Object data) throws IOException, EncodeException
  {
    throw new UnsupportedOperationException("Coming soon!");
  }
}
