/*
 * Carries two integer limits, group count and topology level, fixed at construction since the
 * class has no setters; DomoveaService exposes it via getHomeItemConfiguration.
 */
package com.welvera.domovea.system.application.configurations;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class HomeItemConfiguration {
  private int maximumNumberHomeitemGroups;
  private int maximumTopologyLevel;

  /**
   * Name order mirrors the parameter list; swapping the two ints at a call site still compiles
   * without warning.
   */
  @Constructor({ "maximumNumberHomeitemGroups", "maximumTopologyLevel" })
  public HomeItemConfiguration(int maximumNumberHomeitemGroups, int maximumTopologyLevel) {
    this.maximumNumberHomeitemGroups = maximumNumberHomeitemGroups;
    this.maximumTopologyLevel = maximumTopologyLevel;
  }

  /**
   * @return the maximumNumberHomeitemGroups
   */
  public int getMaximumNumberHomeitemGroups() {
    return maximumNumberHomeitemGroups;
  }

  /**
   * @return the maximumTopologyLevel
   */
  public int getMaximumTopologyLevel() {
    return maximumTopologyLevel;
  }
}
