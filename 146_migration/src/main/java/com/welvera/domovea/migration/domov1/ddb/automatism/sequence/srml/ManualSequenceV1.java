/*
 * Maps a ManualSequence XML element onto one mixed list of sequence elements, where JAXB picks the
 * Java type from each child's element name. Lookups stream over that list: by type for the Start
 * and Final elements and for EventPending presence, by id for any element, and by target to count
 * how many transitions across all elements lead to a given id.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ManualSequence")
public class ManualSequenceV1 {

  /**
   * The element name decides the class, and the list keeps document order, which decides which
   * Start or Final is found first.
   */
  @XmlElements({
          @XmlElement(name = "Start", type = StartV1.class),
          @XmlElement(name = "State", type = StateV1.class),
          @XmlElement(name = "If", type = IfStateV1.class),
          @XmlElement(name = "While", type = WhileStateV1.class),
          @XmlElement(name = "ExtendedNotification", type = ExtendedNotificationStateV1.class),
          @XmlElement(name = "EventPending", type = EventPendingV1.class),
          @XmlElement(name = "Final", type = FinalV1.class),
  })
  private List<ManualSequenceElementV1> elements;

  public StartV1 getStart() {
    // Null when no elements were parsed or none is a StartV1; when there are several, the first in
    // document order is returned.
    Optional<ManualSequenceElementV1> element = this.elements != null
            ? this.elements.stream().filter(e -> e instanceof StartV1).findFirst()
            : null;
    return element != null && element.isPresent() ? (StartV1) element.get() : null;
  }

  public FinalV1 getFinal() {
    Optional<ManualSequenceElementV1> element = this.elements != null
            ? this.elements.stream().filter(e -> e instanceof FinalV1).findFirst()
            : null;
    return element != null && element.isPresent() ? (FinalV1) element.get() : null;
  }

  public boolean hasEventPendingElements() {
    return this.elements != null ? this.elements.stream().anyMatch(e -> e instanceof EventPendingV1) : false;
  }

  public ManualSequenceElementV1 getElement(String id) {
    ManualSequenceElementV1 result = null;
    if (id != null && this.elements != null) {
      Optional<ManualSequenceElementV1> element = this.elements.stream().
              filter(s -> id.equals(s.getId())).
              findFirst();
      if (element.isPresent()) {
        result = element.get();
      }
    }
    return result;
  }

  public long getTransitionCount(String id) {
    long result = 0;
    // Counts incoming transitions: with elements A and B each holding one transition targeting s3,
    // getTransitionCount("s3") returns 2; a null or empty id, or no elements, gives 0.
    if (id != null && !id.isEmpty() && this.elements != null) {
      List<TransitionV1> allTransitions = this.elements.stream().
              flatMap(i -> i.getAllTransitions().stream()).
              collect(Collectors.toList());
      result = allTransitions.stream().
              filter(t -> id.equals(t.getTarget())).
              count();
    }
    return result;
  }

}
