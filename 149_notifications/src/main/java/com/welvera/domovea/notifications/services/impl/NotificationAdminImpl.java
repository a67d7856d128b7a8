/*
 * Keeps a persisted map of notifications keyed by a counter-based string id, delivers them as
 * email or push cloud messages, and tracks each recipient's read flag, a single acknowledgment
 * answer and expiry. Activation applies the configuration first, trimming the map to the
 * configured cap, and then arms expiry timers for the notifications still held. Every change to
 * the map is written back whole with storeProperty while the map's lock is held, and is then
 * announced through operationExecuted with the notification's JSON and id. Acknowledgment and
 * expiry also post OSGi events on topics carried by the notification itself.
 */
package com.welvera.domovea.notifications.services.impl;

import com.welvera.domovea.notifications.beans.CreationNotificationBean;
import com.welvera.domovea.notifications.beans.NotificationAnswerBean;
import com.welvera.domovea.notifications.beans.NotificationBean;
import com.welvera.domovea.notifications.enums.NotificationType;
import com.welvera.domovea.notifications.services.NotificationAdmin;
import com.welvera.domovea.notifications.services.config.AutomaticNotificationCreatorConfig;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.users.enums.LanguageEnum;
import com.welvera.domovea.users.settings.services.UserSettingsItem;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.services.impl.AbstractIndependentFunctionalItem;
import com.hg.osgi.fwk.cloud.messaging.AbstractMessage;
import com.hg.osgi.fwk.cloud.messaging.CloudMessageList;
import com.hg.osgi.fwk.cloud.messaging.MessageAdmin;
import com.hg.osgi.fwk.cloud.messaging.notification.NotificationBuilder;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.UserExt;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.hg.osgi.fwk.utils.validation.EnumUtils;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.util.timer.Timer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.metatype.annotations.Designate;

/**
 * An empty service list means Declarative Services activates the component without publishing any
 * interface for it.
 */
@Component(service = {})
@Designate(ocd = AutomaticNotificationCreatorConfig.class)
public class NotificationAdminImpl extends AbstractIndependentFunctionalItem implements NotificationAdmin {

    @Reference
    com.zalnoren.mbs.services.notification.NotificationAdmin fwNotificationAdmin;
    @Reference
    private Timer timer;
    @Reference
    private EventAdmin eventAdmin;
    @Reference
    UserAdminExt userAdmin;
    @Reference
    MessageAdmin messageAdmin;
    @Reference
    DomoveaFactoryListener factoryListener;


    // Keys are the decimal strings returned by createID, so the first notification is "1". Beans
    // are changed in place and the whole map is persisted after each change.
    @PropertyOption(name = "allNotifications", isPersistable = true)
    private Map<String, NotificationBean> allNotifications = new HashMap<>();
    // The counter is stored under its own key so that ids keep rising across restarts, even after
    // notifications are removed.
    public static final String PROPERTY_ID_COUNTER = "idCounter";

    // Starts at 0, so the first configuration always counts as a change and triggers a trim.
    private int maximumNumberNotification;
    private String topicId;
    private String emailTemplateId;
    private String pushTemplateId;
    // Stays unchanged, and possibly null, when the configured name is not a LanguageEnum constant.
    // It is used only as the fallback in getUserLanguage.
    private LanguageEnum defaultNotificationLanguage;

    // Holds the last id issued; 0 means no id has been issued yet.
    private long idCounter;

    public NotificationAdminImpl() {
        super("fim:notifications:NotificationAdmin");
    }

    // The order matters. The configuration trims the map before timers are armed, so only the
    // notifications that are kept get timers, and overdue ones expire during activation.
    @Activate
    protected void activate(ComponentContext cc, AutomaticNotificationCreatorConfig config) {
        logInfo("[NotificationAdminImpl] activating.");
        super.activate(cc);
        applyConfiguration(config);
        addTimerForNotification();
        logInfo("[NotificationAdminImpl] activated.");
    }

    @Override
    protected void registerCallback() {
        super.registerCallback();
        // Paired with removeFactoryUid in unregister.
        factoryListener.addFactoryUid(getUID());
    }

    @Modified
    protected void modified(AutomaticNotificationCreatorConfig config) {
        applyConfiguration(config);
    }

