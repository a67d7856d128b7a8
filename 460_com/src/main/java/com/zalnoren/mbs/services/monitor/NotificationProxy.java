/*
 * Sends one notification with alert items for a resource path, type and topic.
 */
package com.zalnoren.mbs.services.monitor;

public interface NotificationProxy {

  void sendNotification(String resourcePath, int type, String topic, AlertItemProxy[] props) throws Exception;
}
