package com.zalnoren.mbs.services.dmt;

import org.osgi.service.dmt.Acl;
import org.osgi.service.dmt.DmtException;

/**
 * This interface Provides the API for ACLs management.
 *
 */
public interface DmtAclManager {

  /**
   * Sets the ACL for the selected Dmt node.
   *
   * @param path
   *          the path to the Dmt node to operate on.
   * @param acl
   *          the ACL to set to the target Dmt node.
   * @exception DmtException
   *              various exceptions are defined in the DmtException class.
   *              Only DmtException.NODE_NOT_FOUND, DmtException.FEATURE_NOT_SUPPORTED,
   *              DmtException.METADATA_MISMATCH, DmtException.COMMAND_NOT_ALLOWED,
   *              DmtException.PERMISSION_DENIED and DmtException.TRANSACTION_ERROR are eligible for throwing.
   */
  void setNodeAcl(String[] path, Acl acl) throws DmtException;

  /**
   * Gets the ACL for the selected Dmt node.
   *
   * @param path
   *          the path to the Dmt node to operate on.
   * @return the Dmt node ACL or <code>null</code> when there is no acl for the target Dmt node.
   * @exception DmtException
   *              various exceptions are defined in the DmtException class.
   *              Only DmtException.NODE_NOT_FOUND, DmtException.FEATURE_NOT_SUPPORTED,
   *              DmtException.METADATA_MISMATCH, DmtException.COMMAND_NOT_ALLOWED,
   *              DmtException.PERMISSION_DENIED and DmtException.TRANSACTION_ERROR are eligible for throwing.
   */
  Acl getNodeAcl(String[] path) throws DmtException;

  /**
   * Gets the effective ACL for the selected Dmt node. If there is no ACL explicitly defined
   * for the target node, a parent node ACL will be looked up recursively. The first defined ACL
   * within its parent nodes will be returned.
   *
   * @param path
   *          the path to the Dmt node to operate on.
   * @return the found ACL for the target Dmt node or its first parent Dmt node. Return <code>null</code>
   *         when neither the target Dmt node nor any of its parents has a defined ACL.
   * @exception DmtException
   *              DmtException.NODE_NOT_FOUND - there are no defined ACLs for this node and its parent nodes. <br>
   *              DmtException.OTHER_ERROR - the permissions are not set
   */
  Acl getEffectiveNodeAcl(String[] path) throws DmtException;

  /**
   * Gets if the specified operation on the selected Dmt node is permissible.
   *
   * @param path
   *          the path to the Dmt node to operate on.
   * @param principal
   *          the name of the subject for whom this operation is subject to.
   * @param operation
   *          the operation to be permitted - <code>Acl.ADD</code>,
   *          <code>Acl.DELETE</code>, <code>Acl.GET</code>,
   *          <code>Acl.REPLACE</code> or <code>Acl.EXEC</code>
   * @return <code>true</code> if requested operation is permitted for the
   *         subject. <code>false</code> otherwise.
   * @exception DmtException
   *              various exceptions are defined in the DmtException class.
   */
  boolean isPermitted(String[] path, String principal, int operation) throws DmtException;
}
