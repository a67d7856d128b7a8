/*
 * Adapts a Jetty remote endpoint to the javax asynchronous send interface. Sends that take a
 * handler pass a SendHandlerWrapper as Jetty's write callback, so completion reaches the javax
 * handler. Sends without a handler return Jetty's futures directly.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import java.nio.ByteBuffer;
import java.util.concurrent.Future;

import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;

import org.eclipse.jetty.websocket.api.WebSocketPolicy;

public class AsyncWrapper
  extends RemoteEndpointBaseWrapper
  implements RemoteEndpoint.Async
{
  private final WebSocketPolicy policy;

  public AsyncWrapper(org.eclipse.jetty.websocket.api.RemoteEndpoint remoteEndpoint, WebSocketPolicy policy)
  {
    super(remoteEndpoint);
    this.policy = policy;
  }

  public long getSendTimeout()
  {
    // The value comes from the Jetty policy given at construction, so it reflects that policy's
    // async write setting.
    return policy.getAsyncWriteTimeout();
  }

  public void setSendTimeout(long timeoutmillis)
  {
    throw new UnsupportedOperationException();
  }

  public void sendText(String text, SendHandler handler)
  {
    // Returns at once; the handler is called later, through writeSuccess or writeFailed on the
    // wrapper.
    remoteEndpoint.sendString(text, new SendHandlerWrapper(handler));
  }

  public Future<Void> sendText(String text)
  {
    return remoteEndpoint.sendStringByFuture(text);
  }

  public Future<Void> sendBinary(ByteBuffer data)
  {
    return remoteEndpoint.sendBytesByFuture(data);
  }

  @Override
  public void sendBinary(ByteBuffer data, SendHandler handler)
  {
    remoteEndpoint.sendBytes(data, new SendHandlerWrapper(handler));
  }

  public Future<Void> sendObject(Object data)
  {
    throw new UnsupportedOperationException("Coming soon!");
  }

  public void sendObject(Object data, SendHandler handler)
  {
    throw new UnsupportedOperationException("Coming soon!");
  }
}
