package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Event pending.
 */
@XmlRootElement(name = "EventPending")
public class EventPendingV1 implements ManualSequenceElementV1 {

    /**
     * Constructor.
     */
    public EventPendingV1() {
        // Do not need to instantiate anything
    }

    /* Fields */
    @XmlAttribute(name = "id")
    private String id;

    @XmlElement(name = "Cond")
    private ConditionV1 condition;

    /* Getters */

    /**
     * Returns the event pending's id.
     *
     * @return the event pending id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Returns the event pending's field bus event.
     *
     * @return the event pending's field bus event
     */
    public FieldBusEventV1 getFieldBusEvent() {
        FieldBusEventV1 result = null;
        // Each level is checked because any link in the chain may be missing from the XML; a
        // missing link gives null.
        if (condition != null && condition.getOperation() != null && condition.getOperation().getOperandLeft() != null) {
            result = condition.getOperation().getOperandLeft().getFieldBusEvent();
        }
        return result;
    }

    /**
     * Returns the event pending's variable event.
     *
     * @return the event pending's variable event
     */
    public VariableEventV1 getVariableEvent() {
        VariableEventV1 result = null;
        if (condition != null && condition.getOperation() != null && condition.getOperation().getOperandLeft() != null) {
            result = condition.getOperation().getOperandLeft().getVariableEvent();
        }
        return result;
    }

    /**
     * Returns the event pending's device event.
     *
     * @return the event pending's device event
     */
    public DeviceEventV1 getDeviceEvent() {
        DeviceEventV1 result = null;
        if (condition != null && condition.getOperation() != null && condition.getOperation().getOperandLeft() != null) {
            result = condition.getOperation().getOperandLeft().getDeviceEvent();
        }
        return result;
    }

    /**
     * Returns the list of all transitions ( not null ) from this element.
     *
     * @return the list of all transitions from this element
     */
    @Override
    public List<TransitionV1> getAllTransitions() {
        // Always empty and never null; this element contributes no transitions.
        return new ArrayList<>();
    }

    /**
     * Returns the transition that point to the next sequence's element.
     *
     * @return the transition for next element
     */
    @Override
    public TransitionV1 getTransitionForNextElement() {
        // Always null; this element has no next-element transition.
        return null;
    }
}