    // A null configuration throws, which fails activation. A null string leaves the previous value
    // in place. Only a change to the cap triggers a trim: lowering it from 500 to 300 with 450
    // stored removes the 150 oldest.
    private void applyConfiguration(AutomaticNotificationCreatorConfig config) {
        if (config != null) {
            if (config.maxHistoricalNotification() != maximumNumberNotification) {
                maximumNumberNotification = config.maxHistoricalNotification();
                removeObsoleteNotification();
                logInfo("New value for maximumNumberNotification: " + maximumNumberNotification);
            }
            if (config.topicId() != null) {
                topicId = config.topicId();
                logInfo("New value for topicId: " + topicId);
            }
            if (config.emailTemplateId() != null) {
                emailTemplateId = config.emailTemplateId();
                logInfo("New value for emailTemplateId: " + emailTemplateId);
            }
            if (config.pushTemplateId() != null) {
                pushTemplateId = config.pushTemplateId();
                logInfo("New value for pushTemplateId: " + pushTemplateId);
            }
            if (config.defaultNotificationLanguage() != null) {
                // An unknown language name is skipped without a log entry.
                if (EnumUtils.isInEnum(LanguageEnum.class, config.defaultNotificationLanguage())) {
                    defaultNotificationLanguage = LanguageEnum.valueOf(config.defaultNotificationLanguage());
                    logInfo("New value for defaultNotificationLanguage: " + defaultNotificationLanguage);
                }
            }
        } else {
            throw new IllegalStateException("Neither configuration has found with NotificationAdmin");
        }
    }


    // Remaining time is expiration minus the time elapsed since creation. For example, with an
    // expiration of 60000 ms and creation 45000 ms ago, a 15000 ms timer is armed; with creation
    // 70000 ms ago the result is -10000 and the notification expires at once. Expiration 0 means
    // the notification never expires, and notifications already marked expired are skipped.
    private void addTimerForNotification() {
        for (Map.Entry<String, NotificationBean> entry : allNotifications.entrySet()) {
            NotificationBean notification = entry.getValue();
            if (notification.getExpiration() != 0 && !notification.getIsExpired()) {
                long newPeriodMilis = notification.getExpiration() - (System.currentTimeMillis() - notification.getItemTimestamp());
                if (newPeriodMilis > 0) {
                    addTimerOnNotification(notification, entry.getKey(), newPeriodMilis);
                } else {
                    expiration(entry.getKey());
                }
            }
        }
    }

    // Removes size minus cap entries, one oldest at a time; for example, 503 entries with a cap of
    // 500 gives three removals. A zero or negative difference removes nothing. Each removal
    // rescans the map and fires a "remove" operation.
    private void removeObsoleteNotification() {
        int numberObsoleteNotification = allNotifications.size() - maximumNumberNotification;
        for (int i = 0; i < numberObsoleteNotification; i++) {
            String key = getOldestNotification();
            if (key != null) {
                remove(key);
            }
        }
    }

    // Returns the key with the smallest item timestamp, or null on an empty map. On equal
    // timestamps the entry seen first in HashMap order wins.
    private String getOldestNotification() {
        Long oldestTimestamp = null;
        String oldestId = null;
        for (Map.Entry<String, NotificationBean> entry : allNotifications.entrySet()) {
            if (oldestTimestamp == null || oldestTimestamp > entry.getValue().getItemTimestamp()) {
                oldestTimestamp = entry.getValue().getItemTimestamp();
                oldestId = entry.getKey();
            }
        }
        return oldestId;
    }

    // l'appel de cette méthode déclenche un changement de propriété de la notification
    // il faut envoyer un post pour informer les interessées
    public void acknowledgeNotification(String notificationID, boolean answer) {
        logger.debug("[FACTORY] acknowledgeNotification({}, {})", notificationID, answer);
        // An unknown id throws. Once an answer is recorded, later calls leave it unchanged, so
        // only the first answer counts.
        if (allNotifications.containsKey(notificationID)) {
            NotificationBean notif = allNotifications.get(notificationID);
            if (notif.getAcknowledgmentAnswer() == null) {
                addPropertyChanged(notificationID, notif, answer);
            }
        } else {
            throw new IllegalStateException("Neither notification has found with id " + notificationID);
        }
    }

