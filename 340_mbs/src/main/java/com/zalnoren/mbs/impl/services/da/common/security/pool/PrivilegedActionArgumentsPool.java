package com.zalnoren.mbs.impl.services.da.common.security.pool;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

/** The purpose of this pool is to reduce the number of created objects */
public class PrivilegedActionArgumentsPool implements ObjectCreator {

  /**
   * Pool of reusable argument holders; the numeric pool settings are passed through as given.
   */
  private ObjectPool pool 
    = new ObjectPool(this, 4, 2, 1);

  /**
   * Factory callback used by the pool when it has no free instance to hand out.
   */
  public Object getInstance() throws Exception {
    return new PrivilegedActionArguments();
  }

  /**
   * Returns {@link PrivilegedActionArguments} objects from pool.
   * 
   * @return PrivilegedActionArguments {@link PrivilegedActionArguments}
   *         object
   */
  public PrivilegedActionArguments get(Object owner, Object controller, 
      Object methodCall, Object argsLock, Object args) {
    // The pooled object may be reused, so set() must overwrite every field a caller depends on.
    PrivilegedActionArguments obj = (PrivilegedActionArguments)pool.getObject();
    obj.set(owner, controller, methodCall, argsLock, args);
    return obj;
  }
  
  /**
   * Returns {@link PrivilegedActionArguments} objects from pool.
   * 
   * @return PrivilegedActionArguments {@link PrivilegedActionArguments}
   *         object
   */
  public PrivilegedActionArguments get(Object owner, Object controller, 
      Object methodCall, Object argsLock, Object args, boolean isRemoteCall, 
      boolean getStack, int loggedParamsCount) {
    PrivilegedActionArguments obj = (PrivilegedActionArguments)pool.getObject();
    obj.set(owner, controller, methodCall, argsLock, args, isRemoteCall, 
        getStack, loggedParamsCount);
    return obj;
  }
  
  /**
   * Returns {@link PrivilegedActionArguments} objects from pool.
   * 
   * @return PrivilegedActionArguments {@link PrivilegedActionArguments}
   *         object
   */
  public PrivilegedActionArguments get(Object owner, Object controller, 
      Object methodCall, Object argsLock, boolean isRemoteCall, 
      int loggedParamsCount) {
    PrivilegedActionArguments obj = (PrivilegedActionArguments)pool.getObject();
    obj.set(owner, controller, methodCall, argsLock, isRemoteCall, 
        loggedParamsCount);
    return obj;
  }

  /** Releases {@link PrivilegedActionArguments} objects into pool . */
  public void release(PrivilegedActionArguments obj) {
    // Cleared before returning to the pool so a released object holds no references to the
    // previous call's owner or arguments.
    obj.clear();
    pool.releaseObject(obj);
  }


}
