package com.zalnoren.mbs.services.dmt;

import org.osgi.service.permissionadmin.PermissionInfo;

/**
 * This interface Provides the API for managing of Dmt subjects permissions.
 */
public interface DmtPrincipalPermissionAdmin {

  /**
   * Retrieves the permissions assigned to a Dmt subject.
   * 
   * @param name
   *          The name of the subject
   * @return PermissionInfo[] The permissions for the subject
   */
  PermissionInfo[] getPrincipalPermissions(String name);

  /**
   * Assigns permissions to a principal
   * 
   * @param subject
   *          The name of the subject
   * @param perms
   *          The PermissionInfo objects to be assigned
   * @throws IllegalArgumentException
   *           in case of invalid permissions
   */
  void setPrincipalPermissions(String subject, PermissionInfo[] perms);

  /**
   * Retrieves the current known subjects with assigned permissions
   * 
   * @return The names of the subjects
   */
  String[] getPrincipals();
}
