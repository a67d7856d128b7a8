/*
 * Routes DA core operations through `BaseSecurity`'s privileged execution using pooled argument
 * holders. Each public overload borrows a `PrivilegedActionArguments` from the pool manager's
 * pool, filling unused slots with null. It then hands off to a private helper that calls the
 * matching `BaseSecurity` method and returns the holder to the pool in a finally block. The
 * `privileged`, `privilegedSyntax`, `privilegedException` and `privilegedThrowable` families
 * differ only in which `BaseSecurity` method they use and which checked exceptions they declare.
 * The two protected dispatch methods are callbacks that cast the generic arguments back to their
 * concrete types before delegating.
 */
package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.impl.services.da.common.loader.BundleDeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;

import org.osgi.framework.InvalidSyntaxException;

public class SecurityImpl extends BaseSecurity
{
    /**
     * `BaseSecurity.init` runs first because it determines `hasSecurity`. A `SecurityImpl` is
     * installed as `BaseSecurity.impl` only when that flag is set. Otherwise `impl` is left as it
     * was.
     */
    public static void init()
    {
        BaseSecurity.init();
        if (hasSecurity)
        {
            SecurityImpl impl = new SecurityImpl();
            BaseSecurity.impl = impl;
        }
    }
    
    public static SecurityImpl getSecurityImpl()
    {
        // Casts whatever is stored in `BaseSecurity.impl`. That is a `SecurityImpl` only after
        // `init` has installed one.
        return (SecurityImpl) BaseSecurity.impl;
    }
    
    public static SecurityManager getSecurityManager()
    {
        return BaseSecurity.sm;
    }
    
    /**
     * The loader passed in must be a `BundleDeviceClassLoader`. Any other type causes a
     * `ClassCastException` here.
     */
    protected Class dispatchLoadClass(Object loader, String name, boolean resolve)
        throws ClassNotFoundException
    {
        return ((BundleDeviceClassLoader) loader).loadClassSecure(name, resolve);
    }
    
    /**
     * Only `arg0` is used, and it must be the pooled `PrivilegedActionArguments`. `arg1` and
     * `arg2` are ignored.
     */
    protected Object dispatchPrivilegedThrowable(int type, Object fdisp, Object arg0, Object arg1, Object arg2)
        throws Throwable
    {
        PrivilegedDispatcherThrowable dispatcher = (PrivilegedDispatcherThrowable) fdisp;
        return dispatcher.dispatchPrivilegedThrowable(type, (PrivilegedActionArguments) arg0);
    }
    
