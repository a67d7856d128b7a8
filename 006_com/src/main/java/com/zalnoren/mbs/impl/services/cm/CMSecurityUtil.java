/*
 * Gathers the security-manager helpers for configuration admin: a one-time setup of the wildcard
 * CONFIGURE permission and helper objects, a location permission check, and wrappers that send
 * privileged calls and service lookups through the shared SecurityUtil.
 */
package com.zalnoren.mbs.impl.services.cm;

import com.zalnoren.util.security.SecurityUtil;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationPermission;

/**
 * Utility calss containing all the neccessary privileged operations.
 */
public final class CMSecurityUtil
{

	private static ConfigurationPermission adminPermission = null;

	/**
	 * Security util for the privileged operations
	 */
	static com.zalnoren.util.security.SecurityUtil securityUtil = null;

	private static PD pd = null;

	/**
	 * Runs its setup once, and only when a security manager was present at class load;
	 * securityUtil stays null otherwise, so doPrivileged and getSR depend on this having run.
	 */
	static void initSecurity()
	{
		if( CMSecurityUtil.adminPermission == null && CMActivator.security )
		{
			CMSecurityUtil.adminPermission = new ConfigurationPermission( "*", ConfigurationPermission.CONFIGURE );
			CMSecurityUtil.securityUtil = new SecurityUtil( true );
			CMSecurityUtil.pd = new PD();
		}
	}

	/**
	 * Checks nothing when the caller's location is null or equals the target; for caller "a" and
	 * target "b" it demands CONFIGURE on "b", and for a null target the "*" permission.
	 */
	static void checkPermission( String bundleLocation, String location ) throws SecurityException
	{
		if( bundleLocation != null && !bundleLocation.equals( location ) && CMActivator.security )
		{
			SecurityManager sm = System.getSecurityManager();
			if( sm != null )
			{
				sm.checkPermission( location == null ? adminPermission : new ConfigurationPermission( location, ConfigurationPermission.CONFIGURE ) );
			}
		}
	}

	static Object doPrivileged( int type, Object ... args ) throws Exception
	{
		switch( args.length )
		{
		case 1:
			return CMSecurityUtil.securityUtil.doPrivileged( CMSecurityUtil.pd, type, args[0] );

		case 2:
			return CMSecurityUtil.securityUtil.doPrivileged( CMSecurityUtil.pd, type, args[0], args[1] );
			
		case 3:
			return CMSecurityUtil.securityUtil.doPrivileged( CMSecurityUtil.pd, type, args[0], args[1], args[2] );
			
		// Calls with no arguments or more than three are not forwarded and yield null.
		default:
			return null;
		}
	}

	static ServiceReference<?>[] getSR( String clazz, String filter ) throws InvalidSyntaxException
	{
		return CMSecurityUtil.securityUtil.getServiceReferences( clazz, filter, ConfigurationAdminImpl.context );
	}

}
