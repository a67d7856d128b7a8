/*
 * JAXB mapping of a SequenceAction element holding an integer sequenceID attribute and Param
 * entries, from which the action code is parsed.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SequenceAction")
public class SequenceStateV1 {

  private static final String KEY_ACTION = "Action";

  @XmlAttribute(name = "sequenceID")
  private int sequenceId;
  @XmlElementWrapper(name = "Params")
  @XmlElement(name = "Param")
  private List<ParameterV1> parameters;

  public int getSequenceId() {
    return sequenceId;
  }

  public Integer getAction() {
    Integer result = null;
    if(this.parameters != null) {
      for (ParameterV1 parameterV1 : this.parameters) {
        if(KEY_ACTION.equals(parameterV1.getName())) {
          // The last Action parameter wins and none gives null; a non-integer value makes
          // Integer.parseInt throw NumberFormatException.
          result = Integer.parseInt(parameterV1.getValue());
        }
      }
    }
    return result;
  }
  
}
