package com.zalnoren.mbs.services.cm.util;

/**
  * Defines an interface of object that may be notified through a dispatcher.
  */
public interface CallbackObject{
  /**
    * Callback for the event to occur.
    * @param notificationData instance associated with the notification data.
    */
  void callBack(Object... notificationData);

}
