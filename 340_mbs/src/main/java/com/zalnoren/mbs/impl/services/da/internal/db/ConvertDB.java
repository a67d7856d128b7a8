/*
 * Base class for database conversions. The convert method clears the scratch subtree HDM/Convert,
 * runs the subclass's convertDB, clears that subtree again and reports failure as true. Subclasses
 * build paths under the scratch area by filling the null slots of the shared convertPath arrays,
 * and record the new version with setDBVersion.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

/**
 * All conversions must be subclasses of this abstract class.
 */
public abstract class ConvertDB {
  private static final String CONVERT_DB_PATH = "Convert";

  /**
   * The suffix is the array length; slots after the first two start null for subclasses to set,
   * and the arrays are static, so all subclasses share them.
   */
  protected static String[] convertPath_2;
  protected static String[] convertPath_3;
  protected static String[] convertPath_4;
  protected static String[] convertPath_5;
  protected static String[] convertPath_6;
  protected static String[] convertPath_7;

  static {
    convertPath_2 = new String[] {"HDM", CONVERT_DB_PATH};
    convertPath_3 = new String[] {"HDM", CONVERT_DB_PATH, null};
    convertPath_4 = new String[] {"HDM", CONVERT_DB_PATH, null, null};
    convertPath_5 = new String[] {"HDM", CONVERT_DB_PATH, null, null, null};
    convertPath_6 = new String[] {"HDM", CONVERT_DB_PATH, null, null, null, null};
    convertPath_7 = new String[] {"HDM", CONVERT_DB_PATH, null, null, null, null, null};
  }

  protected static String[] hdmPath = new String[] {"HDM"};

  /**
   * Returns true if the conversion failed.
   */
  public boolean convert(DB db) {
    // Any Throwable is logged and turned into true, and the second delete is then skipped, so
    // scratch data can remain until the next convert clears it first.
    try {

      db.delete(convertPath_2);

      convertDB(db);

      db.delete(convertPath_2);

      return false;
    } catch (Throwable t) {
      LogInternal.errorStorage(t.getMessage(), t);
      return true;
    }
  }

  protected abstract void convertDB(DB db) throws IOException;

  protected static void setDBVersion(DB db, int version) throws IOException {
    // The version is stored as the value of the HDM node itself.
    db.setValue(hdmPath, version);
  }
}
