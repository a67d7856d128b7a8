/*
 * Declares per-role add, delete and lookup of PermissionExt entries, plus adding a standard Java
 * permission and reading the current user.
 */
package com.hg.osgi.fwk.services.permissionext;

import java.util.List;

public interface PermissionExtAdmin
{
	void add( String role, PermissionExt perm	);
	void add( final java.security.Permission perm );
	void delete( String role, PermissionExt perm );
	void delete( String role );
	List<PermissionExt> get( String role );
	String getCurrentUser();
	com.hg.osgi.fwk.services.permissionext.PermissionExt[] get();
}
