/*
 * Request body for opening a pull-point subscription. It holds an event filter and an initial
 * termination time, both bound by JAXB through the fields as children of a root element.
 */
package org.pellatec.ver10.events.wsdl;

import javax.xml.datatype.Duration;
import org.pellatec.ver10.schema.*;
import org.oasis_open.docs.wsn.b_2.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's CreatePullPointSubscription element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "CreatePullPointSubscription")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "CreatePullPointSubscription")
public class CreatePullPointSubscription {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "Filter")
  protected FilterType filter;

  /**
   * The type is an XML Schema duration rather than a timestamp, so it carries a relative span such
   * as PT60S (sixty seconds). A null value omits the element from the request.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "InitialTerminationTime")
  protected Duration initialTerminationTime;

  public FilterType getFilter() {
    return filter;
  }

  public void setFilter(FilterType value) {
    filter = value;
  }

  public Duration getInitialTerminationTime() {
    return initialTerminationTime;
  }

  public void setInitialTerminationTime(Duration value) {
    initialTerminationTime = value;
  }
}
