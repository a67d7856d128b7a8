/*
 * Exposes a Jetty servlet upgrade response through the javax handshake response interface.
 * getHeaders returns whatever map the Jetty response provides, and the wrapper holds nothing but
 * that reference.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import java.util.List;
import java.util.Map;

import javax.websocket.HandshakeResponse;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;

/**
 * Wrapper of {@link ServletUpgradeResponse} as a {@link HandshakeResponse}.
 *
 */
public class HandshakeResponseWrapper
  implements HandshakeResponse
{
  private final ServletUpgradeResponse response;

  public HandshakeResponseWrapper(ServletUpgradeResponse response) {
    this.response = response;
  }

  public Map<String, List<String>> getHeaders()
  {
    return response.getHeaders();
  }
}
