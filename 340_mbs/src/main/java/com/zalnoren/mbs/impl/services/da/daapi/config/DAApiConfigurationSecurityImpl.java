/*
 * Routes the three DeviceConfigAdmin read operations through the core's privileged-action
 * mechanism. The privileged methods pass this object, the core's pool manager and the arguments to
 * SecurityImpl.privileged; the type code then selects, in dispatchPrivilegedThrowable, which
 * Secure method of the DeviceConfigAdminImpl given as the first argument is called.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;

public class DAApiConfigurationSecurityImpl implements PrivilegedDispatcherThrowable  {

	/**
	 * Type codes shared with DeviceConfigAdminImpl; each selects one case in
	 * dispatchPrivilegedThrowable.
	 */
	public final static int DCA_GET_CONFIGS 		= 1;
	public final static int DCA_GET_CONFIG 			= 2;
	public final static int DCA_GET_CONFIG_INFOS	= 3;

	private CorePoolManager poolManager;

	public DAApiConfigurationSecurityImpl(final DACore da) {
		poolManager = da.getPoolManager();
	}

	public Object privileged(int type, Object arg1) {
		return SecurityImpl.privileged(type, this, poolManager, arg1);
	}

	public Object privileged(int type, Object arg1, Object arg2) {
		return SecurityImpl.privileged(type, this, poolManager, arg1, arg2);
	}

	/**
	 * Argument 1 must be a DeviceConfigAdminImpl and, for DCA_GET_CONFIG, argument 2 the UID
	 * string; any other type code yields null.
	 */
	public Object dispatchPrivilegedThrowable(int type, PrivilegedActionArguments args) throws Throwable {
		switch (type) {
			case DCA_GET_CONFIGS:
				return ((DeviceConfigAdminImpl)args.getArgument1()).getConfigurationsSecure();

			case DCA_GET_CONFIG:
				return ((DeviceConfigAdminImpl)args.getArgument1()).getConfigurationSecure((String)args.getArgument2());

			case DCA_GET_CONFIG_INFOS:
				return ((DeviceConfigAdminImpl)args.getArgument1()).getConfigurationInfosSecure();

			default:
				return null;
		}
	}

}
