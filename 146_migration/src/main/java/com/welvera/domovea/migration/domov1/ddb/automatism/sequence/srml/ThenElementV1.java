/*
 * Wraps the Transition child of a Then element; getTransition returns null when that child is
 * absent.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Then")
public class ThenElementV1 {

    @XmlElement(name = "Transition")
    private TransitionV1 transition;
    
    public TransitionV1 getTransition() {
		return this.transition;
	}
}
