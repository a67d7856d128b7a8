/*
 * Persists policies in the DB under the path policy, store id, element index, and reads them back
 * into a map keyed by store id.
 */
package com.zalnoren.mbs.impl.services.policy;

import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PolicyStorage {
  private final DB db;
  
  /**
   * These serve as path lengths: the root path has one component, an identity path two, an element
   * path three.
   */
  private final static int ID = 1;
  private final static int INDEX = 2;

  private final String[] rootNode = new String[ID];
  private final String[] idNode = new String[INDEX];
  private final String[] idIndexNode = new String[INDEX + 1];

  PolicyStorage(DB db) {
    this.db = db;
    idIndexNode[0] = idNode[0] = rootNode[0] = "policy";
  }

  String[] listIds() throws IOException {
    return db.list(rootNode, (byte) 0);
  }

  List<PolicyElementStorable> getPolicyElements(String id) throws IOException {
    List<PolicyElementStorable> ret = new ArrayList<>();
    // The path arrays are shared between calls, so filling and using them is serialized on idNode.
    synchronized (idNode) {
      idIndexNode[1] = idNode[1] = id;
      String[] nodes = db.list(idNode, (byte) 2);
      // Elements come back in the order db.list returns the child names.
      for (int i = 0; nodes != null && i < nodes.length; i++) {
        idIndexNode[2] = nodes[i];
        PolicyElementStorable storable = new PolicyElementStorable();
        db.getValue(idIndexNode, storable);
        ret.add(storable);
      }
    }
    return ret;
  }

  void store(String id, List<PolicyElementStorable> policy) throws IOException {
    
    synchronized (idNode) {
      idIndexNode[1] = idNode[1] = id;
      // The whole identity subtree is deleted first, so elements beyond the new size vanish and a
      // null policy just deletes it. Elements are then written under keys 0, 1, 2 and so on.
      db.delete(idNode);
      for (int i = 0; policy != null && i < policy.size(); i++) {
        PolicyElementStorable storable = policy.get(i);
        idIndexNode[2] = String.valueOf(i);
        db.setValue(idIndexNode, storable, (byte) 20);
      }
    }
  }
  
  Map<String, List<PolicyElementStorable>> load() throws IOException {
    String[] ids = listIds();
    Map<String, List<PolicyElementStorable>> ret = new HashMap<>();

    for (int i = 0; ids != null && i < ids.length; i++) {
      String id = ids[i];
      List<PolicyElementStorable> policy = getPolicyElements(id);
      ret.put(id, policy);
    }
    return ret;
  }
}
