/*
 * Wraps one integer limit assigned in the constructor and returned unchanged by the getter;
 * DomoveaService exposes it via getVariableConfiguration.
 */
package com.welvera.domovea.system.application.configurations;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class VariableConfiguration {
  private int maximumNumberVariable;

  @Constructor("maximumNumberVariable")
  public VariableConfiguration(int maximumNumberVariable) {
    this.maximumNumberVariable = maximumNumberVariable;
  }

  /**
   * @return the maximumNumberVariable
   */
  public int getMaximumNumberVariable() {
    return maximumNumberVariable;
  }
}
