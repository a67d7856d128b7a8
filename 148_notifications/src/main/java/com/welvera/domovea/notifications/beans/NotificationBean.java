/*
 * Holds the live state of one notification and checks it when it is built. The constructor rejects
 * a null priority, title, message or type, and it rejects missing recipients unless the type is
 * SILENT. It also rejects a missing acknowledgment type for CLIENT_APPLICATION, then fills in
 * defaults and computes the expired flag. Each recipient's read flag changes only through
 * setRecipientReadState, and an answer is accepted only while the notification is not expired. As
 * a TimerListener, the bean reports its expiration to a registered NotificationAdmin when timer id
 * 1 fires, then drops that listener.
 */
package com.welvera.domovea.notifications.beans;

import com.welvera.domovea.notifications.enums.DialogType;
import com.welvera.domovea.notifications.enums.NotificationPriority;
import com.welvera.domovea.notifications.enums.NotificationType;
import com.welvera.domovea.notifications.services.NotificationAdmin;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.util.timer.TimerListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NotificationBean implements TimerListener {

	private NotificationType            type;
	private Map<String, Boolean>        recipients;
	private String                      title;
	private String                      message;
	private String                      associatedItemUID;
	private NotificationPriority        priority;
	private DialogType                  acknowledgmentType;
	private Set<String>                 resources;
	private long                        itemTimestamp;                      // timestamp of notification creation
	private long                        expiration;                         // duration time in millisec
	private AcknowledgementBean         topicsForAcknowledgements;
	private NotificationAnswerBean      acknowledgmentAnswer;
	private boolean                     isExpired;
	/**
	 * Set by setListener and cleared after the first timer callback with id 1, so the admin hears
	 * of expiration at most once per registration.
	 */
	private NotificationAdmin           listener;
	private String                      idBeanlListener;

	public final static String  BEAN_PRIORITY                       = "priority";
	public final static String  BEAN_TITLE                          = "title";
	public final static String  BEAN_MESSAGE                        = "message";
	public final static String  BEAN_ASSOCIATED_ITEM_UID            = "associatedItemUID";
	public final static String  BEAN_TYPE                           = "type";
	public final static String  BEAN_RECIPIENTS                     = "recipients";
	public final static String  BEAN_ACKNOWLEDGMENT_TYPE            = "acknowledgmentType";
	public final static String  BEAN_RESOURCES                      = "resources";
	public final static String  BEAN_EXPIRATION                     = "expiration";
	public final static String  BEAN_TOPICS_FOR_ACKNOWLEDGEMENTS    = "topicsForAcknowledgements";
	public final static String  BEAN_ACKNOWLEDGMENT_ANSWER          = "acknowledgmentAnswer";
    public final static String  BEAN_IS_EXPIRED                     = "isExpired";
    public final static String  BEAN_ITEM_TIMESTAMP                 = "itemTimestamp";

	@Constructor({"priority", "title", "message", "associatedItemUID", "type", "recipients", "acknowledgmentType", "resources", "expiration",
					"topicsForAcknowledgements", "acknowledgmentAnswer", "isExpired", "itemTimestamp"})
	public NotificationBean(NotificationPriority pPriority, String pTitle, String pMessage, String pAssociatedItemUID, NotificationType pType,
									Map<String, Boolean> pRecipients, DialogType pAcknowledgmentType, Set<String> pResources, long pExpiration,
									AcknowledgementBean pTopicsForAcknowledgements, NotificationAnswerBean pAcknowledgmentAnswer, boolean pIsExpired, long pItemTimestamp) {
		super();

		// The checks run in order: nulls first, then recipients, then the acknowledgment type. A
		// CLIENT_APPLICATION notification with neither recipients nor an acknowledgment type
		// therefore fails on the missing recipient.
		if (pPriority != null && pTitle != null && pMessage != null && pType != null) {
			if (!NotificationType.SILENT.equals(pType) && (pRecipients == null || pRecipients.isEmpty())) {
				throw new IllegalArgumentException("Missing recipient in not-SILENT notification creation");
			} else if (NotificationType.CLIENT_APPLICATION.equals(pType) && pAcknowledgmentType == null) {
				throw new IllegalArgumentException("Missing acknowledgment type in CLIENT notification creation");
			} else {
				this.type = pType;
				// A SILENT notification may have no recipients and then gets an immutable empty
				// map. setRecipientReadState never writes to it, because containsKey is false for
				// every key.
				this.recipients = pRecipients == null ? Collections.<String, Boolean>emptyMap() : new HashMap<String, Boolean>(pRecipients);
				this.title = pTitle;
				this.message = pMessage;
				this.associatedItemUID = pAssociatedItemUID;
				this.priority = pPriority;
				// A missing acknowledgment type, allowed for every type except CLIENT_APPLICATION,
				// defaults to OK.
				this.acknowledgmentType = pAcknowledgmentType == null ? DialogType.OK : pAcknowledgmentType;
				// The immutable empty set is never handed out directly, because getResources
				// returns a mutable copy.
				this.resources = pResources == null ? Collections.<String>emptySet() : new HashSet<String>(pResources);
				this.expiration = pExpiration;
				this.topicsForAcknowledgements = pTopicsForAcknowledgements;
				this.acknowledgmentAnswer = pAcknowledgmentAnswer;
				itemTimestamp = pItemTimestamp;
				isExpired = pIsExpired;

				// This recomputes isExpired from expiration and itemTimestamp and replaces the
				// pIsExpired value assigned just above. Because expireNotification is final, this
				// constructor call cannot reach a subclass override.
				expireNotification();
			}
		} else {
			throw new IllegalArgumentException("Unauthorized null element in notification creation");
		}
	}

	public NotificationType getType() {
		return type;
	}

	public Map<String, Boolean> getRecipients() {
		// Returns a copy, so callers can change read flags only through setRecipientReadState.
		return new HashMap<String,Boolean>(recipients);
	}

	public void setRecipientReadState(final String pKey, final boolean pValue) {
        // Only existing recipients are updated. An unknown key is ignored rather than added.
        if (recipients.containsKey(pKey)) {
            recipients.put(pKey, pValue);
        }
    }

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getAssociatedItemUID() {
		return associatedItemUID;
	}

	public NotificationPriority getPriority() {
		return priority;
	}

	public DialogType getAcknowledgmentType() {
		return acknowledgmentType;
	}

	public Set<String> getResources() {
		return new HashSet<String>(resources);
	}

	public long getExpiration() {
		return expiration;
	}

	public AcknowledgementBean getTopicsForAcknowledgements() {
		return topicsForAcknowledgements;
	}

	public long getItemTimestamp() {
		return itemTimestamp;
	}

	public NotificationAnswerBean getAcknowledgmentAnswer() {
	    return acknowledgmentAnswer;
	}

	public void setAcknowledgmentAnswer(NotificationAnswerBean acknowledgmentAnswer) {
		// Once expired, a new answer is dropped without an error, and the previous answer,
		// possibly null, stays.
		if (!isExpired) {
			this.acknowledgmentAnswer = acknowledgmentAnswer;
		}
	}

	public boolean getIsExpired() {
		return isExpired;
	}

	/**
	 * Sets the expired flag directly without the time check. A later expireNotification call can
	 * overwrite it.
	 */
	public void setExpiration(boolean expiration) {
		this.isExpired = expiration;
	}

	public final void expireNotification() {
		// The notification is expired only when expiration is non-zero and the creation time plus
		// the duration is in the past. With itemTimestamp 1000 and expiration 500, a clock at 1501
		// gives true and a clock at 1500 gives false. An expiration of 0 never expires.
		this.isExpired = (expiration != 0 && (expiration + itemTimestamp) < System.currentTimeMillis());
	}

	public void setListener(NotificationAdmin listener, String idBeanlListener) {
		this.listener = listener;
		this.idBeanlListener = idBeanlListener;
	}

	/**
	 * Listener for the timeout timer
	 */
	public void timer(final int pId) {
		// Only timer id 1 is handled. The listener is cleared after it is notified, so later
		// callbacks do nothing until setListener is called again.
		if (pId == 1) {
			if (listener != null) {
				listener.expiration(idBeanlListener);
				setListener(null, null);
			}
		}
	}
}
