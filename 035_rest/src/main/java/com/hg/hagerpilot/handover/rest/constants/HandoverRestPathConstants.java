package com.hg.hagerpilot.handover.rest.constants;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * Paths for REST service.
 */
public class HandoverRestPathConstants {

  /**
   * Every handover REST resource path hangs off this base, so changing it moves the whole public
   * API.
   */
  public static final String HANDOVER_API_PATH = "/API/handover";

  /**
   * Private constructor to hide implicit one
   */
  @CoverageIgnore(reason = "trivial")
  private HandoverRestPathConstants() {
  }
}
