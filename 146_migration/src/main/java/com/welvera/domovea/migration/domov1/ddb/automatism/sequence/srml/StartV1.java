/*
 * JAXB mapping of the Start element of a manual sequence, holding id, target and type attributes.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Start")
public class StartV1 implements ManualSequenceElementV1 {

  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "target")
  private String target;
  @XmlAttribute(name = "type")
  private String type;

  @Override
  public String getId() {
    return id;
  }

  public String getTarget() {
    return this.target;
  }

  public String getType() {
    return type;
  }

  @Override
  public List<TransitionV1> getAllTransitions() {
    // Reports no transitions even though it has a target attribute, so getTransitionCount in
    // ManualSequenceV1 does not count a Start's target as an incoming transition.
    return new ArrayList<>();
  }

  @Override
  public TransitionV1 getTransitionForNextElement() {
    return null;
  }
  
}
