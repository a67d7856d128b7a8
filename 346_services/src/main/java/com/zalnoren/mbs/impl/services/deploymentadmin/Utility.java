package com.zalnoren.mbs.impl.services.deploymentadmin;

import org.osgi.service.deploymentadmin.DeploymentAdminPermission;

/**
 * Various utility methods.
 */
final class Utility {

	/**
	 * Perform a demand of DeploymentAdminPermission using the specified
	 * parameters.
	 * 
	 * @param dpName deployment package name
	 * @param action action
	 * @param context AccessControlContext or null if check should be in current
	 *            context. The checkPermission(perm, context) is invoked with
	 *            this parameter.
	 * @exception SecurityException thrown if a failure.
	 */
	public static void checkDeploymentAdminPermission(String dpName, String action, Object context) {

		// are we running in secure mode?
		SecurityManager sm = System.getSecurityManager();
		// if security mode disabled then no check
		if (sm == null) {
			// With no security manager installed every caller passes without a check.
			return;
		}

		// get the permission name
		DeploymentAdminPermission dap = new DeploymentAdminPermission(getDeploymentAdminPermissionName(dpName), action);
		// perform demand, in provided context (if possible)
		if (context != null) {
			// The context is passed as given; a SecurityManager rejects objects that are not an
			// AccessControlContext.
			sm.checkPermission(dap, context);
		} else {
			sm.checkPermission(dap);
		}

	}

	/**
	 * Constructs permission name from specified deployment package name.
	 * @param dpName deployment package name
	 * @return permission name
	 */
	private static String getDeploymentAdminPermissionName(String dpName) {		
		
		// Capacity is 7 for the surrounding "(name=" and ")", e.g. dpName "pkg" gives "(name=pkg)"
		// of length 10. A null dpName throws NullPointerException here.
		StringBuffer permissionName = new StringBuffer(7 /* (name=) */ + dpName.length());
		permissionName.append("(name=").append(dpName).append(')');

		return permissionName.toString();
	}

}
