package com.zalnoren.mbs.services.kitmanager;

/**
 * KitManagerService.installKit returns this value.
 * Provides information on the status of the operation
 * requested to KitManagerService along with an optional error message.
 */
public class InstallStatus {

  /**
   * Every field may be null; the constructor stores its arguments unchecked.
   */
  private final String statusDescr;
  private final String postletDefAlias;
  private final String postletGroup;



  /**
   * The argument order is description, default postlet alias, postlet group; swapping the two
   * postlet strings compiles silently.
   */
  public InstallStatus(String descr, String postletDefaultAlias, String postletGroup) {
    this.statusDescr   = descr;
    this.postletDefAlias = postletDefaultAlias;
    this.postletGroup = postletGroup;
  }

  /**
   * @return a textual description of the status requested. May be null.
   */
  public String getDescription() {
    return statusDescr;
  }

  /**
   * @return Returns the default postlet alias that will be displayed in the
   * bootpage
   */
   public String getPostletDefaultAlias () {
    return postletDefAlias;
   }

  /**
   * @return Returns the postlet group the postlet belongs.
   */
   public String getPostletGroup () {
      return postletGroup;
   }

}
