/*
 * Holds the Jetty remote endpoint shared by the blocking and asynchronous wrappers, and maps the
 * javax batching, flush, ping and pong calls onto it.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.websocket.RemoteEndpoint;

import org.eclipse.jetty.websocket.api.BatchMode;

public class RemoteEndpointBaseWrapper
  implements RemoteEndpoint
{
  /**
   * Subclasses send their messages through this reference directly.
   */
  protected final org.eclipse.jetty.websocket.api.RemoteEndpoint remoteEndpoint;

  public RemoteEndpointBaseWrapper(org.eclipse.jetty.websocket.api.RemoteEndpoint remoteEndpoint)
  {
    this.remoteEndpoint = remoteEndpoint;
  }

  public void setBatchingAllowed(boolean allowed) throws IOException {
    // true selects AUTO and false selects OFF.
    remoteEndpoint.setBatchMode(allowed ? BatchMode.AUTO : BatchMode.OFF);
  }

  public boolean getBatchingAllowed() {
    BatchMode mode = remoteEndpoint.getBatchMode();
    // Any Jetty mode other than OFF, such as AUTO or ON, counts as batching allowed.
    return mode != BatchMode.OFF;
  }

  public void flushBatch() throws IOException {
    remoteEndpoint.flush();
  }

  public void sendPing(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
    remoteEndpoint.sendPing(applicationData);
  }

  public void sendPong(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
    remoteEndpoint.sendPong(applicationData);
  }
}
