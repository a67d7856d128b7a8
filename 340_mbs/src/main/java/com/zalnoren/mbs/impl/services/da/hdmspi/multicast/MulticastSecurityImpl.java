package com.zalnoren.mbs.impl.services.da.hdmspi.multicast;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;

import java.util.ArrayList;

/*
 * MulticastSecurityImpl manages privileged actions for methods defined by groupcast and multicast
 * APIs.
 */
public class MulticastSecurityImpl implements PrivilegedDispatcherThrowable {
  
  public static final int MULTICAST_DCO_OPERATION = 1;
  
  public static final int MULTICAST_WAIT_DCO_OPERATIONS = 2;
  
  private CorePoolManager poolManager;

  /**
   * Create MulticastSecurityImpl instance for the given CorePoolManager instance.
   * 
   * @param poolManager CorePoolManager instance to be used for the privileged actions
   */
  public MulticastSecurityImpl(CorePoolManager poolManager) {
    this.poolManager = poolManager;
  }

  /**
   * Execute privileged action that is defined by this MulticastSecurityImpl instances and its fields with
   * the arguments.
   *
   * @param actionName action identifier
   * @param arg1 argument
   * @param arg2 argument
   *
   * @return result action arguments
   */
  public Object privileged(int actionName, Object arg1, Object arg2) {
    // The action code must be one of the constants above, or dispatch returns null without doing
    // anything.
    return SecurityImpl.privileged(actionName, this, poolManager, arg1, arg2);
  }

  /**
   * Dispatch privileged operations that are defined by this MulticastSecurityImpl instances and its fields with
   * the arguments.
   *
   * @param actionName action identifier
   * @param argsHolder action arguments
   *
   * @return result
   * @throws Throwable throwable thrown by the dispatched operation
   */
  public Object dispatchPrivilegedThrowable(int actionName, PrivilegedActionArguments argsHolder) throws Throwable {
    // Runs inside SecurityImpl.privileged, so the manager calls below execute with this bundle's
    // privileges and not the caller's.
    switch (actionName) {
      case MULTICAST_DCO_OPERATION: {
        // Argument 1 must be the HDMSpiMulticastManager and argument 2 the Object[] of operation
        // parameters.
        return ((HDMSpiMulticastManager) argsHolder.getArgument1()).invokeGroupOperationSecure((Object[]) argsHolder
            .getArgument2());
      }
      // Falls through to return null, since waiting yields no result; argument 2 must be an
      // ArrayList or the cast throws.
      case MULTICAST_WAIT_DCO_OPERATIONS: {
        ((HDMSpiMulticastManager) argsHolder.getArgument1()).waitGroupOperationsSecure((ArrayList) argsHolder
            .getArgument2());
      }
    }
    return null;
  }

}
