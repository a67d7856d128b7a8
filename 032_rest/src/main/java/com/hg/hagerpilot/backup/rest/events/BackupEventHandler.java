package com.hg.hagerpilot.backup.rest.events;

import com.hg.osgi.fwk.utils.events.AbstractEventHandlerProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Responsible for handling events that inform about different actions with
 * backups, and its result.
 * 
 */
@Component(name = "BackupEventHandler", service = Object.class, immediate = true)
public class BackupEventHandler extends AbstractEventHandlerProxy {

    /**
     * Server topics are built from this prefix, so each framework topic maps to the same suffix
     * under it, e.g. ".../FrameworkEvent/BACKUP_STARTED" becomes
     * "com/welvera/server/backup/BackupEvent/BACKUP_STARTED".
     */
    private static final String PREFIX_TOPICS_FRAMEWORK_SERVER = "com/welvera/server/backup/BackupEvent/";

    static final String TOPIC_SERVER_BACKUP_STARTED                 = PREFIX_TOPICS_FRAMEWORK_SERVER + "BACKUP_STARTED";
    static final String TOPIC_SERVER_BACKUP_FINISHED_OK             = PREFIX_TOPICS_FRAMEWORK_SERVER + "BACKUP_FINISHED_OK";
    static final String TOPIC_SERVER_BACKUP_FINISHED_ERROR          = PREFIX_TOPICS_FRAMEWORK_SERVER + "BACKUP_FINISHED_ERROR";
    static final String TOPIC_SERVER_RESTORE_STARTED                = PREFIX_TOPICS_FRAMEWORK_SERVER + "RESTORE_STARTED";
    static final String TOPIC_SERVER_RESTORE_FINISHED_OK            = PREFIX_TOPICS_FRAMEWORK_SERVER + "RESTORE_FINISHED_OK";
    static final String TOPIC_SERVER_RESTORE_FINISHED_ERROR         = PREFIX_TOPICS_FRAMEWORK_SERVER + "RESTORE_FINISHED_ERROR";

    private EventAdmin         eventAdmin;
    private ServiceRegistration<?>          serviceRegistration;

    /**
     * Sets the event admin service
     * 
     * @param eventAdmin Event admin service to be set.
     */
    @Reference
    protected void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Called on component activation.<br>
     * Registers this component as event handler for the framework backup and
     * restore topics, replacing any previous registration.
     * 
     * @param ctxt
     *            The component context at activation.
     */
    @Activate
    public void activate(ComponentContext ctxt) {
        BundleContext bundleContext = ctxt.getBundleContext();

        // A leftover registration is dropped first so a repeated activation never leaves two
        // handler services subscribed, which would post each event twice.
        if (serviceRegistration != null) {
            unregisterEventHandler();
        }

        registerEventHandler(bundleContext);
    }

    /**
     * Called on component deactivation.<br>
     * Unregister the event handler service and set it to {@code null}.
     */
    @Deactivate
    protected void deactivate() {
        unregisterEventHandler();
    }

    /**
     * Unregister the event handler service and set it to {@code null}.
     */
    private void unregisterEventHandler() {
        // Safe to call when nothing is registered, so deactivate after a failed activation does
        // nothing.
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }
    }

    /**
     * Retrieve all topics to be registered.
     * 
     * @return Topic names collection.
     */
    private Collection<String> getTopics() {
        Collection<String> topics = new ArrayList<String>();

        topics.add("org/osgi/framework/FrameworkEvent/BACKUP_STARTED");
        topics.add("org/osgi/framework/FrameworkEvent/BACKUP_FINISHED_OK");
        topics.add("org/osgi/framework/FrameworkEvent/BACKUP_FINISHED_ERROR");
        topics.add("org/osgi/framework/FrameworkEvent/RESTORE_STARTED");
        topics.add("org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_OK");
        topics.add("org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_ERROR");

        return topics;
    }

    /**
     * Register component as {@link EventHandler} service.
     * 
     * @param bc BundleContext required to register component.
     */
    private void registerEventHandler(BundleContext bc) {
        Dictionary<String, Object> dict = new Hashtable<String, Object>();

        // The topic list must stay in step with the cases in getTopicCorresponding; a topic listed
        // here but not mapped there is received and then ignored.
        dict.put(EventConstants.EVENT_TOPIC, getTopics());

        // The handler is registered by hand instead of through the component annotation, which
        // declares Object as its service; the registration is kept so deactivate can remove it.
        this.serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
    }

    /**
     * Re-posts a received framework event under the matching server backup topic.
     */
    @Override
    public void doHandleEvent(final Event event) {
        // Events whose topic has no mapping produce no backup event and are silently dropped.
        Event backupEvent = getBackupEvent(event.getTopic());
        if (backupEvent != null) {
            // postEvent delivers asynchronously, so the server event is sent without blocking the
            // thread that delivered the framework event.
            eventAdmin.postEvent(backupEvent);
        }
    }

    private Event getBackupEvent(String topic) {
        String topicToPost = getTopicCorresponding(topic);

        // The re-posted event carries no properties; anything in the received event is not
        // forwarded.
        return (topicToPost != null && !topicToPost.isEmpty()) ? new Event(topicToPost, new HashMap<>())
                : null;
    }

    /**
     * Returns null for any topic outside the six framework backup and restore topics, including a
     * null topic.
     */
    private String getTopicCorresponding(String topicZalnoren) {
        String result = null;

        if ("org/osgi/framework/FrameworkEvent/BACKUP_STARTED".equals(topicZalnoren)) {
            result = TOPIC_SERVER_BACKUP_STARTED;
        } else if ("org/osgi/framework/FrameworkEvent/BACKUP_FINISHED_OK".equals(topicZalnoren)) {
            result = TOPIC_SERVER_BACKUP_FINISHED_OK;
        } else if ("org/osgi/framework/FrameworkEvent/BACKUP_FINISHED_ERROR".equals(topicZalnoren)) {
            result = TOPIC_SERVER_BACKUP_FINISHED_ERROR;
        } else if ("org/osgi/framework/FrameworkEvent/RESTORE_STARTED".equals(topicZalnoren)) {
            result = TOPIC_SERVER_RESTORE_STARTED;
        } else if ("org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_OK".equals(topicZalnoren)) {
            result = TOPIC_SERVER_RESTORE_FINISHED_OK;
        } else if ("org/osgi/framework/FrameworkEvent/RESTORE_FINISHED_ERROR".equals(topicZalnoren)) {
            result = TOPIC_SERVER_RESTORE_FINISHED_ERROR;
        }

        return result;
    }
}
