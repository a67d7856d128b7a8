/*
 * Keeps a group's combined light and shutter state and its exclusion list in step with its
 * members, and sends on/off, open/close/stop and thermostat mode commands to all of them. Each
 * kind of member has its own grouped-command helper, which owns the member uids and works out the
 * combined state. The state is recomputed on start, on each content refresh, and on each
 * PROPERTY_CHANGED event for a relevant property. An event subscription is built from three uid
 * sets: sub-groups, lights and shutters. Changes in the combined values are published through
 * fireUpdatedValue, which fires only when a value really changes.
 */
package com.welvera.domovea.homeitems.impl;

import com.welvera.domovea.devices.enums.OperatingModeEnum;
import com.welvera.domovea.homeitems.HomeItemExcludable;
import com.welvera.domovea.homeitems.HomeItemExcludableLight;
import com.welvera.domovea.homeitems.HomeItemExcludableShutter;
import com.welvera.domovea.homeitems.HomeItemExcludableThermostat;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.groupedcommands.GroupedCommandLights;
import com.welvera.domovea.homeitems.groupedcommands.GroupedCommandShutters;
import com.welvera.domovea.homeitems.groupedcommands.GroupedCommandThermostats;
import com.welvera.domovea.homeitems.services.HomeItemAdmin;
import com.welvera.domovea.homeitems.utils.EventPropertiesAggregate;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.groups.GroupAdmin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;

/**
 * HomeItemGroup implementation.
 * <p>
 * Contains a linked {@link Group} and a set of {@link HomeItemGroup}.
 *
 */
public class HomeItemGroupImpl extends AbstractHomeItemBranchImpl implements HomeItemGroup {
    // Property names of interest handled on state of sub Groups
    private static final String[] propertyNamesForGroup = {
        "isOn",
        "isLightStateKnown",
        "isClosed",
        "isShutterStateKnown"
    };
    // Property names of interest handled on state of Lights
    private static final String[] propertyNamesForLight = {
        "isOn",
        "isLightStateKnown"
    };
    // Property names of interest handled on state of Shutters
    private static final String[] propertyNamesForShutter = {
        "isClosed",
        "isShutterStateKnown"
    };
    /**
     * These field initializers run after the superclass constructor has returned, and each helper
     * receives this group. The helpers give the uid sets used by getEventPropertiesAggregate and
     * the state values read by the getters below.
     */
    private GroupedCommandLights groupedCommandLights = new GroupedCommandLights(this);
    private GroupedCommandShutters groupedCommandShutters = new GroupedCommandShutters(this);
    private GroupedCommandThermostats groupedCommandThermostats = new GroupedCommandThermostats(this);

    /**
     * The annotation marks the GROUP type string as a registration property that is not persisted.
     */
    @PropertyOption(name = "functionalItemType", isPersistable = false, isRegistrationProperty = true)
    private static final String FUNCTIONAL_ITEM_TYPE = FunctionalItemTypeEnum.GROUP.toString();

    /**
     * Constructor. Store basic informations.
     *
     * @param uid The FunctionalItem uid
     * @param properties The FunctionalItem properties
     * @param homeItemAdmin The HomeItemAdmin service
     * @param groupAdmin The GroupAdmin service
     */
    public HomeItemGroupImpl(String uid, Map<String, ?> properties, HomeItemAdmin homeItemAdmin, GroupAdmin groupAdmin) {
        super(uid, properties, homeItemAdmin, groupAdmin);
        // Set after super(...), so it replaces whatever value the parent constructors left in
        // isVisible.
        isVisible = true;
    }

    /**
     * Basic start, call the {@link AbstractHomeItemBranchImpl#start} and updates the state of lights and shutters.
     */
    @Override
    public void start() {
        // The parent start runs first, so the subscription and content it sets up exist before the
        // combined light and shutter values are computed and, if they changed, fired.
        super.start();
        updateStateOfLights();
        updateStateOfShutters();
    }
    
    // 
    // HomeItem subgroup ---------------------------------------------------------------------------------------------
    // 
    public Set<String> getSubGroupUids() {
        return getSubBranchUids();
    }


