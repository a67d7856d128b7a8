/*
 * Runs the callback's configuration updates as privileged actions. privileged hands the type code,
 * this dispatcher, the DA's pool manager and both arguments to SecurityImpl.privileged, and
 * dispatchPrivilegedThrowable maps the code back to a call. Argument 1 must be the
 * DeviceConfigAdminCallbackImpl and argument 2 the set of ConfigurationInfo.
 */
package com.zalnoren.mbs.impl.services.da.daspi.config;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;

import java.util.Set;

public class DASpiConfigurationSecurityImpl implements PrivilegedDispatcherThrowable {
    
    /**
     * Code 1 selects the update path and code 2 the add path.
     */
    public static final int DCAC_UPDATE_CONFIGS = 1;
    public static final int DCAC_ADD_CONFIGS = 2;
    
    private CorePoolManager poolManager;
    
    public DASpiConfigurationSecurityImpl(DACore da) {
        this.poolManager = da.getPoolManager();
    }
    
    public Object privileged(int type, Object arg1, Object arg2) {
        return SecurityImpl.privileged(type, this, this.poolManager, arg1, arg2);
    }
    
    public Object dispatchPrivilegedThrowable(int type, PrivilegedActionArguments args) throws Throwable {
        switch (type) {
            case DCAC_UPDATE_CONFIGS: {
                ((DeviceConfigAdminCallbackImpl)args.getArgument1()).
                        updateConfigurationsSecure((Set)args.getArgument2());
                return null;
            }
            case DCAC_ADD_CONFIGS: {
                ((DeviceConfigAdminCallbackImpl)args.getArgument1()).
                        addConfigurationsSecure((Set)args.getArgument2());
                return null;
            }
            // Unknown type codes do nothing and return null; both known actions also return null.
            default:
                return null;
        }
    }
}
