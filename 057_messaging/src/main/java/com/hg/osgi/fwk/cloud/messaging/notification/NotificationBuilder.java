package com.hg.osgi.fwk.cloud.messaging.notification;

import com.hg.osgi.fwk.cloud.messaging.AbstractMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simplify the creation of NotificationMessage by using intermediate methods.
 * 
 */
public class NotificationBuilder {

   	Logger logger = LoggerFactory.getLogger(getClass());
    // CONSTANTS
    private static final String HIGH_PRIORITY = "high";
    private static final String LOW_PRIORITY = "low";
    private static final String TEMPLATED_MESSAGE = "TemplatedMessage";
    private static final String PLAIN_TEXT = "PlainText";
    private static final String HTML = "Html";
    private static final String TITLE = "title";
    private static final String CONTENT = "content";
    // Message attributes
    private String type;
    private String topic;
    // Message payload
    private NotificationPayload payload;

    /**
     * Constructor
     * @param type Message type (see HeaderValues for standard types)
     * @param topic Message topic
     */
    public NotificationBuilder(String type, String topic) {
        this.payload = new NotificationPayload();
        this.type = type;
        this.topic = topic;
    }
    
    /**
     * Set the list of persons who will receive the message by mail
     * @param recipients Map of mail and contact name
     */
    public void setMailRecipients(Map<String, String> recipients) {
        // Mail recipients are replaced, not merged, each time this is called.
        this.payload .clearTo();
        Iterator<String> collection = recipients.keySet().iterator();
        while(collection.hasNext()) {
            String key = collection.next();
            this.payload.addMailTo(key, recipients.get(key));
        }
        
    }
    
    /**
     * Set the list of persons who will receive the message in their application
     * @param recipients List of user ids
     */
    public void setUserRecipients(List<String> recipients) {
        // User recipients are appended; earlier calls are not cleared.
        Iterator<String> collection = recipients.iterator();
        while(collection.hasNext()) {
            this.payload.addUserTo(collection.next());
        }
        
    }
    
    /**
     * Set the list of devices that will receive the mobile push notification
     * @param recipients List of device ids
     */
    public void setDeviceRecipients(List<String> recipients) {
        // Device recipients are appended; earlier calls are not cleared.
        Iterator<String> collection = recipients.iterator();
        while(collection.hasNext()) {
            this.payload.addDeviceTo(collection.next());
        }
        
    }
    
    /**
     * Set the sender address (must be recognized by the notificator)
     * @param sender
     */
    public void setSender(String sender) {
        this.payload.setFrom(sender);
    }
    
    /**
     * Add attached files to be included in the message
     * @param attachments
     */
    public void setAttachment(List<String> attachments) {
        this.payload.setAttachments(attachments);
    }
    
    /**
     * Set the template model (backend application) to be used
     * @param templateId Model id (identify a backend template locker/file)
     * @param templateValues Variables and values to apply to the model
     */
    public void setMessageTemplate(String templateId, Map<String, String> templateValues) {
        // The template values are copied, so later changes to the caller's map do not reach the
        // payload.
        this.payload.setContentType(TEMPLATED_MESSAGE);
        this.payload.setTemplateId(templateId);
        this.payload.setTemplateValues(templateValues);
    }
    
    /**
     * Write a String message to be sent (used in mobile push notification)
     * @param title Message title
     * @param content Message content
     */
    public void setPlainTextMessage(String title, String content) {
        this.payload.setContentType(PLAIN_TEXT);
        // This drops any template variables and keeps only the title and content.
        this.payload.clearTemplateValues();
        this.payload.addTemplateValue(TITLE, title);
        this.payload.addTemplateValue(CONTENT, content);
    }
    
    /**
     * Write an html message to be sent (used by mail notification)
     * @param title Subject of the mail
     * @param content HTML content to be sent
     */
    public void setHtmlMessage(String title, String content) {
        this.payload.setContentType(HTML);
        // This drops any template variables and keeps only the title and content.
        this.payload.clearTemplateValues();
        this.payload.addTemplateValue(TITLE, title);
        this.payload.addTemplateValue(CONTENT, content);
    }
    
    /**
     * Define a culture used to format the message content
     * @param culture Culture code (ex: fr-FR)
     */
    public void setCulture(String culture) {
        this.payload.setCulture(culture);
    }
    /**
     * Set the notification priority to high level
     */
    public void setHighPriority() {
        this.payload.setPriority(HIGH_PRIORITY);
    }
    
    /**
     * Set the notification priority to low level
     */
    public void setLowPriority() {
        this.payload.setPriority(LOW_PRIORITY);
    }
    /**
     * Clean all the current information
     */
    public void clean() {
        // This resets the payload only; type and topic stay as given to the constructor.
        this.payload.clean();
    }
    
    /**
     * Build the message after refreshing the content of the payload
     * @return AbstractMessage
     */
    public AbstractMessage build() {
    	AbstractMessage result = null;
        // The transient fields are not serialized, so they must be copied into the message map
        // before building.
        this.payload.refreshMessage();
        try {
			// The clone keeps the built message independent of later builder changes; if cloning
			// fails, null is returned.
			result = new NotificationMessage(this.type, this.topic, this.payload.clone(), "1.0");
		} catch (CloneNotSupportedException e) {
			logger.error("There is a problem on payload cloning: the message cannot be built.", e);
		}
        return result;
    }
}
