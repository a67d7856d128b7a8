/*
 * Carries the data for a notification that is about to be created: the type, the recipients, the
 * text, the priority, the acknowledgment kind, the resources, the expiration and the
 * acknowledgment topics. The recipient and resource sets are copied when the bean is built and
 * copied again on every read, so this bean never shares a mutable set with a caller.
 * getRecipientsWithRead turns the recipient set into the recipient-to-read-flag map that
 * NotificationBean's constructor takes, with every recipient marked unread.
 */
package com.welvera.domovea.notifications.beans;

import com.welvera.domovea.notifications.enums.DialogType;
import com.welvera.domovea.notifications.enums.NotificationPriority;
import com.welvera.domovea.notifications.enums.NotificationType;
import com.zalnoren.mbs.services.fim.annotations.Constructor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CreationNotificationBean {

	private NotificationType			type;
	private Set<String>					recipients;
	private String						title;
	private String						message;
	private String						associatedItemUID;
	private NotificationPriority		priority;
	private DialogType					acknowledgmentType;
	private Set<String>					resources;
	private long						itemTimestamp;
	private long						expiration;
	private AcknowledgementBean			topicsForAcknowledgements;

	@Constructor({"type", "recipients", "title", "message", "associatedItemUID", "priority", "acknowledgmentType", "resources", "expiration",
					"topicsForAcknowledgements"})
	public CreationNotificationBean(NotificationType pType, Set<String> pRecipients, String pTitle, String pMessage, String pAssociatedItemUID,
									NotificationPriority pPriority, DialogType pAcknowledgmentType, Set<String> pResources, long pExpiration, AcknowledgementBean pTopicsForAcknowledgements) {
		super();
		this.type = pType;
		// Copying here means later changes to the caller's set do not reach this bean. A null set
		// stays null instead of becoming empty.
		this.recipients = pRecipients == null ? null : new HashSet<String>(pRecipients);
		this.title = pTitle;
		this.message = pMessage;
		this.associatedItemUID = pAssociatedItemUID;
		this.priority = pPriority;
		this.acknowledgmentType = pAcknowledgmentType;
		this.resources = pResources == null ? null : new HashSet<String>(pResources);
		this.expiration = pExpiration;
		this.topicsForAcknowledgements = pTopicsForAcknowledgements;
	}

	public NotificationType getType() {
		return type;
	}

	public Set<String> getRecipients() {
		// Each call returns a fresh copy, so a caller that edits the returned set does not change
		// the stored recipients.
		return recipients == null ? null : new HashSet<String>(recipients);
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
		// Copied on each read for the same reason as the recipients.
		return resources == null ? null : new HashSet<String>(resources);
	}

	public long getExpiration() {
		return expiration;
	}

	public AcknowledgementBean getTopicsForAcknowledgements() {
		return topicsForAcknowledgements;
	}

	public long getItemTimestamp(){
		return itemTimestamp;
	}
	
	/**
	 * A null recipient set gives null, not an empty map. NotificationBean's constructor accepts a
	 * null map only for a SILENT notification.
	 */
	public Map<String, Boolean> getRecipientsWithRead(){
		if(recipients == null){
			return null;
		}
		
		Map<String, Boolean> recipientsWithRead = new HashMap<String, Boolean>(); 
		// Every recipient starts unread. For the recipients {a, b}, the result is {a=false,
		// b=false}.
		for(String recipient : recipients){
			recipientsWithRead.put(recipient, false);
		}
		
		return recipientsWithRead;
	}
}