    public static Object privileged(int type, PrivilegedDispatcherThrowable dispatcher, CorePoolManager poolManager,
                                    Object arg0)
    {
        // Single-argument form. The holder is filled as (arg0, null, null, null, null), so the
        // dispatcher sees nulls in the unused slots.
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, null, null, null, null);
        return privileged(type, dispatcher, args, poolManager);
    }
    
    public static Object privileged(int type, PrivilegedDispatcherThrowable dispatcher, CorePoolManager poolManager,
                                    Object arg0, Object arg1)
    {
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, null, null, null);
        return privileged(type, dispatcher, args, poolManager);
    }
    
    public static Object privileged(int type, PrivilegedDispatcherThrowable dispatcher, CorePoolManager poolManager,
                                    Object arg0, Object arg1, Object arg2)
    {
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, arg2, null, null);
        return privileged(type, dispatcher, args, poolManager);
    }
    
    public static Object privileged(int type, PrivilegedDispatcherThrowable dispatcher, CorePoolManager poolManager,
                                    Object arg0, Object arg1, Object arg2, Object arg3)
    {
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, arg2, arg3, null);
        return privileged(type, dispatcher, args, poolManager);
    }
    
    public static Object privileged(int type, PrivilegedDispatcherThrowable dispatcher, CorePoolManager poolManager,
                                    Object arg0, Object arg1, Object arg2, Object arg3, Object arg4)
    {
        // Five-argument form fills every object slot of the holder.
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, arg2, arg3, arg4);
        return privileged(type, dispatcher, args, poolManager);
    }
    
    public static Object privileged(int type, PrivilegedDispatcherThrowable dispatcher, CorePoolManager poolManager,
                                    Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, boolean arg5,
                                    boolean arg6, int arg7)
    {
        // Uses the pool's wider `get` overload so the two flags and the int travel with the five
        // objects in one holder.
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        return privileged(type, dispatcher, args, poolManager);
    }
    
    public static Object privilegedSyntax(int type, PrivilegedDispatcherThrowable dispatcher,
                                          CorePoolManager poolManager, Object arg0, Object arg1)
        throws InvalidSyntaxException
    {
        // Only `InvalidSyntaxException` propagates from this family.
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, null, null, null);
        return privilegedSyntax(type, dispatcher, args, poolManager);
    }
    
    public static Object privilegedSyntax(int type, PrivilegedDispatcherThrowable dispatcher,
                                          CorePoolManager poolManager, Object arg0, Object arg1, Object arg2)
        throws InvalidSyntaxException
    {
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, arg2, null, null);
        return privilegedSyntax(type, dispatcher, args, poolManager);
    }
    
    public static Object privilegedException(int type, PrivilegedDispatcherThrowable dispatcher,
                                             CorePoolManager poolManager, Object arg0, Object arg1)
        throws Exception
    {
        // Declares `Exception`, so any checked exception raised by the dispatcher can reach the
        // caller.
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, null, null, null);
        return privilegedException(type, dispatcher, args, poolManager);
    }
    
    public static Object privilegedThrowable(int type, PrivilegedDispatcherThrowable dispatcher,
                                             CorePoolManager poolManager, Object arg0, Object arg1)
        throws Throwable
    {
        // Declares `Throwable`, letting the dispatcher's own throwables pass through unchanged.
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, null, null, null);
        return privilegedThrowable(type, dispatcher, args, poolManager);
    }
    
    public static Object privilegedThrowable(int type, PrivilegedDispatcherThrowable dispatcher,
                                             CorePoolManager poolManager, Object arg0, Object arg1, Object arg2,
                                             Object arg3)
        throws Throwable
    {
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, arg2, arg3, null);
        return privilegedThrowable(type, dispatcher, args, poolManager);
    }
    
    public static Object privilegedThrowable(int type, PrivilegedDispatcherThrowable dispatcher,
                                             CorePoolManager poolManager, Object arg0, Object arg1, Object arg2,
                                             Object arg3, boolean arg4, int arg5)
        throws Throwable
    {
        // Six-value form that carries one flag and one int alongside four objects.
        PrivilegedActionArguments args = poolManager.getPrivilegedActionArgumentsPool()
                .get(arg0, arg1, arg2, arg3, arg4, arg5);
        return privilegedThrowable(type, dispatcher, args, poolManager);
    }
    
    // helper methods
    
    private static Object privileged(int type, PrivilegedDispatcherThrowable dispatcher,
                                     PrivilegedActionArguments args, CorePoolManager poolManager)
    {
        // Shared tail for the `privileged` overloads. The finally block returns the holder to the
        // pool whether the call succeeds or throws, so callers must not keep a reference to `args`
        // after this returns.
        Object methodResult;
        try
        {
            methodResult = BaseSecurity.privileged(type, dispatcher, args);
        }
        finally
        {
            poolManager.getPrivilegedActionArgumentsPool().release(args);
        }
        return methodResult;
    }
    
    private static Object privilegedThrowable(int type, PrivilegedDispatcherThrowable dispatcher,
                                              PrivilegedActionArguments args, CorePoolManager poolManager)
        throws Throwable
    {
        Object methodResult;
        try
        {
            methodResult = BaseSecurity.privilegedThrowable(type, dispatcher, args);
        }
        finally
        {
            // Releasing in finally keeps the pool balanced even when the dispatched action throws.
            poolManager.getPrivilegedActionArgumentsPool().release(args);
        }
        return methodResult;
    }
    
    private static Object privilegedSyntax(int type, PrivilegedDispatcherThrowable dispatcher,
                                           PrivilegedActionArguments args, CorePoolManager poolManager)
        throws InvalidSyntaxException
    {
        Object methodResult;
        try
        {
            methodResult = BaseSecurity.privilegedSyntax(type, dispatcher, args);
        }
        finally
        {
            // Same release-on-every-exit rule as the other helpers, here with only
            // `InvalidSyntaxException` declared.
            poolManager.getPrivilegedActionArgumentsPool().release(args);
        }
        return methodResult;
    }
    
    private static Object privilegedException(int type, PrivilegedDispatcherThrowable dispatcher,
                                              PrivilegedActionArguments args, CorePoolManager poolManager)
        throws Exception
    {
        Object methodResult;
        try
        {
            methodResult = BaseSecurity.privilegedException(type, dispatcher, args);
        }
        finally
        {
            // The holder is returned before any exception propagates, so a failing action still
            // frees its pooled arguments.
            poolManager.getPrivilegedActionArgumentsPool().release(args);
        }
        return methodResult;
    }
    
}
