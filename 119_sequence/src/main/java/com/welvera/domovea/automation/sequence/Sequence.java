/*
 * Describes an automation sequence as an annotated interface. String constants name its
 * properties, and getters and a setter are tied to those names through @Getter and @Setter.
 * Methods marked @Operation are declared as callable operations. Triggers, conditions and actions
 * come back as descriptor collections, and the scheduling queries return ScheduledDateDescriptor
 * lists. Each annotation refers to a constant instead of repeating the text, so changing a
 * constant's value renames that property everywhere it is bound.
 */
package com.welvera.domovea.automation.sequence;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.sequence.enums.SequenceStatus;
import com.welvera.domovea.utils.services.FunctionalItemWithFlags;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.List;

@Item
@Name("Sequence")
@Version("1.1.0")
@SuppressWarnings("javadoc")
public interface Sequence extends FunctionalItemWithFlags
{
    /**
     * Declared with access "R", while enabled uses "RWE"; the other properties give no access
     * value and so take the annotation's default.
     */
    @Property(access="R")
    @Description("Determines the automation type.")
    public static final String PROPERTY_AUTOMATION_TYPE = "automationType";
    
    @Property(access="RWE")
    @Description("Determines if this sequence is enabled or not.")
    public static final String PROPERTY_ENABLED = "enabled";
    
    @Property
    @Description("Determines the set of triggers defined for this sequence.")
    public static final String PROPERTY_TRIGGERS = "triggers";
    
    @Property
    @Description("Determines the set of conditions defined for this sequence.")
    public static final String PROPERTY_CONDITIONS = "conditions";
    
    @Property
    @Description("Determines the set of actions defined for this sequence.")
    public static final String PROPERTY_ACTIONS = "actions";
    
    @Property
    @Description("Determines the set of rules defined by all triggers, conditions and actions in this sequence.")
    public static final String PROPERTY_RULES = "rules";

    @Property
    @Description("Determines the status of the sequence.")
    public static final String PROPERTY_STATUS = "status";
    
    /**
     * The exposed name is "isValid" rather than "valid", and the matching getter below is
     * getIsValid.
     */
    @Property
    @Description("Determines if this sequence is valid or not.")
    public static final String PROPERTY_VALID = "isValid";

    @Getter(PROPERTY_AUTOMATION_TYPE)
    String getAutomationType();
    
    @Getter(PROPERTY_ENABLED)
    boolean getEnabled();

    /**
     * This is the only setter in the interface, and it matches the only property whose declared
     * access includes W.
     */
    @Setter(PROPERTY_ENABLED)
    void setEnabled(boolean enable);
    
    @Getter(PROPERTY_TRIGGERS)
    @SwaggerReturnTypes(value =
    {
            Collection.class,
            TriggerDescriptor.class
    })
    Collection<TriggerDescriptor> getTriggers();
    
    @Getter(PROPERTY_CONDITIONS)
    @SwaggerReturnTypes(value = 
    {
            Collection.class,
            ConditionDescriptor.class
    })
    Collection<ConditionDescriptor> getConditions();
    
    @Getter(PROPERTY_ACTIONS)
    @SwaggerReturnTypes(value = 
    {
            Collection.class,
            ActionDescriptor.class
    })
    Collection<ActionDescriptor> getActions();
    
    @Getter(PROPERTY_RULES)
    @SwaggerReturnTypes(value =
    {
            List.class,
            String.class
    })
    List<String> getRules();
    
    @Getter(PROPERTY_STATUS)
    SequenceStatus getStatus();
    
    @Getter(PROPERTY_VALID)
    boolean getIsValid();
    
    @Operation
    @Description("Stop the sequence.")
    void stop();
    
    @Operation
    @Description("Play the sequence.")
    void play();
    
    /**
     * Both bounds are plain strings in the YYYY-MM-DD form given in their descriptions. Nothing
     * here parses or checks them, so each implementation decides how to handle malformed or
     * reversed ranges.
     */
    @Operation
    @Description("Gets all scheduled dates for this sequence, between begin and end dates.")
    @SwaggerReturnTypes(value =
    {
            List.class,
            ScheduledDateDescriptor.class
    })
    List<ScheduledDateDescriptor> getScheduledDates(
            @Description("Begin date, of type YYYY-MM-DD.") String begin, 
            @Description("End date, of type YYYY-MM-DD.") String end);
    
    boolean hasGpsCoordinates();
    
    /**
     * Takes a count rather than a date range, and the number argument bounds how many occurrences
     * the list holds.
     */
    @Operation
    @Description("Gets next scheduled dates for this sequence, limited to number occurences.")
    @SwaggerReturnTypes(value =
    {
            List.class,
            ScheduledDateDescriptor.class
    })
    List<ScheduledDateDescriptor> getNextScheduledDates(
            @Description("Number occurrences") int number);
}
