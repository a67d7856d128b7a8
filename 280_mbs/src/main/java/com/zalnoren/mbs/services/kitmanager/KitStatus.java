package com.zalnoren.mbs.services.kitmanager;

import com.zalnoren.util.hash.HashObjIntS;

/**
 * KitManagerService.analyseKit returns this value.
 * Provides information on the status of the operation
 * requested to KitManagerService.
 */
public class KitStatus {

  /**
   * The bundles are known to be installed cleanly.
   */
  public static final int INSTALLED            = 0x01;
  /**
   * The bundles may not have been installed cleanly, or
   * it is not possible to determine their status.
   */
  public static final int INSTALLED_WITH_ERRORS = 0x02;
  /**
   * The bundles are not installed on the device.
   */
  public static final int NOT_INSTALLED        = 0x04;
  /**
   * The script package is available on the device.
   */
  public static final int PRESENT              = 0x08;
  /**
   * The script package is corrupted.
   */
  public static final int BAD_SCRIPT           = 0x10;
  /**
   * The script package is not accessible.
   */
  public static final int NOT_PRESENT          = 0x20;

  /**
   * The table is shared with the caller and returned unchanged, so changes made through
   * getBundlesStatus appear in later descriptions.
   */
  private final HashObjIntS bundlesStatus;
  private final int generalStatus;

  public KitStatus(int generalStatus, HashObjIntS bundlesStatus) {
    this.generalStatus = generalStatus;
    this.bundlesStatus = bundlesStatus;
  }


    /**
     * Builds one line per bundle, ended by a <br> break; a null table gives an empty string.
     */
    public String getDescription() {

      if (bundlesStatus == null) {
        return "";
      } else {
            StringBuffer buff = new StringBuffer("");
            // Walks the raw key slots of the hash table, so empty slots appear as null and are
            // skipped, and the output order follows the table layout rather than insertion order.
            Object[] keys = bundlesStatus.keys;
      for (int i = 0; i < keys.length; i++) {
        if (keys[i] != null) {
          buff.append("    ");
          buff.append(keys[i]);
          // pad the bundle name to a column of 20 characters
          int trailingSpaces = 20 - keys[i].toString().length();
          // A name of 20 or more characters gets no padding, since the count is zero or negative,
          // so its status follows immediately.
          for (int j = 0; j < trailingSpaces; j++) {
          buff.append(' ');
          }
          // Each status is expected to be a single flag; a combined value such as INSTALLED |
          // PRESENT (0x09) matches no case and prints "unknown", as do BAD_SCRIPT and NOT_PRESENT.
          switch (bundlesStatus.get(keys[i])) {
            case INSTALLED :
              buff.append("installed<br>");
              break;
            case INSTALLED_WITH_ERRORS :
              buff.append("installed with errors<br>");
              break;
            case NOT_INSTALLED :
              buff.append("not installed<br>");
              break;
            case PRESENT :
              buff.append("present<br>");
              break;
            default :
              buff.append("unknown<br>");
          }
        }
      }
      return buff.toString();
    }
  }

  public int getGeneralStatus() {
    return generalStatus;
  }

  public HashObjIntS getBundlesStatus() {
    return bundlesStatus;
  }
}
