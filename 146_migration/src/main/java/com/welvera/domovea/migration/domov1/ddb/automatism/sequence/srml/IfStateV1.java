/*
 * JAXB mapping of an If element in a manual sequence, holding a condition plus optional Then and
 * Else branches, each of which may carry a transition. The branch transitions are exposed one at a
 * time and as a combined list. The next element is always taken from the Then branch.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "If")
public class IfStateV1 implements ManualSequenceElementV1 {

  @XmlAttribute(name = "id")
  private String id;
  @XmlElement(name = "Cond")
  private ConditionElementV1 conditionElement;
  @XmlElement(name = "Then")
  private ThenElementV1 thenElement;
  @XmlElement(name = "Else")
  private ElseElementV1 elseElement;

  @Override
  public String getId() {
    return id;
  }

  public ConditionElementV1 getCondition() {
    return conditionElement;
  }

  public TransitionV1 getThenTransition() {
    return thenElement != null ? thenElement.getTransition() : null;
  }

  public TransitionV1 getElseTransition() {
    return elseElement != null ? elseElement.getTransition() : null;
  }

  @Override
  public List<TransitionV1> getAllTransitions() {
    // Then comes before Else; a missing branch or a branch with no transition is left out, so the
    // list holds zero, one or two entries.
    List<TransitionV1> result = new ArrayList<>();
    TransitionV1 transThen = thenElement != null ? thenElement.getTransition() : null;
    if(transThen != null) {
      result.add(transThen);
    }
    TransitionV1 transElse = elseElement != null ? elseElement.getTransition() : null;
    if(transElse != null) {
      result.add(transElse);
    }
    return result;
  }

  @Override
  public TransitionV1 getTransitionForNextElement() {
    return getThenTransition();
  }

}
