/*
 * Maps a While element that JAXB fills from a Cond child, a Loop child and the While's own
 * Transition child. The loop body's transition is reached through the Loop element. getTransition
 * and getTransitionForNextElement both return the While's own Transition instead.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "While")
public class WhileStateV1 implements ManualSequenceElementV1 {

	@XmlAttribute(name = "id")
	private String id;
	
	@XmlElement(name = "Cond")
	private ConditionElementV1 conditionElement;
	
	@XmlElement(name = "Loop")
	private LoopElementV1 loopElement;
	
	@XmlElement(name = "Transition")
	private TransitionV1 transition;
	
	public String getId() {
		return this.id;
	}
	
	public ConditionElementV1 getCondition() {
		return this.conditionElement;
	}
	
	/**
	 * Null when either the Loop child or its transition is absent.
	 */
	public TransitionV1 getLoopTransition() {
		return this.loopElement != null ? this.loopElement.getTransition() : null;
	}
	
	/**
	 * Puts the loop transition first, then the While's own transition. Absent ones are skipped, so
	 * the list holds zero, one or two entries.
	 */
	public List<TransitionV1> getAllTransitions() {
		List<TransitionV1> result = new ArrayList<>();

		TransitionV1 loopTransition = this.loopElement != null ? this.loopElement.getTransition() : null;;
		if (loopTransition != null) {
			result.add(loopTransition);
		}
		
		TransitionV1 nextTransition = this.getTransition();
		if (nextTransition != null) {
			result.add( nextTransition);
		}
		
		return result;
	}
	
	public TransitionV1 getTransition() {
		return this.transition;
	}
	
	public TransitionV1 getTransitionForNextElement() {
		return this.getTransition();
	}
}
