/*
 * JAXB mapping of a Notification element with optional camera attachments and a list of
 * notification type strings. Its timeout is not an attribute but is parsed from the timeOut
 * parameter obtained through getParameters.
 */
package com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Notification")
public class NotificationStateV1 extends AbstractNotificationElementV1 {

  private static final String KEY_TIMEOUT = "timeOut";
  private static final String NOTIFICATION_TYPE_MAIL = "MAIL";

  @XmlElement(name = "Attachements")
  private AttachementsV1 attachments;
  @XmlElementWrapper(name = "NotificationTypes")
  @XmlElement(name = "NotificationType")
  private List<String> notificationTypes;

  public boolean hasCameras() {
    return this.attachments != null && this.attachments.hasCameras();
  }

  public boolean isMailNotification() {
    // Exact, case-sensitive match on MAIL among the listed types.
    return this.notificationTypes != null && this.notificationTypes.contains(NOTIFICATION_TYPE_MAIL);
  }

  @Override
  public long getTimeout() {
    long result = 0;
    List<ParameterV1> parameters = getParameters();
    if(parameters != null) {
      for (ParameterV1 parameterV1 : parameters) {
        if(KEY_TIMEOUT.equals(parameterV1.getName())) {
          // The last timeOut parameter wins and none gives 0; a null or non-numeric value makes
          // Long.parseLong throw NumberFormatException.
          result = Long.parseLong(parameterV1.getValue());
        }
      }
    }
    return result;
  }
  
}
