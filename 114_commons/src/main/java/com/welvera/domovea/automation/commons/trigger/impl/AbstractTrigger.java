package com.welvera.domovea.automation.commons.trigger.impl;

import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.Category;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.commons.services.AutomationRegistry;
import com.welvera.domovea.automation.commons.services.RuleWrapper;
import com.welvera.domovea.automation.commons.trigger.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.smarthome.config.core.Configuration;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of {@link Trigger}.
 */
public abstract class AbstractTrigger implements Trigger {

    ///// CONSTANTS /////

    /** 
     * The level by default of nesting of the {@link org.eclipse.smarthome.automation.Condition Condition} and 
     * {@link org.eclipse.smarthome.automation.Action Action} of {@link org.eclipse.smarthome.automation.Rule Rule} in Smarthome.
     */
    protected static final int LEVEL_NESTING_BY_DEFAULT = 1;

    /** The module type UID used when no corresponding trigger exists in Smarthome. */
    protected static final String NO_MODULE_TYPE_CORRESPONDING = "NoCorrespondingTrigger";

    /** The logger. */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    ///// FIELDS /////

    /** The uid associated to the trigger. */
    private String uid;

    /** The UID prefix to build the unique UID of Smarthome for this trigger.*/
    public static final String TRIGGER_UID_PREFIX = "trigger-";

    /** The descriptor in link with the trigger. */
    protected TriggerDescriptor descriptor;

    /** The UID of the module in smarthome corresponding to this trigger. */
    private String moduleTypeSmartHome;

    /** The automation registry. */
    protected AutomationRegistry registry;

    /** The rule wrapper. */
    protected RuleWrapper ruleWrapper;

    /** The UID of the corresponding automation. */
    protected String automationUID;

    //// FONCTIONNALITIES ////

    /**
     * Constructs an instance of {@link AbstractTrigger}.
     * 
     * @param descriptor         the descriptor in link with the trigger.
     * @param triggerType        the type of the end of the trigger.
     * @param moduleTypeSmarthome the UID of the module in smarthome corresponding to this trigger.
     * @param registry           the automation registry.
     * @param automationUID      the automation UID.
     * @throws IllegalArgumentException either descriptor is <b>null</b> either the type of the trigger is not the right
     *                                  one either the UID of the module smarthome is <b>null</b> or <b>empty</b> either
     *                                  the registry is <b>null</b> either the automationUID is <b>null</b>.
     */
    protected AbstractTrigger(TriggerDescriptor descriptor, TriggerType triggerType, String moduleTypeSmarthome,
            AutomationRegistry registry, String automationUID) {

        // Validation runs before any field is set, so a rejected argument leaves no half-built
        // trigger, and the registry is known to be non-null before getRuleWrapper() is called on
        // it.
        checkInstance(descriptor, triggerType, moduleTypeSmarthome, registry, automationUID);

        this.descriptor = descriptor;
        this.moduleTypeSmartHome = moduleTypeSmarthome;
        this.registry = registry;
        // The rule wrapper is taken from the registry once, at construction; later changes to the
        // registry's wrapper are not seen by this trigger.
        this.ruleWrapper = this.registry.getRuleWrapper();
        this.automationUID = automationUID;
    }

    /**
     * The instance integrity checker invoked in the constructor.
     * 
     * @param descriptor              the descriptor in link with the trigger.
     * @param triggerType             the type of the end of the trigger.
     * @param moduleTypeSmarthome     the UID of the module in smarthome corresponding to this trigger.
     * @param registry			      the automation registry.
     * @param automationUID			  the automation UID.
     * @throws IllegalArgumentException either descriptor is <b>null</b> either the type of the trigger is not the right
     *                                  one either the UID of the module smarthome is <b>null</b> or <b>empty</b> either
     *                                  the registry is <b>null</b> either the automationUID is
     *                                  <b>null</b>.
     */
    private final void checkInstance(TriggerDescriptor descriptor, TriggerType triggerType, String moduleTypeSmarthome,
            AutomationRegistry registry, String automationUID) {

        // Scalar arguments are checked first, so when several are invalid the module type error
        // wins over a descriptor error.
        if (moduleTypeSmarthome == null || moduleTypeSmarthome.isEmpty()) {
            throw new IllegalArgumentException(getClass() + " : 'moduleTypeSmarthome' can not be null or empty.");
        } else if (registry == null) {
            throw new IllegalArgumentException(getClass() + " : 'registry' can not be null or empty.");
        } else if (automationUID == null) {
            throw new IllegalArgumentException(getClass() + " : 'automationUID' can not be null.");
        }
        // The descriptor check runs last and also demands a non-null configuration, which
        // getCorrespondingSmartHome and subclass constructors read without a null check.
        checkDescriptor(descriptor, triggerType);
    }

