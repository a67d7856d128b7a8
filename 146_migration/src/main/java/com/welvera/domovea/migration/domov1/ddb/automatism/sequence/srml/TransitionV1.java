/*
 * Holds a Transition element's target and type attributes, the link that StateV1, ThenElementV1
 * and WhileStateV1 expose; a missing attribute reads as null.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Transition")
public class TransitionV1 {

    @XmlAttribute(name = "target")
    private String target;
    
    @XmlAttribute(name = "type")
    private String type;
    
    public String getTarget() {
		return this.target;
	}
    
    public String getType() {
		return this.type;
	}
}
