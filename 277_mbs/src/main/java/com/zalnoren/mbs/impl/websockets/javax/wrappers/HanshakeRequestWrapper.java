/*
 * Presents a Jetty servlet upgrade request as a javax handshake request. Every accessor delegates
 * straight to the wrapped request and caches nothing.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers;

import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.websocket.server.HandshakeRequest;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;

/**
 * Wrapper of ServletUpgradeRequest as a HandshakeRequest.
 *
 */
public class HanshakeRequestWrapper
  implements HandshakeRequest
{
  private ServletUpgradeRequest request;

  public HanshakeRequestWrapper(ServletUpgradeRequest request) {
    this.request = request;
  }

  public Map<String,List<String>> getHeaders() {
    return request.getHeaders();
  }

  public Principal getUserPrincipal() {
    // The javax user principal maps to Jetty's getPrincipal.
    return request.getPrincipal();
  }

  public URI getRequestURI() {
    return request.getRequestURI();
  }

  public boolean isUserInRole(String role) {
    return request.isUserInRole(role);
  }

  public Object getHttpSession() {
    // Typed as Object because the javax interface declares it so; whatever the Jetty request
    // returns passes through unchanged.
    return request.getSession();
  }

  public Map<String,List<String>> getParameterMap() {
    return request.getParameterMap();
  }

  public String getQueryString() {
     return request.getQueryString();
  }
}
