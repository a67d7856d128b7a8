package com.zalnoren.mbs.impl.services.da.common.fihelper;

import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogExt;
import com.zalnoren.mbs.impl.services.da.common.log.ManagedLogObject;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

/**
 * Wrapper around a {@link FunctionalItemHelper} that logs failures of metadata lookups instead of propagating them.
 * 
 */
public class FunctionalItemHelperWrapper {

  /**
   * Not checked for null; every lookup below dereferences it.
   */
  private FunctionalItemHelper fiHelper;

  /**
   * Constructor that receives wrapped {@link FunctionalItemHelper}
   * 
   * @param fiHelper the wrapped helper
   */
  public FunctionalItemHelperWrapper(FunctionalItemHelper fiHelper) {
    this.fiHelper = fiHelper;
  }

  /**
   * Gets wrapped {@link FunctionalItemHelper}.
   * 
   * @return wrapped {@link FunctionalItemHelper}
   */
  public FunctionalItemHelper getFIHelper() {
    return fiHelper;
  }

  /**
   * Gets {@link ItemMetadata} for given class. This method is redirection of the method from the wrapped
   * {@link FunctionalItemHelper}
   * 
   * @return {@link ItemMetadata} object for the given class, or null if the lookup fails
   */
  public ItemMetadata getItemMetadata(Class<?> clazz, ManagedLogExt log, ManagedLogObject logProperty) {
    try {
      return fiHelper.getItemMetadata(clazz);
    } catch (Throwable t) {
      log.logWarning(logProperty, t.getMessage(), t);
      return null;
    }
  }

  /**
   * Gets {@link BeanMetadata} for given class. This method is redirection of the method from the wrapped
   * {@link FunctionalItemHelper}
   * 
   * @return {@link BeanMetadata} object for the given class, or null if the lookup fails
   */
  public BeanMetadata getBeanMetadata(Class<?> clazz, ManagedLogExt log, ManagedLogObject logObject) {
    try {
      return fiHelper.getBeanMetadata(clazz);
    } catch (Throwable t) {
      log.logWarning(logObject, t.getMessage(), t);
      return null;
    }
  }

}
