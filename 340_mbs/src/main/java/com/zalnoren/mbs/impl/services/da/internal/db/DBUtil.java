/*
 * Copies a database subtree: copy lists the children of a path, copies each child's value, then
 * recurses into that child.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

public final class DBUtil {
  
  
  /**
   * One shared buffer through which copyValue carries each value from getValue to setValue.
   */
  public static ExternalizableRaw value = new ExternalizableRaw();
  
  
  private DBUtil() {};
  
  
  public static void copy(DB db, String[] fromPath, String[] toPath) throws IOException {
    String[] list = db.list(fromPath, (byte) 2);
    int len = list.length;
    if (len == 0) {
      return;
    }
    int fromLen = fromPath.length;
    int toLen = toPath.length;
    // Each level allocates arrays one slot longer and rewrites only that last slot per child, e.g.
    // {"A"} becomes {"A","x"}, then {"A","y"}.
    String[] src = new String[fromLen + 1];
    System.arraycopy(fromPath, 0, src, 0, fromLen);
    String[] dst = new String[toLen + 1];
    System.arraycopy(toPath, 0, dst, 0, toLen);
    for (int i = 0; i < len; ++i) {
      src[fromLen] = list[i];
      dst[toLen] = list[i];
      copyValue(db, src, dst);
      copy(db, src, dst);
    }
  }
  
  
  public static void copyValue(DB db, String[] src, String[] dst) throws IOException {
    byte type = db.getType(src);
    switch (type) {
    // A type of 0 copies nothing; only type 20 is written to dst, keeping that type.
    case 0 : return;
    case 20 : {
      db.getValue(src, value);

      db.setValue(dst, value, (byte) 20);
      break;
    }
    }
  }
}
