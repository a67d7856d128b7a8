/*
 * Holds a flat PermissionExt array and a PermissionPerRole array, set through either constructor
 * or the setters.
 */
package com.hg.osgi.fwk.services.permissionext;

public class PermissionsExtFile 
{
	private PermissionExt[] permissions;
	private PermissionPerRole[] permissionsperrole;
	
	/**
	 * Leaves both arrays null until the setters are called.
	 */
	public PermissionsExtFile(){}
	
	public PermissionsExtFile(PermissionExt[] permissions,
			PermissionPerRole[] permissionsperrole) 
	{
		// Keeps the caller's arrays by reference, so later edits to them show through the getters.
		this.permissions = permissions;
		this.permissionsperrole = permissionsperrole;
	}
	public PermissionExt[] getPermissions() 
	{
		return permissions;
	}
	public void setPermissions(PermissionExt[] permissions) 
	{
		this.permissions = permissions;
	}
	public PermissionPerRole[] getPermissionsperrole() 
	{
		return permissionsperrole;
	}
	public void setPermissionsperrole(PermissionPerRole[] permissionsperrole) 
	{
		this.permissionsperrole = permissionsperrole;
	}
}
