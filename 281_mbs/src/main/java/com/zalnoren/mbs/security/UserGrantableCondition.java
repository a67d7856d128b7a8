/*
 * A conditional-permission Condition that is satisfied when a bundle has been granted a named
 * group, backed by a static table from bundle IDs to group-name Vectors that is kept in a data
 * file. The static initializer registers a UGCHelper listener and loads the file; addBundle and
 * both removeBundle methods change the table and rewrite the whole file through save, and the
 * uninstall listener calls removeBundle(Bundle). getCondition answers TRUE or FALSE from that
 * table, unless the usergrant property is true, in which case every group is granted.
 */
package com.zalnoren.mbs.security;

import com.zalnoren.mbs.framework.sbctx.SBCtx;
import com.zalnoren.mbs.services.userpromptcondition.NLS;
import com.zalnoren.util.common.PropertyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.condpermadmin.ConditionInfo;

public class UserGrantableCondition implements Condition {
  
  /**
   * When this property is true, getCondition returns TRUE for every bundle and group and
   * isSatisfied() returns true.
   */
  private final static boolean STATE = PropertyUtils
  .getBoolean(null, "com.zalnoren.mbs.security.usergrant");
  
  /**
   * Stays null until load finds a data file or addBundle adds a first entry.
   */
  private static Hashtable mapping;
  
  static UGCHelper fwTracker;
  
  static BundleContext bCtx;
  
  private final static String UGCI_DB="ugci.db";
  
  private static Object lock;
  
  static {
    // Runs init0 with this class's own permissions, so fetching the system context, adding the
    // listener and reading the file do not depend on the code that first loads the class.
    AccessController.doPrivileged(
          new PrivilegedAction() {
              public Object run() {
                 init0();
                 return null;
              }
          }
    );
   }
  
  private static AllPermission all = new AllPermission();
  
