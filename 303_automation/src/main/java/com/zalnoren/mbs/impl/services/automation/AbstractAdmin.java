package com.zalnoren.mbs.impl.services.automation;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.List;

/**
 * Simple reserved implementation of an admin object.
 *
 */
public abstract class AbstractAdmin extends AbstractFunctionalItem {

  /**
   * Constructor of {@link AbstractAdmin}, takes as parameter administrative <code>uid</code>.
   *
   * @param uid Target administrative <code>uid</code> of the admin.
   */
  protected AbstractAdmin(String uid) {
    super(uid);
  }

  /**
   * Constructor of {@link AbstractAdmin}, takes as parameters administrative <code>uid</code> and administrative
   * <code>interfaces</code>.
   *
   * @param uid Target administrative <code>uid</code> of the admin.
   * @param fiInterfaces List of functional item interfaces of the admin.
   */
  protected AbstractAdmin(String uid, List<String> fiInterfaces) {
    // The access control context is captured while the subclass constructor runs, so the item
    // keeps the permissions of the code creating the admin rather than of later callers.
    super(uid, fiInterfaces, getAcc());
  }

  /**
   * Returns access control context of the currently running thread.
   *
   * @return Access control context of the currently running thread.
   */
  private static AccessControlContext getAcc() {
    // Read outside any privileged block, so the context keeps every caller on the stack.
    return AccessController.getContext();
  }
}