    // Only a current user who is listed among the recipients may answer; anyone else is ignored
    // without an error. The steps run in this order: record the answer, post the matching topic
    // event, announce the operation, then persist.
    private void addPropertyChanged(String notificationID, NotificationBean notif, boolean answer) {
        String currentUser = getCurrentUsername();
        if (checkRecipient(currentUser, notif)) {
            notif.setAcknowledgmentAnswer(new NotificationAnswerBean(
                    answer,
                    Instant.now().toEpochMilli(),
                    currentUser));

            // A null or empty topic posts no event.
            String topic = getTopicCorresponding(notif, answer);

            if (topic != null && !topic.isEmpty()) {
                eventAdmin.postEvent(new Event(topic, new HashMap<>()));
            }

            Map<String, Object> props = addInformationForEventOperationExecuted(notificationID, notif);

            // on démarre une operation qui va envoyer un post, à propos d'un de ces valeurs.
            operationExecuted("acknowledgeNotification", null, props);

            // The bean was already mutated in place; putting it back again is followed by writing
            // the whole map to storage.
            synchronized (allNotifications) {
                allNotifications.put(notificationID, notif);
                storeProperty("allNotifications", allNotifications);
            }
        }
    }

    // A true answer maps to the OK topic and a false answer to the cancel topic. The result is
    // null when the notification carries no acknowledgment topics.
    private String getTopicCorresponding(NotificationBean notif, boolean answer) {
        String result = null;
        if (notif.getTopicsForAcknowledgements() != null) {
            if (answer)
                result = notif.getTopicsForAcknowledgements().getTopicOk();
            else
                result = notif.getTopicsForAcknowledgements().getTopicCancel();
        }
        return result;
    }

    // Also called directly from addTimerForNotification for notifications that are already
    // overdue. An unknown id does nothing. The timeout event is posted with an empty property map.
    public void expiration(String notificationID) {
        NotificationBean notificationBean = allNotifications.get(notificationID);
        if (notificationBean != null) {
            notificationBean.setExpiration(true);
            String topicTimeout = null;
            if (notificationBean.getTopicsForAcknowledgements() != null)
                topicTimeout = notificationBean.getTopicsForAcknowledgements().getTopicTimeout();
            if (topicTimeout != null && !topicTimeout.isEmpty()) {
                eventAdmin.postEvent(new Event(topicTimeout, new HashMap<>()));
            }

            operationExecuted("expiration", null, addInformationForEventOperationExecuted(notificationID, notificationBean));
        }
    }

    // The new bean has no answer, is not expired, and is stamped with the current time. Because it
    // is the newest entry, the trim inside the lock removes older ones instead: with a cap of 500
    // and 500 already stored, adding one removes the oldest.
    @Override
    public void sendNotification(CreationNotificationBean createNotificationBean) {

        logDebug("sendNotification: {}", createNotificationBean);

        NotificationBean notificationBean = new NotificationBean(
                createNotificationBean.getPriority(),
                createNotificationBean.getTitle(),
                createNotificationBean.getMessage(),
                createNotificationBean.getAssociatedItemUID(),
                createNotificationBean.getType(),
                createNotificationBean.getRecipientsWithRead(),
                createNotificationBean.getAcknowledgmentType(),
                createNotificationBean.getResources(),
                createNotificationBean.getExpiration(),
                createNotificationBean.getTopicsForAcknowledgements(),
                null,
                false,
                System.currentTimeMillis());

        // The counter is persisted inside createID before the notification itself is stored.
        String notificationId = Long.toString(createID());

        synchronized (allNotifications) {
            allNotifications.put(notificationId, notificationBean);
            removeObsoleteNotification();
            storeProperty("allNotifications", allNotifications);
        }

        // An expiration of 0 arms no timer.
        if (notificationBean.getExpiration() != 0) {
            addTimerOnNotification(notificationBean, notificationId, notificationBean.getExpiration());
        }

        // SILENT notifications are stored and announced through operationExecuted but are never
        // sent as cloud messages.
        if (!NotificationType.SILENT.equals(notificationBean.getType()))
            postNotification(notificationId, notificationBean);

        operationExecuted("sendNotification", null, addInformationForEventOperationExecuted(notificationId, notificationBean));
    }

    // The bean is given this admin and its id before it is registered with the timer, so the bean
    // is the object the timer notifies.
    private void addTimerOnNotification(NotificationBean notificationBean, String notificationId, long expiration) {
        notificationBean.setListener(this, notificationId);
        timer.addNotifyListener(notificationBean, 5, 0,
                expiration,
                1);
    }


