package com.zalnoren.mbs.impl.services.da.xml.mapping.provider;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.common.security.pool.PrivilegedActionArgumentsPool;
import com.zalnoren.mbs.impl.services.da.xml.mapping.provider.scripting.ScriptEngineHandler;

import org.osgi.service.event.Event;

/**
 * Security implementation of the MappingProvider service. Grants the necessary
 * rights. Security is implement by creating a safe environment for the service,
 * with the service privileges.
 * 
 * 
 *
 */
public class SecurityImpl implements PrivilegedDispatcherThrowable
{
    /**
     * Handle script events
     */
    public static final int EVENT_HANDLER = 1;
    
    private PrivilegedActionArgumentsPool privilegedActionArgsPool = new PrivilegedActionArgumentsPool();
    
    /**
     *  Performs the privileged action.
     */
    public Object privileged(final int type, final Object arg1, final Object arg2)
    {
        // Every call takes an argument holder from the pool; the overload below always hands it
        // back.
        return privileged(type, this, this.privilegedActionArgsPool, arg1, arg2);
    }
    
    private static Object privileged(final int type, PrivilegedDispatcherThrowable dispatcher, PrivilegedActionArgumentsPool privilegedActionArgsPool, Object arg1, Object arg2)
    {
        PrivilegedActionArguments args = privilegedActionArgsPool.get(arg1, arg2, null, null, null);
        return privileged(type, dispatcher, args, privilegedActionArgsPool);
    }
    
    private static Object privileged(final int type, PrivilegedDispatcherThrowable dispatcher, PrivilegedActionArguments args, PrivilegedActionArgumentsPool privilegedActionArgsPool)
    {
        Object methodResult;
        try
        {
            methodResult = BaseSecurity.privileged(type, dispatcher, args);
        }
        finally
        {
            // Released in finally so the holder returns to the pool even when the privileged call
            // throws.
            privilegedActionArgsPool.release(args);            
        }
        return methodResult;
    }
    
    /* Method of PrivilegedDispatcherThrowable */
    
    /**
     * Returns Object
     *
     * Calls the corresponding privileged operation
     *
     * @param type the type of the operation
     * @param args the args for the privileged action
     *
     * @return the result Object from the operation
     */
    public Object dispatchPrivilegedThrowable(int type, PrivilegedActionArguments args) throws Throwable
    {
        // Only EVENT_HANDLER does any work; argument 1 must be a ScriptEngineHandler and argument
        // 2 an Event. Any other type returns null.
        switch (type)
        {
            case EVENT_HANDLER:
                ((ScriptEngineHandler)args.getArgument1()).handleEventSecure((Event)args.getArgument2());
                return null;
        }
        return null;
    }
}