  protected static void init0() {
    try {
      bCtx = SBCtx.getSystemBundleContext();
      UGCHelper.DEBUG("init() bCtx: " + bCtx);

      fwTracker = new UGCHelper();
      bCtx.addBundleListener(fwTracker);

      // Created before load because load and save synchronize on it.
      lock = new Object();
      load();
    } catch (Throwable t) {
      UGCHelper.ERROR("User grantable condition failed to initialize", t);
    }
  }

/**
   * Loads a mapping between <code>Long</code> bundle IDs
   * and <code>Vector</code> of <code>String</code>
   * group names.
   */
  private static void load() {
	synchronized (lock) {
      // The file name comes from the ugci.db property, defaulting to ugci.db; the bundle data area
      // is used when available, otherwise a path relative to the working directory.
      String db = PropertyUtils.getProperty(null, UGCI_DB, UGCI_DB);
      File stateFile = bCtx.getDataFile(db);
      if (stateFile == null) {
        stateFile = new File(db);
      }

      if (stateFile.exists()) {
        if (mapping == null) {
          mapping = new Hashtable();
        }
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
          fis = new FileInputStream(stateFile);
          isr = new InputStreamReader(fis);
          reader = new BufferedReader(isr);
          String line = null;
          Vector map = null;
          while ((line = reader.readLine()) != null) {
            if (line.length() > 0) {
              if (line.charAt(0) != '#') {
                // A non-numeric line throws here and ends the read through the outer catch, while
                // entries read before it stay in the table; a repeated ID replaces its earlier
                // entry with an empty list.
                Long bid = new Long(line);
                map = new Vector();
                mapping.put(bid, map);
              } else {
                try{
                  String group = line.substring(1);
                  // Group lines before any ID line are dropped because map is still null.
                  if (map != null && !map.contains(group)) { // no duplicates
                    map.addElement(group);
                  }
                } catch(NumberFormatException e){
                  UGCHelper.ERROR("Exception parsing bundle id", e);
                }
              }
            }
          }
          UGCHelper.DEBUG("load() conditions loaded!");
        } catch (Throwable t) {
          UGCHelper.ERROR("Loading conditions from data file failed", t);
        } finally {
          try {
            if (fis != null) {
              fis.close();
            }
            if (isr != null) {
              isr.close();
            }
            if (reader != null) {
              reader.close();
            }
          } catch (IOException e) { }
        }
      }
    }
  }

  /**
   * Saves a mapping between <code>Long</code> bundle IDs
   * and <code>Vector</code> of <code>String</code>
   * group names.
   */
  private static void save() {
    synchronized (lock) {
      String db = PropertyUtils.getProperty(null, UGCI_DB, UGCI_DB);
      File stateFile = bCtx.getDataFile(db);
      PrintWriter writer = null;
      FileOutputStream fos = null;
      try {
        if (stateFile == null) {
          stateFile = new File(db);
        }
        writer = new PrintWriter(new FileOutputStream(stateFile));
        // Writes the same format load reads, replacing the previous file contents with the whole
        // table.
        Enumeration en = mapping.keys();

        while (en.hasMoreElements()) {
          Long bid = (Long) en.nextElement();
          writer.println(bid.toString());
          Vector map = (Vector) mapping.get(bid);
          for (int i = 0; i < map.size(); i++) {
            writer.println('#' + (String)map.elementAt(i));
          }
        }
        UGCHelper.DEBUG("save() conditions saved!");
      } catch (Throwable t) {
        UGCHelper.ERROR("[UPCImpl][save] Saving conditions to data file failed", t);
      } finally {
        try {
          if(fos != null) {
            fos.close();
          }
          if(writer != null) {
            writer.close();
          }
        } catch (IOException e) { }
      }
    }
  }

  /**
   * Returns the condition for the specified Bundle.
   * The condition tells whether the Bundle has been
   * granted the group given as the single argument.
   *
   * @param bundle The Bundle the condition is related to.
   * @param info The ConditionInfo object holding the group name
   */
  public static Condition getCondition(Bundle bundle, ConditionInfo info) {
    if(bundle == null){
      throw new NullPointerException("bundle");
    }
    String[] args = info.getArgs();
    if(args == null){
      throw new NullPointerException("args");
    } else if(args.length != 1){
      throw new IllegalArgumentException(
        NLS.fmt("args.length={0} (should be 1)", "" + args.length));
    }
    String group = args[0];
    if(group == null){
      throw new NullPointerException("group");
    }
	// The argument checks above run first, so a malformed ConditionInfo throws even when the
	// property grants everything.
	if (STATE) {
	  return Condition.TRUE;
	} else {
      if(mapping != null){
        // Lookup is by bundle ID; uninstalling a bundle removes its entry through UGCHelper.
        Long bid = new Long(bundle.getBundleId());
        Vector map = (Vector) mapping.get(bid);
        if (map != null && map.contains(group)) {
            return Condition.TRUE;
        }
      }
      return Condition.FALSE;
	}
  }

  /**
   * Adds the bundle with the specified group to the
   * internal mapping list. This will trigger a save()
   * operation.
   */
  public static void addBundle(Bundle bundle, String group) {
	// Callers need AllPermission whenever a SecurityManager is installed.
	checkAllPermission();
    if (mapping == null) {
      mapping = new Hashtable();
    }
    Long bid = new Long(bundle.getBundleId());
    Vector map = (Vector)mapping.get(bid);
    if(map == null){
      map = new Vector();
      mapping.put(bid, map);
    }
    // The file is rewritten only when the group was not already present.
    if(!map.contains(group)){
      map.addElement(group);
      save();
    }
  }

  /**
   * Removes the specified group of the specified bundle
   * from the internal mapping list.
   * This will trigger a save() operation.
   */
  public static void removeBundle(Bundle bundle, String group) {
	checkAllPermission();
    if (mapping == null) {
	  return; //nothing to remove
    }
    Long bid = new Long(bundle.getBundleId());
    Vector map = (Vector)mapping.get(bid);
    if(map == null) {
      return;
    }
    // removeElement returns false when the group is absent, so nothing is saved; the entry stays
    // in the table even after its last group is removed.
    if (map.removeElement(group)) {
      save();
    }
  }

  /**
   * Removes the specified bundle and the groups associated with it
   * from the internal mapping list.
   * This will trigger a save() operation.
   */
  public static void removeBundle(Bundle bundle) {
	checkAllPermission();
    if (mapping == null) {
	  return; //nothing to remove
    }
    Long bid = new Long(bundle.getBundleId());
    // remove returns the old Vector, so the file is saved only when the bundle had an entry.
    Vector map = (Vector)mapping.remove(bid);
    if (map != null) {
      save();
    }
  }

  private static void checkAllPermission() {
    checkPermission(all);
  }

  private static void checkPermission(Permission perm) {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(perm);
    }
  }

  /* ---- Condition ---- */
  
  public boolean isMutable() { // static
    return false;
  }
  
  /**
   * Reporting postponed makes the framework evaluate it through the array form of isSatisfied
   * below.
   */
  public boolean isPostponed() { // static
    return true;
  }
  
  public boolean isSatisfied() { // static
    return STATE;
  }
  
  /**
   * Evaluates each condition at most once per context: a result cached in the Dictionary is
   * reused, otherwise isSatisfied() is called and stored. Returns false at the first unsatisfied
   * one and true for an empty array.
   */
  public boolean isSatisfied(Condition[] conds, Dictionary context) {
    for (int i = 0; i < conds.length; i++) {
      Boolean isSatisfied = (Boolean)context.get(conds[i]);
      if (isSatisfied == null) {
        isSatisfied = conds[i].isSatisfied() ? Boolean.TRUE
            : Boolean.FALSE;
        context.put(conds[i], isSatisfied);
      }
      if (!isSatisfied.booleanValue()) return false;
    }
    return true;
  }
  
}