    // Any exception from building or posting is logged and swallowed, so a failed delivery never
    // undoes the stored notification.
    private void postNotification( String notificationId, NotificationBean notificationBean) {
        logInfo("Notification to post: {} | {} | {}", notificationId, notificationBean.getType(), notificationBean.getTitle());
        try {
            ArrayList<AbstractMessage> messages = buildMessages(notificationId, notificationBean);
            CloudMessageList cloudMsgList = new CloudMessageList(messages);
            logDebug("Post {} message(s) with MessageAdmin: {}", messages.size(), cloudMsgList.getContent());
            messageAdmin.post(cloudMsgList);
        } catch (Exception e) {
            logWarn("Exception raised during notification sending !", e);
        }
    }

    // EMAIL builds one message per recipient. Every other type that reaches this point builds a
    // single push message.
    private ArrayList<AbstractMessage> buildMessages(String notificationId, NotificationBean notif) {
        ArrayList<AbstractMessage> messageList = new ArrayList<>();
        if (NotificationType.EMAIL.equals(notif.getType())) {
            buildEmailMessages(messageList, notificationId, notif);
        } else {
            buildPushMessages(messageList, notificationId, notif);
        }
        return messageList;
    }

    // One builder and one template map are reused. Each known recipient overwrites the mail
    // recipient, culture, attachments and displayName before build, and recipients with no
    // matching user are skipped.
    private void buildEmailMessages(List<AbstractMessage> messageList, String notificationId, NotificationBean notif) {
        NotificationBuilder builder = new NotificationBuilder("message.notification.mail", topicId);
        Map<String, String> templateValues = buildTemplateValues(notificationId, notif);

        for (String username : notif.getRecipients().keySet()) {
            UserExt user = userAdmin.getUserExtByName(username);
            if (user != null) {
                builder.setMailRecipients(Collections.singletonMap(user.getEmail(), user.getDisplayName()));
                builder.setCulture(getUserLanguage(username));
                // The username, not the user's display name, fills the displayName template value.
                templateValues.put("displayName", username);
                builder.setAttachment(buildAttachmentList(notif));
                builder.setMessageTemplate(emailTemplateId, templateValues);
                AbstractMessage message = builder.build();
                logDebug("Generated email message: {}", message.getContent());
                messageList.add(message);
            }
        }
    }

    // Builds a single message for all recipients that resolve to a user, and no message if none
    // do. The acknowledgment type must be non-null, or toString throws.
    private void buildPushMessages(List<AbstractMessage> messageList, String notificationId, NotificationBean notif) {
        NotificationBuilder builder = new NotificationBuilder("message.notification.push", topicId);
        Map<String, String> templateValues = buildTemplateValues(notificationId, notif);
        templateValues.put("acknowledgmentType", notif.getAcknowledgmentType().toString());
        builder.setMessageTemplate(pushTemplateId, templateValues);

        List<String> recipientList = new ArrayList<>();
        for (String username : notif.getRecipients().keySet()) {
            if (userAdmin.getUserExtByName(username) != null) recipientList.add(username);
        }

        if (!recipientList.isEmpty()) {
            builder.setUserRecipients(recipientList);
            AbstractMessage message = builder.build();
            logDebug("Generated push message: {}", message.getContent());
            messageList.add(message);
        }
    }

    // These values are shared by both message kinds; a null priority throws here.
    private Map<String, String> buildTemplateValues(String notificationId, NotificationBean notif) {
        Map<String, String> templateValues = new HashMap<>();
        templateValues.put("notificationId", notificationId);
        templateValues.put("title", notif.getTitle());
        templateValues.put("message", notif.getMessage());
        templateValues.put("priority", notif.getPriority().toString());
        return templateValues;
    }

    // Takes the language from the UserSettingsItem whose username matches. A filter error or an
    // empty result falls back to the configured default, and if that default is also null,
    // toString throws.
    private String getUserLanguage(String username) {
        LanguageEnum language = null;
        String filter = LdapFilterUtils.stringEqual("username", username);
        try {
            language = FIUtils.runServiceByFilter(filter, UserSettingsItem.class, bundleContext, setting -> setting.getLanguage());
        } catch (InvalidSyntaxException e) {
            logWarn("Unable to retreive user language for {} !", username, e);
        }
        if (language == null) language = defaultNotificationLanguage;
        return language.toString();
    }

