/*
 * Chooses at creation time between the plain and traced versions of Metadata and OAT by testing
 * Pin.debug, and traces the construction itself only in the traced case.
 */
package com.zalnoren.mbs.impl.services.application.container;

import com.zalnoren.mbs.framework.access.FrameworkAccess;

import org.osgi.framework.Bundle;

/**
 * A helper class allowing creating debug derivations of application classes.
 */
class DebugClasses {
  /**
   * Pin.debug is tested on each call, so changing it affects only objects created afterwards. The
   * constructor arguments are passed through unchanged in both branches.
   */
  static Metadata createMetadata(String appClass, AppServiceReferenceImpl refs[], Bundle appBundle, OAT oat) {
    Metadata result;
    if (Pin.debug) {
      Pin.enter("D_Metadata", "createMetadata");
      try {
        result = new D_Metadata(appClass, refs, appBundle, oat);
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
    } else {
      result = new Metadata(appClass, refs, appBundle, oat);
    }
    return result;
  }

  static OAT createOAT(FrameworkAccess fwa) {
    OAT result;
    if (Pin.debug) {
      Pin.enter("DebugClasses", "createOAT");
      try {
        result = new D_OAT(fwa);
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
    } else {
      result = new OAT(fwa);
    }
    return result;
  }
}