    /**
     * The descriptor integrity checker invoked in the constructor.
     * 
     * @param descriptor              the descriptor in link with the trigger
     * @param triggerType             the type of the end of the trigger
     * @throws IllegalArgumentException either descriptor is <b>null</b> either the type of the trigger is not the right
     *                                  one either the configuration of the descriptor is <b>null</b>
     */
    private final void checkDescriptor(TriggerDescriptor descriptor, TriggerType triggerType) {
        if (descriptor == null) {
            throw new IllegalArgumentException(getClass() + " : 'descriptor' can not be null.");
        } else if (descriptor.getType() != triggerType) {
            // Identity comparison is used for the type, so a descriptor built for another trigger
            // type is rejected even if its configuration would fit.
            throw new IllegalArgumentException(getClass() + " : 'descriptor' is not type of 'TriggerType."
                    + triggerType + "'.");
        } else if (descriptor.getConfiguration() == null) {
            throw new IllegalArgumentException("the configuration of descriptor can not be null.");
        }
    }

    @Override
    public Map<Category, List<?>> getCorrespondingSmartHome() {
        final List<org.eclipse.smarthome.automation.Trigger> result = new ArrayList<org.eclipse.smarthome.automation.Trigger>();
        // The Smarthome trigger reuses the cached unique UID, so repeated calls produce triggers
        // with the same UID rather than new ones.
        result.add(new org.eclipse.smarthome.automation.Trigger(getUniqueTriggerUID(), moduleTypeSmartHome,
                getConfigurationFromDescriptor(descriptor.getConfiguration())));

        // An EnumMap keyed by Category keeps entries in enum order; subclasses that add conditions
        // rely on this map shape.
        final Map<Category, List<?>> map = new EnumMap<Category, List<?>>(Category.class);
        map.put(Category.TRIGGER, result);
        return map;
    }

    /**
     * Returns the trigger uid.
     * <p>
     * The trigger UID is a random UUID prefixed by {@link #TRIGGER_UID_PREFIX}. It is generated once and then reused.
     * 
     * @return the trigger uid
     */
    protected synchronized String getUniqueTriggerUID() {
        // Lazy creation under synchronization ensures concurrent first callers get one UID, for
        // example "trigger-" followed by a random UUID, which then stays fixed for the object's
        // life.
        if (uid == null) {
            uid = TRIGGER_UID_PREFIX + UUID.randomUUID();
        }
        return uid;
    }

    /**
     * Returns the formated configuration to be used in smarthome by taking into account the following elements:
     * <ul>
     * <li>the configuration of the description</li>
     * </ul>
     * 
     * @param configuration the configuration to get the formated configuration
     * @return the formated configuration
     */
    protected Configuration getConfigurationFromDescriptor(Map<String, String> configuration) {
        // The descriptor map is wrapped read-only and then copied in getConfiguration, so the
        // Smarthome configuration never shares or alters the descriptor's own map.
        final Map<String, Object> unmodifiableMap = Collections.unmodifiableMap(configuration);
        return getConfiguration(unmodifiableMap);
    }

    /**
     * Returns the {@link Configuration} from the map.
     * 
     * @param configuration the configuration as map
     * @return the {@link Configuration}.
     */
    protected final Configuration getConfiguration(Map<String, Object> configuration) {
        // A null map is passed through to Configuration as null instead of being replaced by an
        // empty map.
        return new Configuration(configuration != null ? new HashMap<String, Object>(configuration) : null);
    }

    @Override
    public String toString() {
        final StringBuilder toString = new StringBuilder();
        toString.append("{");
        toString.append("\"UID\" : \"");
        // Calling this from toString creates the UID if it was not yet generated, so printing the
        // trigger fixes its UID.
        toString.append(getUniqueTriggerUID());
        toString.append("\"");
        toString.append(", \"descriptor\" : ");
        toString.append(descriptor.toString());
        toString.append(", \"super\" : \"");
        toString.append(super.toString());
        toString.append("\"");
        toString.append("}");
        return toString.toString();
    }

    @Override
    public int getTriggerCount() {
        // A plain trigger counts as one; subclasses producing several Smarthome triggers are
        // expected to override this.
        return 1;
    }

    @Override
    public List<String> getUIDsToVerifyForValidation() {
        // A fresh mutable list is returned on each call so callers may add to it without affecting
        // other triggers.
        return new ArrayList<String>();
    }

    //// SCHEDULED DATES ////

    @Override
    public List<ScheduledDateDescriptor> getScheduledDates(DateTime begin, DateTime end) {
        // Non-scheduled triggers have no dates in any range; the empty list is new on each call.
        return new ArrayList<ScheduledDateDescriptor>();
    }

    @Override
    public boolean hasGpsCoordinates() {
        return false;
    }

    @Override
    public List<ScheduledDateDescriptor> getNextScheduledDates(int numberOccurrences) {
        return new ArrayList<ScheduledDateDescriptor>();
    }

    @Override
    public boolean isTrigger(TriggerType type) {
        // The null guard is defensive, since the constructor already rejects a null descriptor; a
        // null type throws NullPointerException.
        return descriptor != null && type.equals(descriptor.getType());
    }
}
