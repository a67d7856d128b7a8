/*
 * Runs hook handler accept and reject calls through SecurityImpl's privileged dispatch, with the
 * type code choosing the action. The privileged methods pass this object and the pool manager
 * along with two or four arguments.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.hooks;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.add.HookHandlerImpl;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.services.hdm.HomeDevice;

public class HookSecurityImpl implements PrivilegedDispatcherThrowable {

	public static final int HD_ADD_HOOK_ACCEPT = 1;
	public static final int HD_ADD_HOOK_REJECT = 2;

	private CorePoolManager poolManager;
	
	public HookSecurityImpl(CorePoolManager poolManager) {
		this.poolManager = poolManager;
	}
	
	public Object privileged(int type, Object arg1, Object arg2) {
		return SecurityImpl.privileged(type, this, poolManager, arg1, arg2);
	}
	
	public Object privileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
		return SecurityImpl.privileged(type, this, poolManager, arg1, arg2, arg3, arg4);
	}

	public Object dispatchPrivilegedThrowable(int type, PrivilegedActionArguments args) throws Throwable {
		// Type 1 calls acceptSecure and returns null. Type 2 returns rejectSecure's result, with
		// argument 3 cast to Integer. Any other type returns the argument object unchanged.
		switch (type) {
		
			case HD_ADD_HOOK_ACCEPT: {
				((HookHandlerImpl) args.getArgument1()).acceptSecure((HomeDevice) args.getArgument2());
				return null;
			}
			
			case HD_ADD_HOOK_REJECT: {
				return ((HookHandlerImpl) args.getArgument1()).rejectSecure((HomeDevice)args.getArgument2(), (Integer) args.getArgument3());
			}
		}
		return args;
	}
	
}
