package com.welvera.domovea.notifications.services;

import com.welvera.domovea.notifications.beans.CreationNotificationBean;
import com.welvera.domovea.notifications.beans.NotificationBean;
import com.welvera.domovea.utils.services.ResettableService;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

/**
 * Exposed as a functional item; the annotations supply its name, description, version and Swagger
 * operation id prefix.
 */
@Item
@Name("Notification Manager")
@Description("Domovea FIM Notification factory and manager.")
@Version("1.0.0")
@SwaggerUID(value = "fim:notifications:NotificationAdmin", prefixOperationId = "notificationAdmin")
public interface NotificationAdmin extends FunctionalItem, ResettableService {

	@Property(access = "R")
	@Description("Determines all notification beans.")
	String PROPERTY_ALL_NOTIFICATIONS = "allNotifications";

	/**
	 * Acknowledge a notification item.
	 *
	 * @param id
	 *            the identifier of the notification.
	 * @param answer
	 *            true if answer is OK or YES, false otherwise.
	 */

	@Operation
	@Description("Acknowledge a notification item.")
	public void acknowledgeNotification(@Description("Identifier of the notification to be acknowledged.") String id, @Description("true if answer is OK or YES, false otherwise.") boolean answer);

	/**
	 * Send a notification item.
	 *
	 * @param notification
	 *            notification item to send.
	 */
	@Operation
	@Description("Send a notification item.")
	public void sendNotification(@Description("Notification to send.") CreationNotificationBean notification);

	/**
	 * Returns all notifications in notification history.
	 * 
	 * @return notifications in history.
	 */
	@Getter(PROPERTY_ALL_NOTIFICATIONS)
	public Map<String, NotificationBean> getAllNotifications();

	/**
	 * Get a notification in History
	 * 
	 * @param id
	 *            notification uid
	 * @return the notification.
	 */
	@Operation
	@Description("Get a notification in History with notification UID.")
	public NotificationBean getNotificationById(@Description("Notification identifier.") String id);

	/**
	 * Set expiration value
	 * 
	 * @param id
	 *            notification uid to set expiration.
	 */
	@Operation
	@Description("Set expiration value with notification identifier.")
	public void expiration(@Description("Notification identifier to set expiration.") String id);

	/**
	 * Set read notification with id.
	 * 
	 * @param id
	 *            notification id.
	 * @param isRead
	 *            read value to set.
	 */
	@Operation
	@Description("Set read notification with identifier.")
	public void readNotification(@Description("Notification identifier.") String id, @Description("Value indicating if the notification has been read or not.") boolean isRead);

	/**
	 * Removes the notification with the given identifier; the identifier is the same one used by
	 * getNotificationById.
	 */
	@Operation
	@Description("Remove notification with identifier.")
	public void remove(@Description("Notification identifier to remove.") String id);

	/**
	 * Not annotated as an operation, so it is not exposed as one of this item's operations.
	 */
	public int getMaxHistoricalNotification();
}
