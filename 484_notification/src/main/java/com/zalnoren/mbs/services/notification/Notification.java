package com.zalnoren.mbs.services.notification;

import com.zalnoren.mbs.services.notification.i18n.Messages;

import java.util.Arrays;

/**
 * Representation of notification message. The instances of that class are used to describe messages
 * for the administrators and users. Each notification is associated with the time it appears,
 * priority and severity, subsystem that creates it and textual description. Notifications can also
 * include attachments.
 * 
 */
public class Notification {

	/**
	 * Immediate attention needed. This is the highest available priority.
	 */
	public static final int PRIORITY_URGENT = 0;

	/**
	 * High priority. It typically means that the notification is important to people and should be
	 * read as soon as possible.
	 */
	public static final int PRIORITY_HIGH = 1;

	/**
	 * Normal (default) priority. It typically means that the notification has no response
	 * requirement associated with it, but it is recommended that it be read by people in due course.
	 */
	public static final int PRIORITY_NORMAL = 2;

	/**
	 * Low (minimum) priority.
	 */
	public static final int PRIORITY_LOW = 3;

	/**
	 * Minimal severity (default severity).
	 */
	public static final int SEVERITY_MINIMAL = 0;

	/**
	 * Medium severity.
	 */
	public static final int SEVERITY_MEDIUM = 1;

	/**
	 * Serious server condition. Event indicating that there is a problem requiring immediate
	 * attention.
	 */
	public static final int SEVERITY_SERIOUS = 2;

	/**
	 * Critical server conditions. Event describing that a component or an application has exhausted
	 * all recovery options available and is now unavailable.
	 */
	public static final int SEVERITY_CRITICAL = 3;

	/**
	 * Fatal event. Event indicating that a component or part of server is down.
	 */
	public static final int SEVERITY_FATAL = 4;

	private final int priority;
	private final int severity;
	private final String subject;
	private final String text;
	private final String subsystem;
	private final Attachment[] attachments;
	private final long timestamp;

	/**
	 * Creates a new instance associated with specific severity and priority.
	 *
	 * @param priority the priority of the notification.
	 * @param severity the severity of the notification.
	 * @param subject the subject of the notification.
	 * @param text the text of the notification message.
	 * @param subsystem the identifier of the subsystem that has created the notification.
	 * @param attachments the attachments for the notification.
	 * @param timestamp the time of the event that triggers the notification
	 * or a non-positive value to use the current time.
	 */
	public Notification(final int priority, final int severity,
				final String subject, final String text, final String subsystem,
				final Attachment[] attachments, final long timestamp) {
		this.priority = priority;
		this.severity = severity;
		this.subject = subject;
		this.text = text;
		this.subsystem = subsystem;
		// The array is cloned so later changes by the caller do not reach this notification; the
		// Attachment objects themselves are shared.
		this.attachments = null == attachments ? null : attachments.clone();
		// Zero and negative values, including the -1 passed by the shorter constructors, mean
		// "now".
		this.timestamp = timestamp > 0 ? timestamp : System.currentTimeMillis();
	}

	/**
	 * Creates a new instance associated with specific severity and priority.
	 *
	 * @param priority the priority of the notification.
	 * @param severity the severity of the notification.
	 * @param subject the subject of the notification.
	 * @param text the text of the notification message.
	 * @param subsystem the identifier of the subsystem that has created the notification.
	 * @param attachments the attachments for the notification.
	 */
	public Notification(final int priority, final int severity,
				final String subject, final String text, final String subsystem,
				final Attachment[] attachments) {
		// -1 selects the current time in the main constructor.
		this(priority, severity, subject, text, subsystem, attachments, -1);
	}

	/**
	 * Creates a new instance associated with specific severity and priority.
	 *
	 * @param priority the priority of the notification.
	 * @param severity the severity of the notification.
	 * @param subject the subject of the notification.
	 * @param text the text of the notification message.
	 * @param subsystem the identifier of the subsystem that has created the notification.
	 */
	public Notification(final int priority, final int severity,
				final String subject, final String text, final String subsystem) {
		this(priority, severity, subject, text, subsystem, null);
	}

