/*
 * JAXB mapping of a FieldBusAction XML element whose settings live only in its Param list. Typed
 * getters scan that list by parameter name to pull out the expression value and a numeric
 * location.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FieldBusAction")
public class FieldBusStateV1 extends AbstractFieldBusElement {

  private static final String KEY_EXPR = "expr";
  private static final String KEY_LOCATION = "location";
  private static final String VALUE_USE_VARIABLE = "useVariable";

  @XmlElementWrapper(name = "Params")
  @XmlElement(name = "Param")
  private List<ParameterV1> parameters;

  @Override
  public List<ParameterV1> getParameters() {
    return this.parameters != null ? new ArrayList<>(this.parameters) : new ArrayList<>();
  }

  /**
   * Scans every parameter without stopping, so when several are named expr the last one's value
   * wins; returns null if there are none or no Params.
   */
  public String getValue() {
    String result = null;
    if (this.parameters != null) {
      for (ParameterV1 parameterV1 : this.parameters) {
        if(KEY_EXPR.equals(parameterV1.getName())) {
          result = parameterV1.getValue();
        }
      }
    }
    return result;
  }

  /**
   * True only when the expr parameter's value is exactly useVariable.
   */
  public boolean useVariable() {
    return VALUE_USE_VARIABLE.equals(getValue());
  }

  public Integer getLocation() {
    Integer result = null;
    if (this.parameters != null) {
      for (ParameterV1 parameterV1 : this.parameters) {
        if(KEY_LOCATION.equals(parameterV1.getName())) {
          // Last location wins; "12" gives 12, while a null or non-decimal value such as "12a"
          // makes Integer.parseInt throw NumberFormatException.
          result = Integer.parseInt(parameterV1.getValue());
        }
      }
    }
    return result;
  }

}
