/*
 * JAXB mapping of a Loop element that wraps a single Transition child, which is null when the
 * child is absent.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Loop")
public class LoopElementV1 {

  @XmlElement(name = "Transition")
  private TransitionV1 transition;

  public TransitionV1 getTransition() {
    return transition;
  }

}
