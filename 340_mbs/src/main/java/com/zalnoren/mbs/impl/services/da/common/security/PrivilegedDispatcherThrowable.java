package com.zalnoren.mbs.impl.services.da.common.security;

/**
 * Implemented by services, which need to execute some of its methods in privileged mode.
 * <p>
 * The dispatch method is declared to throw any <code>Throwable</code>.
 * 
 */
public interface PrivilegedDispatcherThrowable {

  /**
   * Entry point for calling this service in privileged mode. Executes any privileged operation,
   * given by the <code>methodId</code> and with the provided <code>actionArgs</code>.
   * 
   * @param methodId the id of the method to call. Arguments are passed in
   *        <code>actionArgs</code> parameter.
   * @param actionArgs the data to be used in calling the method
   * @return result of the call
   * @throws Throwable in case of error
   */
  public Object dispatchPrivilegedThrowable(int methodId, PrivilegedActionArguments actionArgs)
      throws Throwable;

}
