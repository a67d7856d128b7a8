/*
 * Adds call tracing to OAT without changing its behaviour. Each overridden method reports its
 * class and method name to Pin.enter, delegates to the superclass and calls Pin.leave on return.
 * On a RuntimeException or Error it passes the throwable to Pin.enter, calls Pin.leave and
 * rethrows the same object. The service object is traced the same way, because newOATServiceImpl
 * hands out D_OATServiceImpl instead of the plain implementation. DebugClasses.createOAT builds
 * this class in place of OAT when Pin.debug is set, so all state and logic stay in OAT.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.application.container.ApplicationContainer;
import com.zalnoren.mbs.services.application.container.ApplicationMetadata;
import com.zalnoren.mbs.services.application.container.OATService;

import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Debug derivation of {@link OAT}.
 */
class D_OAT extends OAT {
  /**
   * Traced form of the OAT service. Its four overrides register and unregister applications and
   * add and remove instances purely through the superclass, so a service method added to
   * OAT.OATServiceImpl is untraced here until it gets a matching wrapper.
   */
  protected class D_OATServiceImpl extends OAT.OATServiceImpl {

    protected D_OATServiceImpl() {
      super();
    }

    /**
     * The two catch clauses cover the unchecked throwables this signature allows. Their trace
     * calls run before the rethrow, so the failure is recorded while the original exception still
     * reaches the caller.
     */
    public void addInstance(ApplicationMetadata appMetadata, Object appInstance, String instanceId, Map startupArguments) {
      Pin.enter("D_OATServiceImpl", "addInstance");
      try {
        super.addInstance(appMetadata, appInstance, instanceId, startupArguments);
      } catch (RuntimeException e) {
        Pin.enter(e);
        Pin.leave();
        throw e;
      } catch (Error e) {
        Pin.enter(e);
        Pin.leave();
        throw e;
      }
      Pin.leave();
    }

    /**
     * The result is held in r so that Pin.leave can run after the superclass returns and before
     * the value goes back to the caller.
     */
    public ApplicationMetadata registerApplication(String appClass, Bundle appBundle, String appId, ApplicationContainer container) {
      Pin.enter("D_OATServiceImpl", "registerApplication");
      ApplicationMetadata r;
      try {
        r = super.registerApplication(appClass, appBundle, appId, container);
      } catch (RuntimeException e) {
        Pin.enter(e);
        Pin.leave();
        throw e;
      } catch (Error e) {
        Pin.enter(e);
        Pin.leave();
        throw e;
      }
      Pin.leave();
      return r;
    }

    public void removeInstance(ApplicationMetadata appMetadata, Object appInstance) {
      Pin.enter("D_OATServiceImpl", "removeInstance");
      try {
        super.removeInstance(appMetadata, appInstance);
      } catch (RuntimeException e) {
        Pin.enter(e);
        Pin.leave();
        throw e;
      } catch (Error e) {
        Pin.enter(e);
        Pin.leave();
        throw e;
      }
      Pin.leave();
    }

    public void unregisterApplication(ApplicationMetadata appMetadata) {
      Pin.enter("D_OATServiceImpl", "unregisterApplication");
      try {
        super.unregisterApplication(appMetadata);
      } catch (RuntimeException e) {
        Pin.enter(e);
        Pin.leave();
        throw e;
      } catch (Error e) {
        Pin.enter(e);
        Pin.leave();
        throw e;
      }
      Pin.leave();
    }
  }

  /**
   * Passes the framework access straight to OAT; nothing is traced at construction.
   */
  protected D_OAT(FrameworkAccess fwa) {
    super(fwa);
  }

  /**
   * Overrides the factory OAT uses for its service object, which is how the traced service
   * replaces the plain one.
   */
  protected OATService newOATServiceImpl() {
    return new D_OATServiceImpl();
  }

  protected void delInstance(ApplicationMetadata appMetadata, Object appInstance) {
    Pin.enter("D_OAT", "delInstance");
    try {
      super.delInstance(appMetadata, appInstance);
    } catch (RuntimeException e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    } catch (Error e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    }
    Pin.leave();
  }

  protected void destroy() {
    Pin.enter("D_OAT", "destroy");
    try {
      super.destroy();
    } catch (RuntimeException e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    } catch (Error e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    }
    Pin.leave();
  }

