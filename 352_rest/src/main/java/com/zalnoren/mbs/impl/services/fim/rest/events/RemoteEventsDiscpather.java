package com.zalnoren.mbs.impl.services.fim.rest.events;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.rest.gm.util.events.GroupRemoteEventsDelegate;
import com.zalnoren.mbs.services.fim.util.diff.DiffCollection;

import java.util.List;
import java.util.Set;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Dispatch the topic {@link org.osgi.service.event.Event} to the
 * corresponding {@link org.osgi.service.event.EventHandler} for the REST
 * service layer.
 */
public class RemoteEventsDiscpather implements EventHandler {
    /**
     * The handler delegate for {@link FunctionalItem} events dispatching.
     */
    private final ItemRemoteEventsDelegate itemRemoteEventsDelegate;

    /**
     * The handler delegate for {@link Group} events dispatching.
     */
    private final GroupRemoteEventsDelegate groupRemoteEventsDelegate;

    public RemoteEventsDiscpather(final EventAdmin eventAdmin) {
        this.itemRemoteEventsDelegate = new ItemRemoteEventsDelegate(eventAdmin);
        this.groupRemoteEventsDelegate = new GroupRemoteEventsDelegate(eventAdmin,
                "com/prosyst/mbs/services/m2m/rest/gm/GroupRemoteEvent/", "/m2m/gm/groups", "/m2m/fim/items");
    }

    /**
     * Causes the receiver to be informed of an event. Redirect the event
     * {@code event} to the remote one. Depending of {@code event}
     * property {@code objectClass} also to the delegates
     * for handling of {@link Group} events.
     * 
     * @param event
     *            the topic {@link Event} occurred.
     */
    @SuppressWarnings("unchecked")
    public void handleEvent(final Event event) {
        final String topic = event.getTopic();

        // Assumes every handled event carries "objectClass" as a List; if it is missing, the
        // contains checks below throw NullPointerException.
        final List<String> objectClass = (List<String>) event.getProperty("objectClass");

        // The item event is always posted first; the group event follows only when the item is a
        // Group.
        if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/REGISTERED".equals(topic)) {
            this.itemRemoteEventsDelegate.postItemRegisteredEvent(event);
            if (objectClass.contains(Group.class.getName())) {
                // event is for Group object
                this.groupRemoteEventsDelegate.postGroupAddedEvent(event);
            }
        } else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/UNREGISTERED".equals(topic)) {
            this.itemRemoteEventsDelegate.postItemUnregisteredEvent(event);
            if (objectClass.contains(Group.class.getName())) {
                // event is for Group object
                this.groupRemoteEventsDelegate.postGroupRemovedEvent(event);
            }
        } else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED".equals(topic)) {
            // dispatch P_CHANGED events
            this.itemRemoteEventsDelegate.postItemPropertyChangedEvent(event);
            if (objectClass.contains(Group.class.getName())) {
                // event is for Group object
                // further dispatch to check for additional events
                String propName = (String) event.getProperty("property.name");

                // Only a change of the "items" property is split into per-member events; any other
                // Group property change is reported as one updated event.
                if ("items".equals(propName)) {
                    Set<FunctionalItem> oldValue = (Set<FunctionalItem>) event
                            .getProperty("property.value.old");
                    Set<FunctionalItem> newValue = (Set<FunctionalItem>) event
                            .getProperty("property.value.new");

                    // Only a pure ADDED or pure REMOVED diff produces events; any other diff type
                    // posts nothing for the members.
                    DiffCollection<FunctionalItem> itemsDiff = DiffCollection.compare(oldValue, newValue);

                    DiffCollection.Type diffType = itemsDiff.getType();

                    if (diffType == DiffCollection.Type.ADDED) {
                        for (FunctionalItem fi : itemsDiff.getAdded()) {
                            // A nested Group is reported as a child, any other item as a member.
                            if (fi instanceof Group) {
                                this.groupRemoteEventsDelegate.postGroupChildAddedEvent(event, (Group) fi);
                            } else {
                                this.groupRemoteEventsDelegate.postGroupMemberAddedEvent(event, fi);
                            }
                        }
                    } else if (diffType == DiffCollection.Type.REMOVED) {
                        for (FunctionalItem fi : itemsDiff.getRemoved()) {
                            if (fi instanceof Group) {
                                this.groupRemoteEventsDelegate.postGroupChildRemovedEvent(event, (Group) fi);
                            } else {
                                this.groupRemoteEventsDelegate.postGroupMemberRemovedEvent(event, fi);
                            }
                        }
                    }
                } else {
                    this.groupRemoteEventsDelegate.postGroupUpdatedEvent(event);
                }
            }
        } else if ("com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED".equals(topic)) {
            this.itemRemoteEventsDelegate.postItemOperationExecutitedEvent(event);
        }
    }

}
