/*
 * JAXB mapping of a manual-sequence element that carries only an id and no outgoing transitions.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Start")
public class FinalV1 implements ManualSequenceElementV1 {

  @XmlAttribute(name = "id")
  private String id;

  @Override
  public String getId() {
    return id;
  }

  @Override
  public List<TransitionV1> getAllTransitions() {
    // Always a new empty list, and below a null next transition, since this element holds no
    // transition data.
    return new ArrayList<>();
  }

  @Override
  public TransitionV1 getTransitionForNextElement() {
    return null;
  }

}