  /**
   * Reported to Pin under the name getFramework rather than getContextMap, so trace output for
   * this method carries that label.
   */
  protected Hashtable getContextMap() {
    Pin.enter("D_OAT", "getFramework");
    Hashtable r;
    try {
      r = super.getContextMap();
    } catch (RuntimeException e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    } catch (Error e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    }
    Pin.leave();
    return r;
  }

  protected OATService getService() {
    Pin.enter("D_OAT", "getService");
    OATService r;
    try {
      r = super.getService();
    } catch (RuntimeException e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    } catch (Error e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    }
    Pin.leave();
    return r;
  }

  protected void newInstance(ApplicationMetadata appMetadata, Object appInstance, String instanceId, Map startupArguments) {
    Pin.enter("D_OAT", "newInstance");
    try {
      super.newInstance(appMetadata, appInstance, instanceId, startupArguments);
    } catch (RuntimeException e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    } catch (Error e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    }
    Pin.leave();
  }

  protected Hashtable readBundleMetadatas(Bundle bundle) {
    Pin.enter("D_OAT", "readBundleMetadatas");
    Hashtable r;
    try {
      r = super.readBundleMetadatas(bundle);
    } catch (RuntimeException e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    } catch (Error e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    }
    Pin.leave();
    return r;
  }

  protected ApplicationMetadata regApp(String appClass, Bundle appBundle, String appId, ApplicationContainer container) {
    Pin.enter("D_OAT", "regApp");
    ApplicationMetadata r;
    try {
      r = super.regApp(appClass, appBundle, appId, container);
    } catch (RuntimeException e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    } catch (Error e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    }
    Pin.leave();
    return r;
  }

  protected void unregApp(ApplicationMetadata appMetadata) {
    Pin.enter("D_OAT", "unregApp");
    try {
      super.unregApp(appMetadata);
    } catch (RuntimeException e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    } catch (Error e) {
      Pin.enter(e);
      Pin.leave();
      throw e;
    }
    Pin.leave();
  }

  /**
   * Overload taking only the instance. It is traced under the same name, delInstance, as the
   * two-argument form, so trace output alone does not tell the two apart.
   */
  protected void delInstance(Object appInstance) {
    Pin.enter("D_OAT", "delInstance");
    try {
      super.delInstance(appInstance);
    } catch (RuntimeException rte) {
      Pin.enter(rte);
      Pin.leave();
      throw rte;
    } catch (Error er) {
      Pin.enter(er);
      Pin.leave();
      throw er;
    }
    Pin.leave();
  }

  /**
   * The per-bundle cache methods, here and below, are traced separately, so a lookup, a store or a
   * clear on a bundle each produces its own enter and leave.
   */
  protected Hashtable getCachedMetas(Bundle b) {
    Pin.enter("D_OAT", "getCachedMetas");
    Hashtable r;
    try {
      r = super.getCachedMetas(b);
    } catch (RuntimeException rte) {
      Pin.enter(rte);
      Pin.leave();
      throw rte;
    } catch (Error er) {
      Pin.enter(er);
      Pin.leave();
      throw er;
    }
    Pin.leave();
    return r;
  }

  protected void cacheMetas(Bundle b, Hashtable m) {
    Pin.enter("D_OAT", "cacheMetas");
    try {
      super.cacheMetas(b, m);
    } catch (RuntimeException rte) {
      Pin.enter(rte);
      Pin.leave();
      throw rte;
    } catch (Error er) {
      Pin.enter(er);
      Pin.leave();
      throw er;
    }
    Pin.leave();
  }

  protected void clearCache(Bundle b) {
    Pin.enter("D_OAT", "clearCache");
    try {
      super.clearCache(b);
    } catch (RuntimeException rte) {
      Pin.enter(rte);
      Pin.leave();
      throw rte;
    } catch (Error er) {
      Pin.enter(er);
      Pin.leave();
      throw er;
    }
    Pin.leave();
  }

  /**
   * Wraps the superclass getter for the OatJob and passes the returned job through unchanged.
   */
  protected OatJob getJob() {
    Pin.enter("D_OAT", "getJob");
    OatJob r;
    try {
      r = super.getJob();
    } catch (RuntimeException rte) {
      Pin.enter(rte);
      Pin.leave();
      throw rte;
    } catch (Error er) {
      Pin.enter(er);
      Pin.leave();
      throw er;
    }
    Pin.leave();
    return r;
  }
}
