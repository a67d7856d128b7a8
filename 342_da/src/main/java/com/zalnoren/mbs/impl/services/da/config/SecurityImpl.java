/*
 * Hooks the configuration service into the shared security base: once the base has initialized, an
 * instance is installed as the implementation only when security is enabled.
 */
package com.zalnoren.mbs.impl.services.da.config;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;

public class SecurityImpl extends BaseSecurity
{
    public static void init()
    {
        BaseSecurity.init();
        if (hasSecurity) {
            impl = new SecurityImpl();
        }
    }

    protected Object dispatchPrivilegedThrowable(int type, Object arg1,
            Object arg2, Object arg3, Object arg4) throws Throwable
    {
        return null;
    }    
}
