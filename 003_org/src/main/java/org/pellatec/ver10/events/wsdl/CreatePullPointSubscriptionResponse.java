/*
 * Reply to a pull-point subscription request. It holds the device's current time, a reference to
 * the created subscription and that subscription's termination time. The accessors hand out the
 * same objects they store, so a caller who changes a returned calendar also changes this instance.
 */
package org.pellatec.ver10.events.wsdl;

import javax.xml.datatype.XMLGregorianCalendar;
import org.pellatec.ver10.schema.*;
import org.oasis_open.docs.wsn.b_2.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's CreatePullPointSubscriptionResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "CreatePullPointSubscriptionResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "CreatePullPointSubscriptionResponse")
public class CreatePullPointSubscriptionResponse {

  /**
   * This value and terminationTime are both XML Schema dateTime values from one reply. Subtracting
   * one from the other gives the lifetime on the device's own clock; for example, 10:00:00 and
   * 10:01:00 give one minute.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "CurrentTime")
  protected XMLGregorianCalendar currentTime;

  /**
   * The field is declared with the fully qualified PullPointEndpointReference type, so JAXB must
   * also be able to bind that class when it builds a context for this one.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "SubscriptionReference")
  protected com.zalnoren.mbs.impl.services.onvif.data.PullPointEndpointReference subscriptionReference;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "TerminationTime")
  protected XMLGregorianCalendar terminationTime;

  public XMLGregorianCalendar getCurrentTime() {
    return currentTime;
  }

  public void setCurrentTime(XMLGregorianCalendar value) {
    currentTime = value;
  }

  public com.zalnoren.mbs.impl.services.onvif.data.PullPointEndpointReference getSubscriptionReference() {
    return subscriptionReference;
  }

  public void setSubscriptionReference(com.zalnoren.mbs.impl.services.onvif.data.PullPointEndpointReference value) {
    subscriptionReference = value;
  }

  public XMLGregorianCalendar getTerminationTime() {
    return terminationTime;
  }

  public void setTerminationTime(XMLGregorianCalendar value) {
    terminationTime = value;
  }
}
