package com.zalnoren.mbs.services.remote.json;

/**
 * The error of a JSON-RPC remote service call: a message and a JSON-RPC error code (e.g. -32602
 * invalid params, -32603 internal error). The same exception as
 * {@link com.zalnoren.mbs.services.remote.RemoteServiceException}, under the JSON-RPC API package.
 */
public class RemoteServiceException extends com.zalnoren.mbs.services.remote.RemoteServiceException {

  private static final long serialVersionUID = 1L;

  public RemoteServiceException(String message, int errorCode, Throwable cause) {
    super(message, errorCode, cause);
  }

  /**
   * Code that catches com.zalnoren.mbs.services.remote.RemoteServiceException also catches this
   * subclass.
   */
  public RemoteServiceException(String message, int errorCode) {
    super(message, errorCode);
  }
}
