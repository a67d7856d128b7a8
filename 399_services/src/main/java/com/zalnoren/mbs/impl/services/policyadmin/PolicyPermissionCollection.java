/*
 * Permission collection that decides each check live against PolicyAdminImpl. It keeps only the
 * types and uids of the identities it was built for, and on every implies call it looks each
 * identity up and evaluates its effective policy. The admin is held through a weak reference, so
 * it can be collected; after that every check is denied.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyElement;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.lang.ref.WeakReference;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PolicyPermissionCollection extends PermissionCollection {
  
  private static final long serialVersionUID = 7308837447789572200L;
  
  /**
   * Groups uids by identity type, each list in the order the constructor received them.
   */
  private final HashMap<String, List<String>> idMap = new HashMap<String, List<String>>();
  private WeakReference<PolicyAdminImpl> padminRef;
  
  PolicyPermissionCollection(List<Identity> ids, PolicyAdminImpl padmin) {
    for (Identity id : ids) {
      List<String> current = idMap.get(id.getType());
      if(current == null) {
        current = new ArrayList<String>();
        idMap.put(id.getType(), current);
      }
      current.add(id.getUID());
    }
    this.padminRef = new WeakReference<PolicyAdminImpl>(padmin);
  }
  
  /**
   * Permissions cannot be added, since every decision comes from the stored policies.
   */
  @Override
  public void add(Permission permission) {
     throw new UnsupportedOperationException();
  }

  @Override
  public Enumeration<Permission> elements() {
    return null;
  }
  
  /**
   * Every type group must pass. Within a group, an identity that cannot be found, or whose first
   * element implying the permission denies it, fails the whole check. The group passes when at
   * least one identity's first implying element grants. Example: user a grants and user b has no
   * implying element, so granted stays true and the group passes. With no identities the loop is
   * skipped and true is returned.
   */
  @Override
  public boolean implies(Permission permission) {
    PolicyAdminImpl padmin = padminRef.get();
    if(padmin == null) return false;
    
    for (Map.Entry<String, List<String>> entry : idMap.entrySet()) {
      String type = entry.getKey();
      List<String> uids = entry.getValue();
      boolean granted = false;
      for (String uid : uids) {
        Identity id = null;
        try {
          id = padmin.getIdentity(uid, type);
        } catch (PolicyException e) {
        }
        if(id == null) return false;
          
        List<PolicyElement> policy = padmin.getPolicy(id);
        // the first element whose function implies the permission decides
        for (PolicyElement p : policy) {
          if(p.getFunction().implies(permission)) {
            if((granted = p.getAccessDecision())) {
              break;
            } else {
              return false;
            }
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
