/*
 * Checked exception declared by both PowerHandler callbacks; its three constructors pass a
 * message, a cause, or both to Exception.
 */
package com.hg.osgi.fwk.services.power.exception;

public class PowerHandlerException extends Exception
{
  public PowerHandlerException(String message)
  {
    super(message);
  }

  public PowerHandlerException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public PowerHandlerException(Throwable cause)
  {
    super(cause);
  }
}