    // 
    // Exclusions ----------------------------------------------------------------------------------------------------
    // 
    public Set<String> getExclusions() {
        // The result is null when the linked Group cannot be looked up, and also when the lookup
        // inside getExclusionsWithGroup fails.
        return getWithLinkedService(Group.class, group -> getExclusionsWithGroup(group));
    }
    private Set<String> getExclusionsWithGroup(Group group) {
        // This stays null if filterItemsByType throws, so callers must handle a null set as well
        // as an empty one.
        Set<String> uids = null;
        try {
            // One isExcluded=true filter is applied to each of the three excludable types. The
            // linked FunctionalItem uids of the matches are merged into one set; items with no
            // linked uid are dropped by getLinkedItemUids.
            String filter = LdapFilterUtils.stringEqual("isExcluded", "true");
            Set<HomeItemExcludableLight> hils = group.filterItemsByType(HomeItemExcludableLight.class, filter);
            Set<HomeItemExcludableShutter> hiss = group.filterItemsByType(HomeItemExcludableShutter.class, filter);
            Set<HomeItemExcludableThermostat> hits = group.filterItemsByType(HomeItemExcludableThermostat.class, filter);
            uids = new HashSet<>();
            uids.addAll(HomeItemImpl.getLinkedItemUids(hils));
            uids.addAll(HomeItemImpl.getLinkedItemUids(hiss));
            uids.addAll(HomeItemImpl.getLinkedItemUids(hits));
        }
        catch (IllegalArgumentException e) {
            logError("getExclusions() -> Exception\n{}", e);
        }
        return uids;
    }

    public void excludeElement(String uid) {
        // A null or empty uid is ignored without logging. For a valid uid, runWithLinkedGroup logs
        // an error if the linked Group cannot be reached.
        if (isNotEmpty(uid)) {
            runWithLinkedGroup(group -> excludeItemToGroup(group, uid, true));
        }
    }

    public void includeElement(String uid) {
        if (isNotEmpty(uid)) {
            runWithLinkedGroup(group -> excludeItemToGroup(group, uid, false));
        }
    }
    /**
     * Both exclude and include land here. Every excludable item in the group whose
     * linkedFunctionalItemUid equals uid gets the flag. If several items match, each one triggers
     * its own updateAfterOperation.
     */
    private void excludeItemToGroup(Group group, String uid, boolean exclude) {
        try {
            // Filters for items including or excluding
            String filter = LdapFilterUtils.stringEqual("linkedFunctionalItemUid", uid);
            Set<HomeItemExcludable> hies = group.filterItemsByType(HomeItemExcludable.class, filter);
            for (HomeItemExcludable hie : hies) {
                // This takes the same monitor that unsubscribeToEvents uses. The flag change and
                // the follow-up update for one item therefore run as a unit with respect to other
                // blocks synchronized on this group.
                synchronized (this) {
                    // The cast on the next line requires each matched item to be an
                    // AbstractHomeItemExcludableImpl. A ClassCastException is not caught by the
                    // IllegalArgumentException handler below.
                    logDebug("excludeElement({}, {}) OK", uid, exclude);
                    ((AbstractHomeItemExcludableImpl) hie).setExcluded(exclude);
                    String operation = exclude ? "CHILD_EXCLUDED" : "CHILD_INCLUDED";
                    updateAfterOperation(operation, uid);
                }
            }
        }
        catch (IllegalArgumentException e) {
            logError("excludeElement({}, {}) -> Exception \n{}", uid, exclude, e);
        }
    }

    @Override
    protected void updateContent() {
        // Light and shutter values are recomputed after the parent refresh, so they are based on
        // the content the parent has just updated.
        super.updateContent();
        updateStateOfLights();
        updateStateOfShutters();
    }

    // 
    // Lights --------------------------------------------------------------------------------------------------------
    // 
    @Override
    public boolean getHasLights() {
        return groupedCommandLights.hasLights();
    }
    /**
     * The old values are read before updateState and the new ones after it. Example:
     * known=true/on=false becoming known=true/on=true fires only isOn. When both values change,
     * isLightStateKnown is fired before isOn.
     */
    private void updateStateOfLights() {
        boolean oldStateKnown = groupedCommandLights.isLightStateKnown();
        boolean oldStateOn = groupedCommandLights.isOn();
        groupedCommandLights.updateState();
        boolean newStateKnown = groupedCommandLights.isLightStateKnown();
        fireUpdatedValue("isLightStateKnown", newStateKnown, oldStateKnown);
        boolean newStateOn = groupedCommandLights.isOn();
        fireUpdatedValue("isOn", newStateOn, oldStateOn);
    }