    // Copies the resources so the builder gets its own list; null resources throw.
    private List<String> buildAttachmentList(NotificationBean notif) {
        return new ArrayList<>(notif.getResources());
    }

    // A null user or notification counts as not a recipient.
    private boolean checkRecipient(String currentUser, NotificationBean notif) {
        return currentUser != null && notif != null
                && notif.getRecipients().containsKey(currentUser);
    }

    // Both the "notification" and the "id" entries are read by the listeners of operationExecuted.
    private Map<String, Object> addInformationForEventOperationExecuted
            (String notificationId, NotificationBean notificationBean) {

        Map<String, Object> props = new HashMap<>();
        props.put("notification", fiAdminSpi.getConverter().toJSON(
                notificationBean,
                TypeMetadata.Type.BEAN,
                Collections.singletonList(NotificationBean.class)));
        props.put("id", notificationId);
        return props;
    }


    @Override
    protected synchronized void loadData() {
        logInfo("loadData.");
        super.loadData();

        Object idCounterObj = loadProperty(PROPERTY_ID_COUNTER);
        idCounter = idCounterObj != null ? (long) idCounterObj : 0L;
        logInfo("loadData() idCounter: {}", idCounter);

        @SuppressWarnings("unchecked")
        Map<String, NotificationBean> allNotificationsProperty =
                (Map<String, NotificationBean>) loadProperty(
                        "allNotifications");
        if (allNotificationsProperty != null && !allNotificationsProperty.isEmpty())
            allNotifications = allNotificationsProperty;
        logInfo("loadData() allNotifications");
    }

    // Increments and stores the counter under this object's lock, so concurrent calls get distinct
    // ids.
    protected synchronized long createID() {
        ++idCounter;
        storeProperty(PROPERTY_ID_COUNTER, idCounter);
        return idCounter;
    }

    // The copy is shallow, so the returned beans are the same objects held in the map.
    public Map<String, NotificationBean> getAllNotifications() {
        return new HashMap<>(allNotifications);
    }

    // Returns null for an unknown id.
    public NotificationBean getNotificationById(String notificationID) {
        return allNotifications.get(notificationID);
    }

    // Uses the same recipient rule as acknowledgment: non-recipients are ignored and an unknown id
    // throws. The read flag is set per user.
    public void readNotification(String notificationID, boolean value) {
        if (allNotifications.containsKey(notificationID)) {
            NotificationBean notif = allNotifications.get(notificationID);
            String currentUser = getCurrentUsername();
            if (checkRecipient(currentUser, notif)) {
                notif.setRecipientReadState(currentUser, value);
                synchronized (allNotifications) {
                    allNotifications.put(notificationID, notif);
                    storeProperty("allNotifications", allNotifications);
                }
                operationExecuted("readNotification", null, addInformationForEventOperationExecuted(notificationID, notif));
            }
        } else {
            throw new IllegalStateException("Neither notification has found with id " + notificationID);
        }
    }

    // Returns null when there is no current user, and checkRecipient then rejects the call.
    private String getCurrentUsername() {

        String user = null;
        IdentityExt currentUser =  userAdmin.getCurrentUser();
        if(currentUser != null) {
            user = currentUser.getName();
        }
        return user;

    }

    // An unknown id is ignored. The event carries only the id because the bean has already been
    // removed.
    public void remove(String notificationID) {
        if (allNotifications.containsKey(notificationID)) {

            synchronized (allNotifications) {
                allNotifications.remove(notificationID);
                storeProperty("allNotifications", allNotifications);
            }

            Map<String, Object> props = new HashMap<>();
            props.put("id", notificationID);
            operationExecuted("remove", null, props);
        }
    }

    public int getMaxHistoricalNotification() {
        return maximumNumberNotification;
    }

    // The keys are copied first because remove changes the map during iteration. The map's lock is
    // reentrant, so remove can take it again inside.
    public void reset() {
        synchronized (allNotifications) {
            Set<String> allNotificationUID = new HashSet<>(allNotifications.keySet());
            allNotificationUID.forEach(this::remove);
        }
    }

    @Override
    protected void unregister(boolean clean) {
        try {
            factoryListener.removeFactoryUid(getUID());
        } finally {
            super.unregister(clean);
        }
    }
}
