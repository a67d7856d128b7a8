/*
 * Callback that parses one received multicast message's text, given the receiving interface and
 * the sender's address and port.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import java.net.InetAddress;

public interface MulticastRequestProcessor {

  public void parse(String requestData, InetAddress localInterface,
      InetAddress remoteAddress, int remotePort);
}
