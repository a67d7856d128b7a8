/*
 * Groups seven integer limits on sequences, domograms and their trigger, condition and action
 * descriptors, including two nesting levels. Each value is written once by the constructor and the
 * class offers only getters, so an instance does not change after creation; DomoveaService returns
 * it from getSequenceConfiguration.
 */
package com.welvera.domovea.system.application.configurations;

import com.zalnoren.mbs.services.fim.annotations.Constructor;

public class SequenceConfiguration {
  private int maximumNumberSequence;
  private int maximumNumberDomogram;
  /**
   * Independent of the equally named fields in HomeStatusConfiguration and
   * TariffScheduledConfiguration; the three can hold different numbers.
   */
  private int maximumNumberTriggerDescriptors;
  private int maximumNumberConditionDescriptors;
  private int maximumLevelNestingConditionDescriptors;
  private int maximumLevelNestingActionDescriptors;
  private int maximumNumberActionDescriptors;

  /**
   * Names follow parameter order, which puts maximumNumberActionDescriptors last, after both
   * nesting levels rather than beside the condition count; with seven int parameters a misplaced
   * argument still compiles, so check call sites against this list.
   */
  @Constructor({
          "maximumNumberSequence",
          "maximumNumberDomogram",
          "maximumNumberTriggerDescriptors",
          "maximumNumberConditionDescriptors",
          "maximumLevelNestingConditionDescriptors",
          "maximumLevelNestingActionDescriptors",
          "maximumNumberActionDescriptors"
  })
  public SequenceConfiguration(
          int maximumNumberSequence,
          int maximumNumberDomogram,
          int maximumNumberTriggerDescriptors,
          int maximumNumberConditionDescriptors,
          int maximumLevelNestingConditionDescriptors,
          int maximumLevelNestingActionDescriptors,
          int maximumNumberActionDescriptors) {
    // Plain copies with no bounds check; zero or negative arguments are stored as given.
    this.maximumNumberSequence = maximumNumberSequence;
    this.maximumNumberDomogram = maximumNumberDomogram;
    this.maximumNumberTriggerDescriptors = maximumNumberTriggerDescriptors;
    this.maximumNumberConditionDescriptors = maximumNumberConditionDescriptors;
    this.maximumLevelNestingConditionDescriptors = maximumLevelNestingConditionDescriptors;
    this.maximumLevelNestingActionDescriptors = maximumLevelNestingActionDescriptors;
    this.maximumNumberActionDescriptors = maximumNumberActionDescriptors;
  }

  public int getMaximumNumberSequence() {
    return maximumNumberSequence;
  }

  public int getMaximumNumberDomogram() {
    return maximumNumberDomogram;
  }

  public int getMaximumNumberTriggerDescriptors() {
    return maximumNumberTriggerDescriptors;
  }

  public int getMaximumNumberConditionDescriptors() {
    return maximumNumberConditionDescriptors;
  }

  public int getMaximumLevelNestingConditionDescriptors() {
    return maximumLevelNestingConditionDescriptors;
  }

  public int getMaximumLevelNestingActionDescriptors() {
    return maximumLevelNestingActionDescriptors;
  }

  public int getMaximumNumberActionDescriptors() {
    return maximumNumberActionDescriptors;
  }
}
