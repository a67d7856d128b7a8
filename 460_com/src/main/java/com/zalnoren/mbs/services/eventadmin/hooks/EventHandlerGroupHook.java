package com.zalnoren.mbs.services.eventadmin.hooks;

import org.osgi.framework.ServiceReference;

/**
 * There can be multiple EventHandlerGroupHooks registered and each
 * EventHandlerGroupHook can be registered with ranking, which will allow
 * for calling the hooks according to their ranking in ascending order and
 * will allow overriding the algorithm for getting group name and/or group
 * priority.
 */
public interface EventHandlerGroupHook {

    /**
     * Returns the group of the specified event handler. The group of the event
     * handler will be used to deliver events from highest priority group to the
     * lowest. If there are multiple EventHandlerGroupHooks, they
     * will be called by a ranking order to allow overriding of getHandlerGroup.
     * <p>
     * The first call of getHandlerGroup of the first EventHandlerGroupHook according
     * to its ranking will return the group of the event handler, while
     * the rest of the calls will receive the group that was last returned.
     * </p>
     *
     * @param eventHandlerRef a reference to the HandlerRegistration to which
     * the group should be determined
     */
    public abstract String getHandlerGroup(ServiceReference eventHandlerRef);

    /**
     * Returns the priority of the specified event group. The priority of the
     * group will determine the order in which an event is going to be delivered
     * to the EventHandlers registered in the groups. If there are multiple
     * EventHandlerGroupHooks, they will be called by a ranking order to allow
     * overriding of getGroupPriority.
     * <p>
     * The first call of getGroupPriority of the first EventHandlerGroupHook according
     * to its ranking will return the priority of event group, while
     * the rest of the calls will receive the priority that was last returned.
     * </p>
     */
    public abstract int getGroupPriority(String groupName);
}
