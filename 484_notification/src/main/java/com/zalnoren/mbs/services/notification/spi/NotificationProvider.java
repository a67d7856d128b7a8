package com.zalnoren.mbs.services.notification.spi;

import com.zalnoren.mbs.services.notification.Notification;
import com.zalnoren.mbs.services.notification.NotificationException;

/**
 * The notification provider service that transfers a message.
 * 
 */
public interface NotificationProvider {

	/**
	 * The provider type service property.
	 */
	public final static String PROVIDER_TYPE = "provider.type";

	/**
	 * Notifies the administrators about an important event. The exact format of the notification
	 * depends on the type of the notification provider service.
	 * 
	 * @param notification the message that represents the notification.
	 * @param recipients a list of recipients that can be e-mail addresses, host names, etc.
	 * @throws NotificationException forwarded exception.
	 */
	void send(Notification notification, String[] recipients) throws NotificationException;

}
