package com.zalnoren.mbs.services.notification;

/**
 * The service that allows management and dispatching of the notifications. The service is also
 * used to send custom notifications to predefined providers.<br>
 * 
 */
public interface NotificationAdmin {
	/**
	 * The types of the notification providers available in the system.
	 * 
	 * @return the types of the notification providers.
	 */
	public String[] getProviderTypes();

	/**
	 * The identifiers of all notification providers of the specified type.
	 * 
	 * @param type the type of the notification provider.
	 * @return the identifiers of the providers of the specified type.
	 */
	public String[] getProviderPids(final String type);

	/**
	 * Notifies the administrators about an important event.
	 * 
	 * @param notification the message that represents the notification.
	 * @param recipients the identifiers of the recipients which can depend on the service and its
	 *            configuration.
	 * @param pid the persistent identifier of the used provider.
	 * @throws NotificationException forwarded service exception.
	 * @see com.zalnoren.mbs.services.notification.spi.NotificationProvider
	 */
	public void send(Notification notification, String[] recipients, String pid) throws NotificationException;

	/**
	 * Dispatches a notification.
	 * 
	 * @param notification the notification to be dispatched.
	 * @return true if some notification rules are satisfied and dispatch of the notification
	 *         continues; otherwise, false.
	 * @see NotificationRule
	 */
	public boolean dispatch(Notification notification);

	/**
	 * Creates a new update of the notification rules.
	 * 
	 * @return the new notification rules update.
	 */
	public NotificationRulesUpdate newNotificationRulesUpdate();
}
