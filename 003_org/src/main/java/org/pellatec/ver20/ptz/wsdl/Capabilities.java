/*
 * Lists a pan-tilt-zoom service's feature flags as boxed Booleans, filled by JAXB from the
 * ptz/wsdl namespace. Each flag has three states: true, false, or null when its element is absent.
 * Code that writes if (caps.isEFlip()) unboxes the value and throws NullPointerException when the
 * flag is null, so it must test for null first or compare with Boolean.TRUE.
 */
package org.pellatec.ver20.ptz.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Capabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "Capabilities")
public class Capabilities {

  /**
   * The getter is isEFlip although it returns a Boolean object; with FIELD access JAXB ignores
   * that name and binds by this annotation.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "EFlip")
  protected Boolean eFlip;

  /**
   * This field holds a flag despite its method-like name; its accessors are
   * isGetCompatibleConfigurations and setGetCompatibleConfigurations.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "GetCompatibleConfigurations")
  protected Boolean getCompatibleConfigurations;

  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "MoveStatus")
  protected Boolean moveStatus;

  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "Reverse")
  protected Boolean reverse;

  @XmlElement(namespace = "http://www.pellatec.org/ver20/ptz/wsdl", name = "StatusPosition")
  protected Boolean statusPosition;

  public Boolean isEFlip() {
    return eFlip;
  }

  public void setEFlip(Boolean value) {
    eFlip = value;
  }

  public Boolean isGetCompatibleConfigurations() {
    return getCompatibleConfigurations;
  }

  public void setGetCompatibleConfigurations(Boolean value) {
    getCompatibleConfigurations = value;
  }

  public Boolean isMoveStatus() {
    return moveStatus;
  }

  public void setMoveStatus(Boolean value) {
    moveStatus = value;
  }

  public Boolean isReverse() {
    return reverse;
  }

  public void setReverse(Boolean value) {
    reverse = value;
  }

  public Boolean isStatusPosition() {
    return statusPosition;
  }

  public void setStatusPosition(Boolean value) {
    statusPosition = value;
  }
}
