/*
 * Root JAXB mapping of a Sequence document, with optional triggers, an automatic sequence and a
 * manual sequence as child elements.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configuration d'un scenario au format SRML.
 */
@XmlRootElement(name = "Sequence")
public class SrmlConfigurationV1 {

  @XmlElement(name="SequenceTriggers")
  private SequenceTriggersV1 sequenceTriggers;
  @XmlElement(name="AutomaticSequence")
  private AutomaticSequenceV1 automaticSequence;
  @XmlElement(name="ManualSequence")
  private ManualSequenceV1 manualSequence;

  public List<EventPendingV1> getEventsPending() {
    // Delegates to the triggers' copy and falls back to an empty list, whereas the two sequence
    // getters below return null when their element is absent.
    return this.sequenceTriggers != null ? this.sequenceTriggers.getEventsPending() : new ArrayList<>();
  }

  public AutomaticSequenceV1 getAutomaticSequence() {
    return automaticSequence;
  }

  public ManualSequenceV1 getManualSequence() {
    return manualSequence;
  }
  
}