	/**
	 * Creates a new instance with the specified subject and text. The priority and severity of the
	 * message are the default.
	 * 
	 * @param subject the subject of the notification.
	 * @param text the textual description.
	 */
	public Notification(final String subject, final String text) {
		// Subsystem and attachments are both null; getAttachmentsCount reports 0 and
		// getAttachments returns null.
		this(PRIORITY_NORMAL, SEVERITY_MINIMAL, subject, text, null, null);
	}

	/**
	 * Gets the time of the event that triggered the notification
	 *
	 * @return the time of the event or the creation time of the notification if no event time was
	 * given
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The priority associated with the notification. The higher values (lower numbers) have
	 * priority over low values (higher numbers).
	 * 
	 * @return the priority of the notification.
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * The severity associated with the notification. The higher values (higher numbers) have
	 * priority over low values (lower numbers).
	 * 
	 * @return the severity of the notification.
	 */
	public int getSeverity() {
		return severity;
	}

	/**
	 * The identifier of the logical system entity or the bundle that creates the notification.
	 * 
	 * @return the subsystem identifier or <code>null</code> if unknown.
	 */
	public String getSubsystem() {
		return subsystem;
	}

	/**
	 * The subject line generalizes the notification. It provides a phrase that should make it easy
	 * for the notification receiver to decide whether the message is relevant.
	 * 
	 * @return the subject message.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * The notification text which provides detailed description.
	 * 
	 * @return the notification text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * The number of the notification attachments.
	 *
	 * @return the number of the attachments.
	 */
	public int getAttachmentsCount() {
		// A null array counts as no attachments, so callers can loop from 0 to this count without
		// a null check.
		return null == attachments ? 0 : attachments.length;
	}

	/**
	 * An attachment of the notification. To check how much attachments are available use
	 * {@link #getAttachmentsCount()} method.
	 *
	 * @param index the index of the attachment.
	 * @return the notification attachment at the given index.
	 */
	public Attachment getAttachment(final int index) {
		// Throws NullPointerException when there are no attachments, and
		// ArrayIndexOutOfBoundsException for an index outside the count.
		return this.attachments[index];
	}

	/**
	 * A list of the optional attachments associated with this notification.
	 *
	 * @return <code>null</code> if no attachments are available.
	 */
	public Attachment[] getAttachments() {
		// A fresh copy is returned each time so callers cannot change the stored array.
		return null == attachments ? null : attachments.clone();
	}

	/**
	 * Gets human readable description of the message priority.
	 *
	 * @return description of the message priority
	 */
	public String getPriorityString() {
		switch (priority) {
			case PRIORITY_URGENT:
				return Messages.PRIORITY_URGENT;
			case PRIORITY_HIGH:
				return Messages.PRIORITY_HIGH;
			case PRIORITY_NORMAL:
				// PRIORITY_NORMAL is shown with the text of Messages.PRIORITY_MEDIUM, which is
				// "Normal".
				return Messages.PRIORITY_MEDIUM;
			case PRIORITY_LOW:
				return Messages.PRIORITY_LOW;
			default:
				// Values outside 0..3 are shown as '#' followed by the number, e.g. 7 gives "#7".
				return '#' + String.valueOf(priority);
		}
	}

	/**
	 * Gets human readable description of the message severity.
	 *
	 * @return description of the message severity
	 */
	public String getSeverityString() {
		switch (severity) {
			case SEVERITY_FATAL:
				return Messages.SEVERITY_FATAL;
			case SEVERITY_CRITICAL:
				return Messages.SEVERITY_CRITICAL;
			case SEVERITY_SERIOUS:
				return Messages.SEVERITY_SERIOUS;
			case SEVERITY_MEDIUM:
				return Messages.SEVERITY_MEDIUM;
			case SEVERITY_MINIMAL:
				return Messages.SEVERITY_MINIMAL;
			default:
				// Values outside 0..4 are shown as '#' followed by the number, e.g. -1 gives
				// "#-1".
				return '#' + String.valueOf(severity);
		}
	}

	@Override
	public String toString() {
		return "Notification [priority=" + getPriorityString() + ", severity=" + getSeverityString()
					+ ", subject=" + subject + ", text=" + text + ", subsystem=" + subsystem
					+ ", attachments=" + (null != attachments ? Arrays.asList(attachments) : null) + ']';
	}

}
