package com.welvera.knxbridge.processor;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Collection;

/**
 * Handles changes for one bridge configuration in both directions; firstEvent forces propagation
 * even when values are equal.
 */
public interface Processor {

  /** Processes change event in the FunctionalItem Space. */
  void processFunctionalItemChange(FunctionalItem functionalItem, Object functionalItemPropertyValue, boolean firstEvent);

  /** Processes change event in the KNX Bus. */
  void processDatapointChange(
      L_Data_cEMI cemiFrame, Collection<FunctionalItem> functionalItemCollection, boolean firstEvent);

  /**
   * For each new FI events should skip processing if they are in the short period from the first
   * event, if the processor implementation allows.
   */
  boolean skipNewEventsInShortPeriod();

}
