/*
 * Deprecated contract for calling a reflected method on a service object alongside the current
 * HTTP request.
 */
package com.zalnoren.mbs.services.rest.security;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

@Deprecated
public interface RemoteServiceInvoker {
  /**
   * Checked failures surface only as InvocationTargetException, the reflection wrapper for
   * exceptions thrown by the invoked method.
   */
  Object invoke(Object service, Method method, Object[] args, HttpServletRequest request) throws InvocationTargetException;
}
