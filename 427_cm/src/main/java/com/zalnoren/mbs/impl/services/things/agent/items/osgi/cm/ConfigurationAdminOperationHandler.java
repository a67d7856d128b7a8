/*
 * Runs Configuration Admin calls through the two doPriviledged overloads. When no security manager
 * is installed they call the lambda directly. Otherwise they run it inside
 * AccessController.doPrivileged and unwrap PrivilegedActionException back into the checked
 * exception the lambda declared. The nested functional interfaces supply the lambda types for
 * one-argument and two-argument calls.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.cm;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.osgi.framework.InvalidSyntaxException;

/**
 * The util class for handling privileged calls and checked exceptions
 * when working with {@link org.osgi.service.cm.ConfigurationAdmin}.
 */
public final class ConfigurationAdminOperationHandler {

  /**
   * One-argument form, used for listConfigurations with a filter string; the lambda may throw
   * IOException or InvalidSyntaxException.
   */
  static <T, R> R doPriviledged(CheckedFunction<T,R> function, T argument) throws IOException, InvalidSyntaxException {
    if (System.getSecurityManager() != null) {
      try {
        return AccessController.doPrivileged(
                (PrivilegedExceptionAction<R>) () -> function.apply(argument));
      } catch (PrivilegedActionException e) {
        if (e.getException() instanceof IOException) {
          throw (IOException) e.getException();
        } else {
          throw (InvalidSyntaxException) e.getException();
        }
      }
    } else {
      return function.apply(argument);
    }
  }

  /**
   * Two-argument form, used for createFactoryConfiguration and getConfiguration with a location;
   * only IOException is declared.
   */
  static <S, T, R> R doPriviledged(CheckedBiFunction<S,T,R> function, S first, T second) throws IOException {
    if (System.getSecurityManager() == null) {
      return function.apply(first, second);
    }

    try {
      return AccessController.doPrivileged(
              (PrivilegedExceptionAction<R>) () -> function.apply(first, second));
    } catch (PrivilegedActionException e) {
        throw (IOException) e.getException();
    }
  }


  @FunctionalInterface
  interface CheckedBiFunction<S,T,R> {

    R apply(S arg1, T arg2) throws IOException;
  }

  @FunctionalInterface
  interface CheckedFunction<T,R> {

    R apply(T arg) throws IOException, InvalidSyntaxException;
  }
}
