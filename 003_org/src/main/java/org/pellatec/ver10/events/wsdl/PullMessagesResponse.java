/*
 * Carries the notification messages returned by one PullMessages call of the events service; the
 * message holder type comes from the imported notification package.
 */
package org.pellatec.ver10.events.wsdl;

import java.util.ArrayList;
import java.util.List;
import org.pellatec.ver10.schema.*;
import org.oasis_open.docs.wsn.b_2.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's PullMessagesResponse element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "PullMessagesResponse")
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "PullMessagesResponse")
public class PullMessagesResponse {

  /**
   * One entry per NotificationMessage child element, in document order.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/events/wsdl", name = "NotificationMessage")
  protected List<NotificationMessageHolderType> notificationMessage;

  /**
   * Creates an empty list on first use, so callers never see null. A reply is built by adding to
   * the returned list.
   */
  public List<NotificationMessageHolderType> getNotificationMessage() {
    if (notificationMessage == null) {
      notificationMessage = new ArrayList<NotificationMessageHolderType>();
    }
    return notificationMessage;
  }
}
