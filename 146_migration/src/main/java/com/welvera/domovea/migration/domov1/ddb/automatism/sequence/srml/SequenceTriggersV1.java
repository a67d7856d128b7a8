/*
 * JAXB mapping of SequenceTriggers, collecting EventPending children inside an EventTriggers
 * wrapper.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SequenceTriggers")
public class SequenceTriggersV1 {

  @XmlElementWrapper(name = "EventTriggers")
  @XmlElement(name = "EventPending")
  private List<EventPendingV1> eventsPending;

  public List<EventPendingV1> getEventsPending() {
    // Returns a copy, or an empty list when the wrapper is absent, so callers never receive null.
    return this.eventsPending != null ? new ArrayList<>(this.eventsPending) : new ArrayList<>();
  }

}
