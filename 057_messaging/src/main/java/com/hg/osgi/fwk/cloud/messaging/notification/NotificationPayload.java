package com.hg.osgi.fwk.cloud.messaging.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** NotificationPayload is used to hold information inside a notification message;
 * Data can be added rather directly to this model.
 */
public class NotificationPayload implements Cloneable {

    // CONSTANTS
	public static final String PAYLOAD_VERSION = "1.0";
    public static final String MAIL = "mail";
    public static final String USER = "user";
    public static final String DEVICE = "device";

    // Notification payload
	private Map<String, Object> to = new HashMap<>();
	private String from = null;
	private List<String> attachments = null;	
	/**
	 * The transient fields are skipped by Gson and reach the JSON only through the message map
	 * built by refreshMessage.
	 */
	private transient String contentType = null;
	private String culture = null;
	
	// Message payload
	private transient String templateId = null;
	private transient String priority = null;
	private transient Map<String, String> templateValues = new HashMap<>();
	private Map<String, Object> message = null;

	/** Constructor, initialize the payload for a future notification message */
	public NotificationPayload() { }
	
    /**
     * Update the "message" part of the payload.
     * No checks are done on it.
     */
	public void refreshMessage() {
	    // A new map is built on every refresh; contentType is always present, even when it is
	    // null.
	    this.message = new HashMap<>();
        this.message.put("contentType", this.contentType);
        if (this.templateId != null) {
            this.message.put("templateId", this.templateId);
        }
        if (this.priority != null) {
            this.message.put("priority", this.priority);
        }
	    if (this.templateValues != null) {
	        // The map itself is stored here, not a copy.
	        this.message.put("templateValues", this.templateValues);
	    }
	}
	
    /**
     * Set the sender address
     * @param from Sender address
     */
    public void setFrom(String from) {
        this.from = from;
    }
    
    /**
     * Set attached files to be included in the message
     * @param attachments List of included files (path)
     */
    public void setAttachments(List<String> attachments) {
        // The list is copied, so the caller's list can change afterwards without affecting the
        // payload.
        this.attachments = new ArrayList<>(attachments);
    }
    
    /**
     * Set the message content type
     * @param contentType PlainText, Html or TemplatedMessage
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    /**
     * Define the culture code (ex: fr-FR)
     * @param culture Culture
     */
    public void setCulture(String culture) {
        this.culture = culture;
    }
    
    /**
     * Define the model to use for the message content
     * @param templateId Model id
     */
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
    
    /**
     * Define the message priority (high, low)
     * @param priority Message priority
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }
    
    /**
     * Set the list of  values used by the model
     * @param templateValues Variables and value used by the model
     */
    public void setTemplateValues(Map<String, String> templateValues) {
        // The map is copied, so the caller's map can change afterwards without affecting the
        // payload.
        this.templateValues = new HashMap<>(templateValues);
    }
    
    /** Clear the "to" payload information */
    public void clearTo() {
        this.to.clear();
    }
    
    /** Clear the current map of template values used by the model */
    public void clearTemplateValues() {
        this.templateValues.clear();
    }
    
    /**
     * Add one value in the template value of the message
     * @param key Variable
     * @param value Value
     */
    public void addTemplateValue(String key, String value) {
        this.templateValues.put(key, value);
    }

    /**
     * Add someone who will receive the mail notification
     * @param mailAddress Mail
     * @param name Name
     */
    public void addMailTo(String mailAddress, String name) {
        // The sub-map is created on the first mail recipient; a repeated address overwrites its
        // name.
        if (!this.to.containsKey(MAIL)) {
            this.to.put(MAIL, new HashMap<String, String>());
        }
        ((Map<String, String>) this.to.get(MAIL)).put(mailAddress, name);
    }
    
    /**
     * Add someone who will receive the message in its application
     * @param userId User id (backend id)
     */
    public void addUserTo(String userId) {
        // The list is created on the first user; duplicate ids are kept.
        if (!this.to.containsKey(USER)) {
            this.to.put(USER, new ArrayList<String>());
        }
        ((List<String>) this.to.get(USER)).add(userId);
    }
    
    /**
     * Add a device that will receive the mobile push notification
     * @param deviceId
     */
    public void addDeviceTo(String deviceId) {
        // The list is created on the first device; duplicate ids are kept.
        if (!this.to.containsKey(DEVICE)) {
            this.to.put(DEVICE, new ArrayList<String>());
        }
        ((List<String>) this.to.get(DEVICE)).add(deviceId);
    }
    
    /**
     * Clean info
     */
    public void clean() {
        // New instances are created rather than cleared, so earlier clones that shared nothing
        // stay untouched.
        this.to = new HashMap<>();
        this.from = null;
        this.attachments = null;
        this.contentType = null;
        this.culture = null;
        this.templateId = null;
        this.priority = null;
        this.templateValues = new HashMap<>();
        this.message = null;
    }
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone is shallow, so each mutable field is replaced with its own copy below.
		NotificationPayload cloned = (NotificationPayload)super.clone();
		this.cloneTo(cloned);
		cloned.from = cloned.from == null ? null : new String(this.from);
		cloned.attachments = cloned.attachments == null ? null : new ArrayList<>(this.attachments);
		cloned.contentType = cloned.contentType == null ? null : new String(this.contentType);
		cloned.culture = cloned.culture == null ? null : new String(this.culture);
		cloned.templateId = cloned.templateId == null ? null : new String(this.templateId);
		cloned.priority = cloned.priority == null ? null : new String(this.priority);
		cloned.templateValues = cloned.templateValues == null ? null : new HashMap<>(this.templateValues);
		// The message map is copied only one level deep.
		cloned.message = cloned.message == null ? null : new HashMap<>(this.message);
		return cloned;
	}
	private void cloneTo(NotificationPayload cloned) {
		if (this.to == null) {
			cloned.to = null;
		} else {
			// The inner maps and lists are copied one level deep; replacing the values of existing
			// keys during iteration is not a structural change, so the iterator stays valid.
			cloned.to = new HashMap<>(this.to);
			Iterator<Map.Entry<String, Object>> ite =  cloned.to.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, Object> item = ite.next();
				if (item.getValue() instanceof Map) {
					cloned.to.put(item.getKey(), new HashMap<>((Map) item.getValue()));
				} else if (item.getValue() instanceof List) {
					cloned.to.put(item.getKey(), new ArrayList<>((List) item.getValue()));
				}
			}
		}
	}
}
