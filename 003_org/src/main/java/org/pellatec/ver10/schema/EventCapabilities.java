/*
 * Reports three optional event support flags and the XAddr string. Each flag is a boxed Boolean
 * read through an is-prefixed getter, so it has three states: true, false, or null when the
 * element was absent.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's EventCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "EventCapabilities")
public class EventCapabilities {

  /**
   * Field names start with lower-case ws while the accessors keep upper-case WS, as in
   * isWSPullPointSupport.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "WSPausableSubscriptionManagerInterfaceSupport")
  protected Boolean wsPausableSubscriptionManagerInterfaceSupport;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "WSPullPointSupport")
  protected Boolean wsPullPointSupport;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "WSSubscriptionPolicySupport")
  protected Boolean wsSubscriptionPolicySupport;

  /**
   * Stored as plain text with no parsing or format check; null when absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "XAddr")
  protected String xAddr;

  /**
   * Returns Boolean, not boolean: writing if (isWSPullPointSupport()) unboxes and throws
   * NullPointerException when the flag is null, whereas Boolean.TRUE.equals(...) treats null as
   * false.
   */
  public Boolean isWSPausableSubscriptionManagerInterfaceSupport() {
    return wsPausableSubscriptionManagerInterfaceSupport;
  }

  public void setWSPausableSubscriptionManagerInterfaceSupport(Boolean value) {
    wsPausableSubscriptionManagerInterfaceSupport = value;
  }

  public Boolean isWSPullPointSupport() {
    return wsPullPointSupport;
  }

  public void setWSPullPointSupport(Boolean value) {
    wsPullPointSupport = value;
  }

  public Boolean isWSSubscriptionPolicySupport() {
    return wsSubscriptionPolicySupport;
  }

  public void setWSSubscriptionPolicySupport(Boolean value) {
    wsSubscriptionPolicySupport = value;
  }

  public String getXAddr() {
    return xAddr;
  }

  public void setXAddr(String value) {
    xAddr = value;
  }
}
