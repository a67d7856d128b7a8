/*
 * Feeds the outcome of a Jetty write into a javax SendHandler. Success yields an OK SendResult,
 * and failure yields one that carries the exception.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import javax.websocket.SendHandler;
import javax.websocket.SendResult;

import org.eclipse.jetty.websocket.api.WriteCallback;

/**
 * Wrapper of {@link SendHandler} as a {@link WriteCallback}.
 *
 */
public class SendHandlerWrapper
  implements WriteCallback
{
  private SendHandler handler;

  public SendHandlerWrapper(SendHandler handler)
  {
    this.handler = handler;
  }

  public void writeSuccess()
  {
    handler.onResult(new SendResult());
  }

  public void writeFailed(Throwable x)
  {
    handler.onResult(new SendResult(x));
  }
}