    @Override
    public boolean getIsLightStateKnown() {
        return groupedCommandLights.isLightStateKnown();
    }

    @Override
    public boolean getIsOn() {
        return groupedCommandLights.isOn();
    }

    public void switchOn() {
        groupedCommandLights.switchOn();
    }

    public void switchOff() {
        groupedCommandLights.switchOff();
    }

    // 
    // Shutters ------------------------------------------------------------------------------------------------------
    // 
    @Override
    public boolean getHasShutters() {
        return groupedCommandShutters.hasShutters();
    }

    /**
     * Works like updateStateOfLights, using the shutter helper. Example: closed going from false
     * to true with known unchanged fires only isClosed.
     */
    private void updateStateOfShutters() {
        boolean oldStateKnown = groupedCommandShutters.isShutterStateKnown();
        boolean oldStateClosed = groupedCommandShutters.isClosed();
        groupedCommandShutters.updateState();
        boolean newStateKnown = groupedCommandShutters.isShutterStateKnown();
        fireUpdatedValue("isShutterStateKnown", newStateKnown, oldStateKnown);
        boolean newStateClosed = groupedCommandShutters.isClosed();
        fireUpdatedValue("isClosed", newStateClosed, oldStateClosed);
    }

    @Override
    public boolean getIsShutterStateKnown() {
        return groupedCommandShutters.isShutterStateKnown();
    }

    @Override
    public boolean getIsClosed() {
        return groupedCommandShutters.isClosed();
    }

    public void open() {
        groupedCommandShutters.open();
    }

    public void close() {
        groupedCommandShutters.close();
    }

    public void stop() {
        groupedCommandShutters.stop();
    }

    // 
    // Thermostats ---------------------------------------------------------------------------------------------------
    // 
    @Override
    public boolean getHasThermostats() {
        return groupedCommandThermostats.hasThermostats();
    }

    public void switchToOperatingMode(OperatingModeEnum operatingMode) {
        groupedCommandThermostats.switchToOperatingMode(operatingMode);
    }

    
    // 
    // Events --------------------------------------------------------------------------------------------------------
    // 
    @Override
    protected EventPropertiesAggregate getEventPropertiesAggregate() {
        // Adds to the parent's filters rather than replacing them. Because the filters are built
        // from the current uid sets, subscribeToEvents must call this again to pick up membership
        // changes. When it does, it updates the existing registration.
        EventPropertiesAggregate inheretedAggregate = super.getEventPropertiesAggregate();
        // for Group
        String filter = filterWithPropertiesAndUids(Arrays.asList(propertyNamesForGroup), getSubBranchUids());
        // The sub-group filter watches all four light and shutter properties. A sub-group's
        // combined state therefore reaches this group, as with the sample shape
        // (|(property.name=A)...)(|(uid=C)...).
        inheretedAggregate.addFilterOnTopic(
            filter,
            "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"
        );
        // for Lights
        filter = filterWithPropertiesAndUids(Arrays.asList(propertyNamesForLight), groupedCommandLights.getLightUids());
        inheretedAggregate.addFilterOnTopic(
            filter,
            "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"
        );
        // for Shutters
        filter = filterWithPropertiesAndUids(Arrays.asList(propertyNamesForShutter), groupedCommandShutters.getShutterUids());
        inheretedAggregate.addFilterOnTopic(
            filter,
            "com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED"
        );
        return inheretedAggregate;
    }

    @Override
    protected void handlePropertyChangedEvent(Event event) {
        // The parent handling runs first. After that only the property name decides what is
        // recomputed: an isOn from a light or from a sub-group both lead to updateStateOfLights.
        super.handlePropertyChangedEvent(event);
        String property = (String)event.getProperty("property.name");
        // Events without a property name, and any property not listed below, cause no
        // recomputation here.
        if (property != null) {
            if (property.equals("isLightStateKnown")
            ||  property.equals("isOn")) {
                logDebug(
                    "{} = {} -> {}",
                    property,
                    event.getProperty("property.value.old"),
                    event.getProperty("property.value.new")
                );
                updateStateOfLights();
            }
            else if (property.equals("isShutterStateKnown")
                 ||  property.equals("isClosed")) {
                logDebug(
                    "{} = {} -> {}",
                    property,
                    event.getProperty("property.value.old"),
                    event.getProperty("property.value.new")
                );
                updateStateOfShutters();
            }
        }
    }
}
