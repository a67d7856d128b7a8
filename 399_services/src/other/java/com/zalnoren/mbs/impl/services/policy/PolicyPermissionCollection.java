/*
 * Permission collection whose implies evaluates each identity's effective policy from
 * PolicyAdminImpl at check time.
 */
package com.zalnoren.mbs.impl.services.policy;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyElement;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Extended permission collection to perform security checks with multiple identities.
 */
class PolicyPermissionCollection extends PermissionCollection {
  
  /** serialVersionUID. */
  private static final long serialVersionUID = 7308837447789572200L;
  
  /**
   * Identities grouped by type, e.g. two user identities and one device identity give two lists.
   */
  private final HashMap<String, List<Identity>> idMap = new HashMap<>();
  PolicyAdminImpl padmin;
  
  PolicyPermissionCollection(List<Identity> ids, PolicyAdminImpl padmin) {
    for(Identity id : ids) {
      List<Identity> current = idMap.get(id.getType());
      if(current == null) {
        current = new ArrayList<>();
        idMap.put(id.getType(), current);
      }
      current.add(id);
    }
    this.padmin = padmin;
  }

  @Override
  public void add(Permission permission) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Enumeration<Permission> elements() {
    return null;
  }
  
  @Override
  public boolean implies(Permission permission) {
    // Each type group needs a grant from at least one of its identities. In an identity's policy
    // the first element whose function implies the permission decides, and any deny ends the check
    // with false. An identity with no matching element changes nothing, so a group where no
    // identity matches fails; with no identities at all the result is true.
    for(List<Identity> ids : idMap.values()) {
      boolean granted = false;
      for(Identity id : ids) {
        List<PolicyElement> policy = padmin.getPolicy(id);
        for(PolicyElement p : policy) {
          if(p.getFunction().implies(permission)) {
            granted = p.getAccessDecision();
            if(!granted) {
              return false;
            }
            break;
          }
        }
      }
      if(!granted) {
        return false;
      }
    }
    return true;
  }
}
