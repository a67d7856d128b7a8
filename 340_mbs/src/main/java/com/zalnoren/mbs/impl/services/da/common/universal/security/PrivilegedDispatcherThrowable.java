package com.zalnoren.mbs.impl.services.da.common.universal.security;

/**
 * Interface to be implemented to dispatch calls from DAActions
 */
public interface PrivilegedDispatcherThrowable {
    /**
     * Dispatches the privileged action call.
     *
     * @param functionCode the function code of the action
     * @param actionArgs   the data needed to dispatch the action call
     * @return the result of the dispatched call
     * @throws Throwable any exception thrown while dispatching the call
     */
    Object dispatchPrivilegedThrowable(int functionCode, PrivilegedActionArguments actionArgs) throws Throwable;
}
