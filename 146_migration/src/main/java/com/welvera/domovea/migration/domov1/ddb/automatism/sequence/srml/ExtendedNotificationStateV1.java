/*
 * Maps an ExtendedNotification XML element of a manual sequence onto an object through JAXB,
 * holding its id, timeout, timeout action, attachments and a list of button transitions. Each
 * button transition is keyed by a button id. The public lookups for Yes, No, Ok and Cancel all go
 * through one private search over that list. The next element of the sequence comes from the Yes
 * button first, and from the Ok button when there is no Yes transition.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ExtendedNotification")
public class ExtendedNotificationStateV1 extends AbstractNotificationElementV1 implements ManualSequenceElementV1 {

  /**
   * Button ids are matched exactly against each button transition's id, so a button id of "yes" in
   * lower case matches none of these.
   */
  public static final String BUTTON_TRANSITION_ID_YES = "Yes";
  public static final String BUTTON_TRANSITION_ID_NO = "No";
  public static final String BUTTON_TRANSITION_ID_OK = "Ok";
  public static final String BUTTON_TRANSITION_ID_CANCEL = "Cancel";

  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "timeOut")
  private long timeout;
  @XmlAttribute(name = "timeoutAction")
  private String timeoutAction;
  @XmlElement(name = "Attachements")
  private AttachementsV1 attachments;
  @XmlElement(name = "ButtonTransition")
  private List<ButtonTransitionV1> buttonTransitions;

  @Override
  public String getId() {
    return id;
  }

  @Override
  public long getTimeout() {
    return timeout;
  }

  public String getTimeoutAction() {
    return timeoutAction;
  }

  public boolean hasCameras() {
    return this.attachments != null && this.attachments.hasCameras();
  }

  @Override
  public List<TransitionV1> getAllTransitions() {
    // Returns a fresh list with one entry per button, in document order; a null or empty button
    // list gives an empty list.
    return this.buttonTransitions != null && !this.buttonTransitions.isEmpty() ? new ArrayList<>(this.buttonTransitions.stream().map(b -> b.getTransition()).collect(Collectors.toList())) : new ArrayList<>();
  }

  public boolean hasActionsToExecute() {
    // True only when a Yes button transition exists, so an element with only Ok or Cancel buttons
    // reports no actions.
    return getTransitionForElementYes() != null;
  }

  @Override
  public TransitionV1 getTransitionForNextElement() {
    // Yes wins: with both Yes and Ok present the Yes transition is returned, and with neither the
    // result is null.
    TransitionV1 result = getTransitionForElementYes();
    return result == null ? getTransitionForElementOk() : result;
  }

  public TransitionV1 getTransitionForElementYes() {
    return getTransitionForElement(BUTTON_TRANSITION_ID_YES);
  }

  public TransitionV1 getTransitionForElementNo() {
    return getTransitionForElement(BUTTON_TRANSITION_ID_NO);
  }

  public TransitionV1 getTransitionForElementOk() {
    return getTransitionForElement(BUTTON_TRANSITION_ID_OK);
  }

  public TransitionV1 getTransitionForElementCancel() {
    return getTransitionForElement(BUTTON_TRANSITION_ID_CANCEL);
  }

  /**
   * Returns the transition of the first button whose id equals the given id, or null when no
   * buttons were parsed or none match.
   */
  private TransitionV1 getTransitionForElement(String idToFilter) {
    if (this.buttonTransitions == null) {
      return null;
    }
    Optional<ButtonTransitionV1> element = this.buttonTransitions.stream().filter(b -> idToFilter.equals(b.getId())).
            findFirst();
    return element.isPresent() ? element.get().getTransition() : null;
  }

}
