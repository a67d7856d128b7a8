/*
 * Declares per-role add, delete and lookup of PermissionExt entries, with getters for a domain and
 * an application string.
 */
package com.hg.osgi.fwk.services.permissionext;

import java.util.List;

public interface PermissionExtProvider
{
	void add(String role, PermissionExt perm);
	void delete(String role, PermissionExt perm);
	void delete(String role);
	List<PermissionExt> getPermissions(String role);
	String getDomain();
	String getApplication();
}
