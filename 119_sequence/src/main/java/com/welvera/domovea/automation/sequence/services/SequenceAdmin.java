package com.welvera.domovea.automation.sequence.services;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.DatapointMajorDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ScheduledDateDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemAdmin;
import com.welvera.domovea.utils.services.FunctionalItemDuplicator;
import com.welvera.domovea.utils.services.ResettableService;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.hg.osgi.fwk.utils.swagger.SwaggerReturnTypes;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Management of sequences. A sequence is an automation envelope (ie. trigger, conditions and actions). */
@Item
@Name("Sequence Admin")
@Description("Sequence Admin")
@Version("1.0.2")
@SwaggerUID(value = SequenceAdmin.SEQUENCE_ADMIN_UID, prefixOperationId = "sequenceAdmin")
public interface SequenceAdmin extends ExtendedFunctionalItemAdmin<Sequence>, ResettableService,
        FunctionalItemDuplicator<Sequence> {
    
    /** SequenceAdmin id */
    String SEQUENCE_ADMIN_UID = "fim:automation:SequenceAdmin";
    
    /**
     * Creates a sequence item.
     * @param className Class name of functional item to create.
     * @param properties Functional item properties
     * @return new created Functional item
     */
    @Override
    @SwaggerIgnore
    Sequence create(@Description("Supported functional item class name") final String className,
            @Description("Initial functional item properties values") final Map<String, ?> properties);
    
    /**
     * Create a sequence if it can be supported.
     * @param name The sequence name.
     * @param triggers Triggers which will execute the sequence corresponding.
     * @param conditions Conditions that must be realized for the sequence corresponding to be executed.
     * @param actions Actions to be executed by the sequence corresponding.
     * @return The sequence corresponding created (if supported).
     */
    @Operation
    @Description("Create a sequence.")
    Sequence createSequence(@Description("The name to the sequence.") final String name,
            @Description("Triggers associated to the sequence.") final Collection<TriggerDescriptor> triggers,
            @Description("Conditions associated to the sequence.") final Collection<ConditionDescriptor> conditions,
            @Description("Actions associated to the sequence.") final Collection<ActionDescriptor> actions);

    /**
     * Create a domogram if it can be supported.
     * @param name The domogram name.
     * @param triggers Triggers which will execute the domogram corresponding.
     * @param conditions Conditions that must be realized for the domogram corresponding to be executed.
     * @param actions Actions to be executed by the domogram corresponding.
     * @return The domogram corresponding created (if supported).
     */
    @Operation
    @Description("Create a domogram.")
    Sequence createDomogram(@Description("The name to the domogram.") final String name,
            @Description("Triggers associated to the domogram.") final Collection<TriggerDescriptor> triggers,
            @Description("Conditions associated to the domogram.") final Collection<ConditionDescriptor> conditions,
            @Description("Actions associated to the domogram.") final Collection<ActionDescriptor> actions);
    
    /**
     * Updates the sequence.
     * @param uid The sequence uid to be updated.
     * @param name A new name for the sequence.
     * @param triggers Triggers which will execute the sequence corresponding.
     * @param conditions Conditions that must be realized for the sequence corresponding to be executed.
     * @param actions Actions to be executed by the sequence corresponding.
     * @return The sequence corresponding updated.
     */
    @Operation
    @Description("Update the sequence.")
    Sequence update(@Description("The sequence uid to be updated.") final String uid,
            @Description("The name to the sequence.") final String name,
            @Description("Triggers associated to the sequence.") final Collection<TriggerDescriptor> triggers,
            @Description("Conditions associated to the sequence.") final Collection<ConditionDescriptor> conditions,
            @Description("Actions associated to the sequence.") final Collection<ActionDescriptor> actions);
    
    /**
     * Gets the all triggers type possible.
     * @return List of trigger types.
     */
    @Operation
    @Description("Get trigger types possible.")
    @SwaggerReturnTypes({
            // The raw List plus its element type let the generated API description show a list of
            // trigger types despite erasure.
            List.class, TriggerType.class
    })
    List<TriggerType> getTriggerTypes();
    
    /**
     * Gets the all conditions type possible.
     * @return List of condition types.
     */
    @Operation
    @Description("Get condition types possible.")
    @SwaggerReturnTypes({
            // Declares the element type of the returned list, which erasure would otherwise hide
            // from the generated API description.
            List.class, ConditionType.class
    })
    List<ConditionType> getConditionTypes();
    
    /**
     * Gets the all actions type possible.
     * @return List of action types.
     */
    @Operation
    @Description("Get action types possible.")
    @SwaggerReturnTypes({
            // Declares the element type of the returned list, which erasure would otherwise hide
            // from the generated API description.
            List.class, ActionType.class
    })
    List<ActionType> getActionTypes();
    
    /**
     * Gets configuration metadata corresponding to a triggerType.
     * @return uids.
     */
    @Operation
    @Description("Get configuration metadata corresponding to a triggerType.")
    @SwaggerReturnTypes({
            // Declares the element type of the returned list, which erasure would otherwise hide
            // from the generated API description.
            List.class, String.class
    })
    List<String> getConfigurationMetadataForTriggerType(
            @Description("Trigger type allowing.") final TriggerType triggerType);
    
    /**
     * Gets configuration metadata corresponding to a conditionType.
     * @return uids.
     */
    @Operation
    @Description("Get configuration metadata corresponding to a conditionType.")
    @SwaggerReturnTypes({
            // Declares the element type of the returned list, which erasure would otherwise hide
            // from the generated API description.
            List.class, String.class
    })
    List<String> getConfigurationMetadataForConditionType(
            @Description("Condition type allowing.") final ConditionType conditionType);
    
    /**
     * Gets configuration metadata corresponding to an actionType.
     * @return uids.
     */
    @Operation
    @Description("Get configuration metadata corresponding to an actionType.")
    @SwaggerReturnTypes({
            // Declares the element type of the returned list, which erasure would otherwise hide
            // from the generated API description.
            List.class, String.class
    })
    List<String> getConfigurationMetadataForActionType(
            @Description("Action type allowing.") final ActionType actionType);
    
    /**
     * Executes a "notification" action.
     * @param parameters parameters filled by user. A parameter starting by "category" must be filled, containing
     *            notification category.
     */
    @Operation
    @Description("Executes a 'notification' action.")
    @SwaggerIgnore
    public void executeNotificationAction(Map<String, String> parameters);
    
    /**
     * Executes a "export measures" action.
     * @param parameters parameters filled by user. A parameter starting by "file" must be filled, containing path of
     *            file to write measures.
     */
    @Operation
    @Description("Executes a 'export measures' action.")
    @SwaggerIgnore
    public void executeExportMeasuresAction(Map<String, String> parameters);
    
    /**
     * Executes a "dialog ok" action.
     * @param parameters parameters filled by user. A parameter starting by "text" must be filled, containing text to be
     *            displayed in dialog.
     */
    @Operation
    @Description("Executes a 'dialog ok' action.")
    @SwaggerIgnore
    public void executeDialogOkAction(Map<String, String> parameters);
    
    /**
     * Executes a "dialog ok/cancel" action.
     * @param parameters parameters filled by user. A parameter starting by "text" must be filled, containing text to be
     *            displayed in dialog.
     */
    @Operation
    @Description("Executes a 'dialog ok/cancel' action.")
    @SwaggerIgnore
    public void executeDialogOkCancelAction(Map<String, String> parameters);
    
    /**
     * Executes a "dialog yes/no" action.
     * @param parameters parameters filled by user. A parameter starting by "text" must be filled, containing text to be
     *            displayed in dialog.
     */
    @Operation
    @Description("Executes a 'dialog yes/no' action.")
    @SwaggerIgnore
    public void executeDialogYesNoAction(Map<String, String> parameters);
    
    /**
     * Method returning list of scheduled dates for all sequences.
     * @param beginDate Start date.
     * @param endDate End date.
     * @return List of scheduled dates.
     */
    @Operation
    @Description("Gets all scheduled dates for all sequences, between begin and end dates.")
    @SwaggerReturnTypes({
            // Declares the list element type for the generated API description; both dates are
            // passed as strings in the YYYY-MM-DD form named in the parameter descriptions.
            List.class, ScheduledDateDescriptor.class
    })
    List<ScheduledDateDescriptor> getScheduledDates(
            @Description("Begin date, of type YYYY-MM-DD.") final String beginDate,
            @Description("End date, of type YYYY-MM-DD.") final String endDate);
    
    /**
     * Returns descriptions of all datapoints managed by adapters.
     * @return Set of descriptions.
     */
    @Operation
    @Description("Get all datapoint description.")
    Set<DatapointMajorDescriptor> getDatapoints();
    
    /**
     * @return maximum number of sequence running.
     */
    public int getMaximumNumberSequence();
    
    /**
     * @return maximum number of domogram running.
     */
    public int getMaximumNumberDomogram();
    
    /**
     * @return maximum number of triggers authorized for a sequence.
     */
    public int getMaximumNumberTriggerDescriptors();
    
    /**
     * @return maximum number of conditions authorized for a sequence.
     */
    public int getMaximumNumberConditionDescriptors();
    
    /**
     * @return maximum number of nested conditions authorized for a sequence.
     */
    public int getMaximumLevelNestingConditionDescriptors();
    
    /**
     * @return maximum number of nested actions authorized for a sequence.
     */
    public int getMaximumLevelNestingActionDescriptors();
    
    /**
     * @return maximum number of actions authorized for a sequence.
     */
    public int getMaximumNumberActionDescriptors();

    /**
     * Method returning next scheduled dates for all sequences, limited to a maximum number of occurences.
     * @param numberOccurences Number of expected occurences.
     * @return List of scheduled dates.
     */
    @Operation
    @Description("Gets next scheduled dates for all sequence, limited to number occurences.")
    @SwaggerReturnTypes({
            // Declares the list element type for the generated API description; the result holds
            // at most the requested number of occurrences.
            List.class, ScheduledDateDescriptor.class
    })
    List<ScheduledDateDescriptor> getNextScheduledDates(@Description("Number occurrences") int numberOccurences);
    
    /**
     * @return the sequence registry.
     */
    SequenceRegistry getSequenceRegistry();
}
