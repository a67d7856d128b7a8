/*
 * JAXB holder for an Operand element with three optional children, one per operation kind. Each
 * getter returns its child or null when that child is absent, and nothing here enforces that only
 * one of them is set.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Elément de type Operand : opération booléenne, comparaison de date/heure ou comparaison.
 */
@XmlRootElement(name = "Operand")
public class OperandV1 {

  @XmlElement(name = "BooleanOperation")
  private BooleanOperationV1 booleanOperation;
  @XmlElement(name = "DateTimeComparisonOperation")
  private DateTimeComparisonOperationV1 dateTimeComparisonOperation;
  @XmlElement(name = "ComparisonOperation")
  private ComparisonOperationV1 comparisonOperation;

  public BooleanOperationV1 getBooleanOperation() {
    return booleanOperation;
  }

  public DateTimeComparisonOperationV1 getDateTimeComparisonOperation() {
    return this.dateTimeComparisonOperation;
  }

  public ComparisonOperationV1 getComparisonOperation() {
    return comparisonOperation;
  }

}
