/*
 * Persists policies in the DB as a tree policy/<store id>/<index>, with each leaf holding one
 * PolicyElementStorable. store replaces one id's subtree, and load reads every id back into a map.
 * The path arrays are reused across calls, so writes to them happen under the idNode lock. DB
 * access runs inside doPrivileged, so it uses this code's own permissions.
 */
package com.zalnoren.mbs.impl.services.policyadmin;

import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @internal
 */
class PolicyStorage {
  
  private final DB db;
  /**
   * ID and INDEX are the path positions of the store id and the element index. They also size the
   * arrays: rootNode holds only "policy", idNode adds the id and idIndexNode adds the index.
   */
  private static final int ID = 1;
  private static final int INDEX = 2;
  
  // Node layout: policy / <store id> / <element index>
  private final String[] rootNode = new String[ID];
  private final String[] idNode = new String[INDEX];
  private final String[] idIndexNode = new String[INDEX + 1];
  
  PolicyStorage(DB db) {
    this.db = db;
    rootNode[0] = idNode[0] = idIndexNode[0] = "policy";
  }
  
  private String[] listIds() throws IOException{
    return db.list(rootNode, (byte) 0);
  }
  
  /**
   * Reads the children of one id in the order db.list returns them; a null listing gives an empty
   * list.
   */
  private List<PolicyElementStorable> getPolicyElements(String id) throws IOException{
    List<PolicyElementStorable> ret = new ArrayList<PolicyElementStorable>();
    
    synchronized (idNode) {
      idIndexNode[ID] = idNode[ID] = id;
      String[] nodes = db.list(idNode, (byte) 2);
      for(int i = 0; nodes != null && i < nodes.length; i++) {
        idIndexNode[INDEX] = nodes[i];
        PolicyElementStorable storable = new PolicyElementStorable();
        db.getValue(idIndexNode, storable);
        ret.add(storable);
      }
    }
    
    return ret;
  }
  
  /**
   * Deletes the whole id subtree before writing, so no stale entries survive: an old policy of
   * three elements replaced by one leaves only index "0". A null policy just deletes. run only
   * throws IOException as a checked exception, so the cause of a PrivilegedActionException is
   * always one and the cast holds.
   */
  void store(final String id, final List<PolicyElementStorable> policy) throws IOException{
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

        @Override
        public Void run() throws IOException {
          synchronized (idNode) {
            idNode[ID] = idIndexNode[ID] = id;
            db.delete(idNode);
            
            for(int i = 0; policy != null && i < policy.size(); i++) {
              PolicyElementStorable storable = policy.get(i);
              idIndexNode[INDEX] = String.valueOf(i);
              db.setValue(idIndexNode, storable, (byte) 20);
            }
          }
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      throw (IOException)e.getCause();
    }
  }
  
  /**
   * If the root listing returns null, no ids are read and the map stays empty.
   */
  Map<String, List<PolicyElementStorable>> load() throws IOException{
    final Map<String, List<PolicyElementStorable>> ret = new HashMap<String, List<PolicyElementStorable>>();
    
    try {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {

        @Override
        public Void run() throws IOException { 
          String[] ids = listIds();
          for(int i = 0; ids != null && i < ids.length; i++) {
            String id = ids[i];
            List<PolicyElementStorable> policy = getPolicyElements(id);
            ret.put(id, policy);
          }
          return null;
        }});
    } catch (PrivilegedActionException e) {
      throw (IOException)e.getCause();
    }
    
    return ret;
  }
}
