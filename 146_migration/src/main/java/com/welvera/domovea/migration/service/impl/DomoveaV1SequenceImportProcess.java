package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.sequence.Sequence;
import com.welvera.domovea.automation.sequence.services.SequenceAdmin;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.AbstractElementRelationScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.ScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.CyclicTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.SequenceRelationCyclicTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.SequenceRelationScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.SequenceV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.AutomaticSequenceV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.BooleanOperationV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.ComparisonOperationV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.ConditionElementV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.DateTimeComparisonOperationV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.EventPendingV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.ExtendedNotificationStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.IfStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.ManualSequenceElementV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.ManualSequenceV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.OperandV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.SrmlConfigurationV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.StartV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.StateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.TransitionV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.WhileStateV1;
import com.welvera.domovea.migration.service.ImportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.json.JSONObject;
import org.slf4j.event.Level;

/**
 * Process with import sequences
 *
 */
public class DomoveaV1SequenceImportProcess extends AbstractAutomatismImportProcess {

    /**
     * Index to identify the import process of the sequences
     */
    public static final int IMPORT_SEQUENCES_INDEX = 52;

    /**
     * Weight of the import sequences
     */
    public static final int IMPORT_SEQUENCES_WEIGHT = 800;

    /**
     * Label of import sequences process
     */
    public static final String IMPORT_SEQUENCES_LABEL = "SERVER.IMPORT.D1.IMPORTSEQUENCES.LABEL";

    /**
     * Interface to manipulate V2 sequences
     */
    private SequenceAdmin sequenceAdmin;

    /**
     * Map with home status V2 by house status V1
     */
    private Map<Integer, String> homeStatusV2ByHouseStatusV1;

    /**
     * Map with variable V2 by sequence data V1
     */
    private Map<Integer, String> variableV2BySequenceDataV1;

    /**
     * Map with sequences V2 UID by sequences V1 Id
     */
    private Map<Integer, String> sequenceV2BySequenceV1;

    /**
     * Previous import process of the devices V1
     */
    private DomoveaV1DeviceImportProcess deviceProcess;

    /**
     * Previous import process of the measures V1
     */
    private DomoveaV1MeasureImportProcess measureProcess;

    /**
     * Service for mapping
     */
    private MappingService mappingService;

    /**
     * Class constructor
     *
     * @param importService               Interface to import
     * @param sequenceAdmin               Interface to manipulate V2 sequences
     * @param homeStatusV2ByHouseStatusV1 Home status V2 by house status V1
     * @param variableV2BySequenceDataV1  Variables V2 by sequence data V1
     * @param deviceProcess               Previous import process of the devices V1
     * @param measureProcess              Previous import process of the measures V1
     * @param mappingService              Service for mapping
     */
    public DomoveaV1SequenceImportProcess(ImportService importService, SequenceAdmin sequenceAdmin,
            Map<Integer, String> homeStatusV2ByHouseStatusV1, Map<Integer, String> variableV2BySequenceDataV1,
            DomoveaV1DeviceImportProcess deviceProcess, DomoveaV1MeasureImportProcess measureProcess,
            MappingService mappingService) {
        // The V1-to-V2 id map starts empty for each process instance and is filled during the
        // first pass.
        super(importService);
        this.sequenceAdmin = sequenceAdmin;
        this.sequenceV2BySequenceV1 = new HashMap<>();
        this.homeStatusV2ByHouseStatusV1 = homeStatusV2ByHouseStatusV1;
        this.variableV2BySequenceDataV1 = variableV2BySequenceDataV1;
        this.deviceProcess = deviceProcess;
        this.measureProcess = measureProcess;
        this.mappingService = mappingService;
    }

    /**
     * Start the import process of the sequences
     *
     * @param database The database V1 to import
     */
    public void startProcess(DomoveaV1 database) {
        // The progress step is stopped and completed even when the database or its sequence list
        // is null. An IllegalStateException from importAllSequences skips these two calls.
        startProgressStep(IMPORT_SEQUENCES_INDEX);
        // if database not null
        if (database != null) {
            // get all sequences
            final List<SequenceV1> allSequences = database.getSequences();
            // set max progress bar
            setProgressStepMax(IMPORT_SEQUENCES_INDEX, allSequences != null ? allSequences.size() * 2 : 0);
            // if sequence not null
            if (allSequences != null) {
                // create sequences
                importAllSequences(allSequences, database);
            }
        }
        // stop and complete progress bar
        stopProgressStep(IMPORT_SEQUENCES_INDEX);
        completeProgressStep(IMPORT_SEQUENCES_INDEX);
    }

    /**
     * Import all sequences V1.
     *
     * @param allSequences List of sequence V1
     * @param database     Database V1
     */
    private void importAllSequences(List<SequenceV1> allSequences, DomoveaV1 database) {
        // test number of sequences to be import (because limitation in number of the sequences in V2)
        if (allSequences.size() <= this.sequenceAdmin.getMaximumNumberSequence()) {
            // step 1 : create sequences empty
            createSequencesEmpty(allSequences);
            // step 2 : create sequences full
            updateModulesSequences(allSequences, database);
        } else {
            // Synchronize import result
            final String message = String.format("Impossible to import sequence V1 because the maximum number in V2 is %s",
                    this.sequenceAdmin.getMaximumNumberSequence());
            // Nothing has been created at this point. The check runs before any sequence is
            // created, so an over-limit database imports no sequences at all.
            logResult(Level.ERROR, message);
            // unable to import sequences because there are too many
            throw new IllegalStateException(message);
        }
    }

    /**
     * Create sequences V2 empty (with information display in V1)
     *
     * @param allSequences Sequences V1 to import
     */
    private void createSequencesEmpty(List<SequenceV1> allSequences) {
        // set count sequence import
        int cpt = 0;
        // loop on sequences V1
        for (final SequenceV1 sequence : allSequences) {
            // increase count
            cpt++;
            // Synchronize import result
            this.logResult(Level.INFO, String.format("Sequence %d/%d - Importing " +
                    "%s", cpt, allSequences.size(), sequence != null ? sequence.getName() : null));
            // Create sequence empty
            importSequenceEmpty(sequence);
            // Increase step of the progress bar
            this.setProgressStep(IMPORT_SEQUENCES_INDEX, cpt);
        }
    }

    /**
     * Update all sequences (with modules)
     *
     * @param allSequences Sequences V1 to import
     * @param database     Database V1
     */
    private void updateModulesSequences(List<SequenceV1> allSequences, DomoveaV1 database) {
        // get progress step
        int cptProgressBar = allSequences.size();
        // set count sequence import
        int cpt = 0;
        // loop on sequences V1
        for (final SequenceV1 sequence : allSequences) {
            // increase count step
            cptProgressBar++;
            // increase count
            cpt++;
            // The second pass runs only after every sequence exists in V2. This ordering lets
            // actions refer to sequences that come later in the list, by looking up their V2 UID
            // through this process.
            this.logResult(Level.INFO, String.format("Sequence %d/%d - "
                    + "Update %s", cpt, allSequences.size(), sequence != null ? sequence.getName() : null));
            // get UID sequence V2 by sequence V1 id
            final String uidSequenceV2 = sequence != null ? this.getSequenceV2UIDBySequenceV1Id(sequence.getId()) : null;
            // Update sequence
            updateModulesSequence(uidSequenceV2, sequence, database);
            // Increase step of the progress bar
            this.setProgressStep(IMPORT_SEQUENCES_INDEX, cptProgressBar);
        }
    }

    /**
     * Update a sequence (with his modules)
     *
     * @param uidSequenceV2 Uid of the sequence V2
     * @param sequence      Sequence V1 to import
     * @param database      Database V1
     */
    private void updateModulesSequence(String uidSequenceV2, SequenceV1 sequence, DomoveaV1 database) {
        // check if data not null
        if (sequence != null) {
            // Manage whether imported correctly sequence
            boolean isInError = false;
            // Set triggers
            List<TriggerDescriptor> triggers = null;
            // Try to get V2 triggers
            try {
                // Get V2 triggers
                triggers = this.getTriggers(sequence, database);
                // Test number of triggers for this sequence V1 (because limitation in number of
                // the triggers in V2)
                if (triggers.size() > this.sequenceAdmin.getMaximumNumberTriggerDescriptors()) {
                    // Synchronize for import result
                    final String msg = String.format("Impossible to import correctly sequence V1 %1$s because the " +
                                    "maximum number triggers in V2 is %2$s", sequence.getId(),
                            this.sequenceAdmin.getMaximumNumberTriggerDescriptors());
                    // When the V2 limit is exceeded, the whole list for that part is dropped
                    // rather than cut short.
                    log(Level.ERROR, msg);
                    this.logResult(Level.ERROR, msg);
                    // sequence in error
                    isInError = true;
                    // Unable to import triggers
                    triggers = null;
                }
            } catch (final RuntimeException ex) {
                // Synchronize for import result
                final String msg =
                        String.format("Impossible to import correctly sequence V1 %1$s because of an error on one " +
                                "of triggers", sequence.getId());
                log(Level.ERROR, msg, ex);
                this.logResult(Level.ERROR, msg);
                // sequence in error
                isInError = true;
            }
            // Set conditions
            List<ConditionDescriptor> conditions = null;
            // Try to get V2 conditions
            try {
                // Get V2 conditions
                conditions = this.getConditions(sequence, database);
                // Test number of conditions to be import for this sequence V1 (because limitation in
                // number of the conditions in V2)
                if (conditions.size() > this.sequenceAdmin.getMaximumNumberConditionDescriptors()) {
                    // Synchronize for import result
                    final String msg = String.format("Impossible to import correctly sequence V1 %1$s because the " +
                                    "maximum number conditions in V2 is %2$s", sequence.getId(),
                            this.sequenceAdmin.getMaximumNumberConditionDescriptors());
                    log(Level.ERROR, msg);
                    this.logResult(Level.ERROR, msg);
                    // sequence in error
                    isInError = true;
                    // Unable to import conditions
                    conditions = null;
                }
            } catch (final RuntimeException ex) {
                // Synchronize for import result
                final String msg = String.format("Impossible to import correctly sequence V1 %1$s because of an error" +
                        " on one of conditions", sequence.getId());
                log(Level.ERROR, msg, ex);
                this.logResult(Level.ERROR, msg);
                // sequence in error
                isInError = true;
            }
            // Set actions
            List<ActionDescriptor> actions = null;
            // Try to get V2 actions
            try {
                // Get V2 actions
                actions = this.getActions(sequence, database);
                // Test number of actions to be import for this sequence V1 (because limitation in
                // number of the actions in V2)
                if (actions.size() > this.sequenceAdmin.getMaximumNumberActionDescriptors()) {
                    // Synchronize for import result
                    final String msg = String.format("Impossible to import correctly sequence V1 %1$s because the " +
                                    "maximum number actions in V2 is %2$s", sequence.getId(),
                            this.sequenceAdmin.getMaximumNumberActionDescriptors());
                    log(Level.ERROR, msg);
                    this.logResult(Level.ERROR, msg);
                    // sequence in error
                    isInError = true;
                    // Unable to import actions
                    actions = null;
                }
            } catch (final RuntimeException ex) {
                // Synchronize for import result
                final String msg = String.format("Impossible to import correctly sequence V1 %1$s because of an error" +
                        " on one of actions", sequence.getId());
                log(Level.ERROR, msg, ex);
                this.logResult(Level.ERROR, msg);
                // sequence in error
                isInError = true;
            }
            // try to get V2 sequence by V1 id
            try {
                // Update V2 sequence
                this.sequenceAdmin.update(uidSequenceV2, (isInError ? "[WARNING] - " : "") + sequence.getName(),
                        triggers, conditions, actions);
            } catch (final RuntimeException ex) {
                // Synchronize for import result
                final String msg = String.format("Impossible to import correctly sequence V1 %1$s because of an error.", sequence.getId());
                // If the full update is rejected, the sequence is saved again with its name only
                // and no modules. An exception thrown by this second update is not caught here.
                log(Level.ERROR, msg, ex);
                this.logResult(Level.ERROR, msg);
                // Update sequence without all modules
                this.sequenceAdmin.update(uidSequenceV2, "[WARNING] - " + sequence.getName(), null, null, null);
            }
        }
    }

    /**
     * Call sequence admin to import a sequence empty
     *
     * @param sequence The sequence V1
     */
    private void importSequenceEmpty(SequenceV1 sequence) {
        // Null entries in the list are skipped, so they get no V2 UID. In the second pass the
        // lookup returns null for them and updateModulesSequence ignores them.
        if (sequence != null) {
            // Create information to update
            final Map<String, Object> properties = new HashMap<>();
            // Only the display fields are set now. Triggers, conditions and actions are added in
            // the second pass, once every V2 UID is known.
            properties.put("itemName", sequence.getName());
            properties.put("itemDescription", sequence.getDescription());
            properties.put("enabled", sequence.getEnable());
            // Create additional information
            final Map<String, String> additionalInformation = new HashMap<>();
            // Add information import V1
            additionalInformation.put("importV1", new JSONObject(sequence).toString());
            // Add to properties
            properties.put("itemAdditionalInformation", new JSONObject(additionalInformation).toString());
            // Call sequence admin to create a sequence
            final Sequence sequenceV2 = this.sequenceAdmin.create(Sequence.class.getName(), properties);
            // Save V2 sequence create
            this.sequenceV2BySequenceV1.put(sequence.getId(), sequenceV2.getUID());
        }
    }

    /**
     * Return SRLMConfiguration V1 corresponding to the sequence V1.
     *
     * @param sequence The sequence V1.
     * @return The SRLMConfiguration V1 corresponding.
     */
    private SrmlConfigurationV1 getConfigurationV1(SequenceV1 sequence) {
        // getConfigurationV1 is called separately for triggers, conditions and actions, so a
        // broken configuration is parsed and logged up to three times.
        SrmlConfigurationV1 configuration = null;
        try {
            // A JAXB failure is logged and turned into null. Callers treat null as "no SRML", so
            // the affected triggers, conditions or actions come back as empty lists instead of an
            // error.
            configuration = sequence.getSRMLConfiguration();
        } catch (final JAXBException e) {
            log(Level.ERROR, String.format("ERROR on SRML sequence id %s : %s", sequence.getId(), e.getMessage()), e);
        }
        return configuration;
    }

    /**
     * Return the list of action descriptor corresponding to the sequence.
     *
     * @param sequence The sequence V1.
     * @param database The database V1.
     * @return The list of action descriptor.
     */
    private List<ActionDescriptor> getActions(SequenceV1 sequence, DomoveaV1 database) {
        // An empty list is returned when the SRML cannot be read, or when the sequence has no
        // manual part.
        List<ActionDescriptor> result = new ArrayList();
        // Get configuration
        final SrmlConfigurationV1 configuration = getConfigurationV1(sequence);
        // Get manual sequence
        final ManualSequenceV1 manualSequence = configuration != null ? configuration.getManualSequence() : null;
        // Test if manual sequence
        if (manualSequence != null) {
            // Test if the manual sequence contains pending events
            if (manualSequence.hasEventPendingElements()) {
                // Sequence V1 has pending event.
                throw new IllegalArgumentException(String.format("The sequence V1 '%1$s'constains one or more event pending action.", sequence.getId()));
            }
            // Get the starting element
            StartV1 start = manualSequence.getStart();
            // With no start element, getElement is given null. If that yields null, the walk adds
            // nothing and the action list stays empty.
            ManualSequenceElementV1 element = manualSequence.getElement(start != null ? start.getTarget() : null);
            // Add descriptor
            addActionDescriptorCorrespondingTo(database, result, manualSequence, element, null);
        }
        return result;
    }

    /**
     * Add action descriptor corresponding to the element.
     *
     * @param database       The database V1.
     * @param descriptors    The descriptors.
     * @param manualSequence The manual sequence.
     * @param element        The current element.
     * @param idLoop         The id of the element ending the walk, or null.
     */
    private void addActionDescriptorCorrespondingTo(DomoveaV1 database, List<ActionDescriptor> descriptors,
                                                    ManualSequenceV1 manualSequence, ManualSequenceElementV1 element,
                                                    String idLoop) {
        ManualSequenceElementV1 result = element;
        // Walks the chain of elements until it runs off the end (null) or reaches idLoop, the id
        // of the element that ends this walk. A loop body is walked with the while element's own
        // id as idLoop, so the walk stops when the body leads back to that element instead of
        // cycling forever.
        while ((result != null) && !result.getId().equals(idLoop)) {
            if (result instanceof StateV1) {
                result = addActionDescriptorCorrespondingToStateV1(database, descriptors, manualSequence, (StateV1) result);
            } else if (result instanceof IfStateV1) {
                result = addActionDescriptorCorrespondingToIfStateV1(database, descriptors, manualSequence, (IfStateV1) result, idLoop);
            } else if (result instanceof WhileStateV1) {
                result = addActionDescriptorCorrespondingToWhileStateV1(database, descriptors, manualSequence, (WhileStateV1) result);
            } else if (result instanceof ExtendedNotificationStateV1) {
                result = addActionDescriptorCorrespondingToExtendedNotificationStateV1(database, descriptors, manualSequence, (ExtendedNotificationStateV1) result, idLoop);
            } else {
                // Unknown element types end the walk. Any actions already collected are kept.
                result = null;
            }
        }
    }

    /**
     * Add action descriptor corresponding to extended notification state.
     *
     * @param database       The database V1.
     * @param result         The list of result.
     * @param manualSequence The manual sequence V1.
     * @param element        The state.
     * @return The following element.
     */
    private ManualSequenceElementV1 addActionDescriptorCorrespondingToExtendedNotificationStateV1(DomoveaV1 database,
                                                                                                  List<ActionDescriptor> result, ManualSequenceV1 manualSequence,
                                                                                                  ExtendedNotificationStateV1 element, String idLoop) {
        // Camera attachments have no V2 equivalent, so the whole action list for the sequence
        // fails. The caller catches this and marks the sequence as a warning.
        if (element.hasCameras()) {
            // Action V1 has camera attachments.
            throw new IllegalArgumentException(String.format("The action V1 '%1$s'constains one or more camera " +
                    "attachments.", element.getId()));
        }
        // Les list des action yes et no
        List<ActionDescriptor> yesDescriptors = null;
        List<ActionDescriptor> noDescriptors = null;
        // Test si action label yes
        if (element.getTransitionForElementYes() != null) {
            // Create list of action for yes
            yesDescriptors = new ArrayList();
            // Get the yes element
            ManualSequenceElementV1 yesElement = getNextElement(manualSequence, element.getTransitionForElementYes());
            // Get list action descriptor for yes
            addActionDescriptorCorrespondingTo(database, yesDescriptors, manualSequence, yesElement, idLoop);
        }
        // Test si action label no
        if (element.getTransitionForElementNo() != null) {
            // Create list of action for no
            noDescriptors = new ArrayList();
            // Get the no element
            ManualSequenceElementV1 noElement = getNextElement(manualSequence, element.getTransitionForElementNo());
            // Get list action descriptor for no
            addActionDescriptorCorrespondingTo(database, noDescriptors, manualSequence, noElement, idLoop);
        }
        // Convert to action descriptor
        final ActionDescriptor descriptor = DomoveaV1ActionConverter.convertToAction(element, yesDescriptors,
                noDescriptors, this.variableV2BySequenceDataV1, this.importService);
        // Add to result
        if (descriptor != null) {
            result.add(descriptor);
        }
        // Get the transition
        TransitionV1 transition = element.hasActionsToExecute() ? getLastTransition(element.getTransitionForNextElement(), manualSequence) : element.getTransitionForNextElement();
        // Get the following element
        return manualSequence.getElement(transition != null ? transition.getTarget() : null);
    }

    /**
     * Add action descriptor corresponding to the while state.
     *
     * @param database       The database V1.
     * @param result         The list of result.
     * @param manualSequence The manual sequence V1.
     * @param element        The state.
     * @return The following element.
     */
    private ManualSequenceElementV1 addActionDescriptorCorrespondingToWhileStateV1(DomoveaV1 database,
                                                                                   List<ActionDescriptor> result, ManualSequenceV1 manualSequence, WhileStateV1 element) {
        // Create list action of loop transition
        final List<ActionDescriptor> loopDescriptors = new ArrayList<>();
        // Add action descriptor corresponding
        addActionDescriptorCorrespondingTo(database, loopDescriptors, manualSequence, getNextElement(manualSequence, element.getLoopTransition()), element.getId());
        // Create list condition descriptor
        final List<ConditionDescriptor> conditionDescriptors = new ArrayList<>();
        ConditionElementV1 conditionElement = element.getCondition();
        if (conditionElement != null) {
            // Get condition descriptor corresponding
            ConditionDescriptor descriptor = getDescriptorCorresponding(conditionElement.getBooleanOperation(), database);
            // add condition to the condition descriptors
            if (descriptor != null) {
                conditionDescriptors.add(descriptor);
            }
        }
        // Convert to action descriptor
        final ActionDescriptor descriptor = DomoveaV1ActionConverter.convertToAction(element, loopDescriptors,
                conditionDescriptors, this.importService);
        // Add to result
        if (descriptor != null) {
            result.add(descriptor);
        }
        // Return the following element
        return getNextElement(manualSequence, element.getTransition());
    }

    /**
     * Add action descriptor corresponding to the if state.
     *
     * @param database       The database V1.
     * @param result         The list of result.
     * @param manualSequence The manual sequence V1.
     * @param element        The state.
     * @return The following element.
     */
    private ManualSequenceElementV1 addActionDescriptorCorrespondingToIfStateV1(DomoveaV1 database,
                                                                                List<ActionDescriptor> result, ManualSequenceV1 manualSequence, IfStateV1 element, String idLoop) {
        // Create list action of then transition
        final List<ActionDescriptor> thenDescriptors = new ArrayList<>();
        // Get the then element
        ManualSequenceElementV1 thenElement = getNextElement(manualSequence, element.getThenTransition());
        // Add action descriptor corresponding
        addActionDescriptorCorrespondingTo(database, thenDescriptors, manualSequence, thenElement, idLoop);
        // Create list action of else transition
        final List<ActionDescriptor> elseDescriptors = new ArrayList<>();
        // Get the else element
        ManualSequenceElementV1 elseElement = getNextElement(manualSequence, element.getElseTransition());
        // Add action descriptor corresponding
        addActionDescriptorCorrespondingTo(database, elseDescriptors, manualSequence, elseElement, idLoop);
        // Create list condition descriptor
        final List<ConditionDescriptor> conditionDescriptors = new ArrayList<>();
        ConditionElementV1 conditionElement = element.getCondition();
        if (conditionElement != null) {
            // Get condition descriptor corresponding
            ConditionDescriptor descriptor = getDescriptorCorresponding(conditionElement.getBooleanOperation(), database);
            // add condition to the condition descriptors
            if (descriptor != null) {
                conditionDescriptors.add(descriptor);
            }
        }
        // Convert to action descriptor
        final ActionDescriptor descriptor = DomoveaV1ActionConverter.convertToAction(element, thenDescriptors,
                elseDescriptors, conditionDescriptors, this.importService);
        // Add to result
        if (descriptor != null) {
            result.add(descriptor);
        }
        // Get the last transition
        TransitionV1 transition = getLastTransition(element.getTransitionForNextElement(), manualSequence);
        // Return the following element
        return manualSequence.getElement(transition != null ? transition.getTarget() : null);
    }

    /**
     * Return the last transition from the transition given in argument.
     *
     * @param transition     The transition that starts the search.
     * @param manualSequence The manual sequence V1.
     * @return The last transition.
     */
    private TransitionV1 getLastTransition(TransitionV1 transition, ManualSequenceV1 manualSequence) {
        // Get the number of element to this target of the transition
        long countTransitions = manualSequence.getTransitionCount(transition != null ? transition.getTarget() : null);
        // test if more of one transition
        return countTransitions > 1L ? transition : getLastTransition(manualSequence.getElement(transition != null ? transition.getTarget() : null), manualSequence);
    }

    /**
     * Return the last transition from the element given in argument.
     *
     * @param element        The element that starts the search.
     * @param manualSequence The manual sequence V1.
     * @return The last transition.
     */
    private TransitionV1 getLastTransition(ManualSequenceElementV1 element, ManualSequenceV1 manualSequence) {
        TransitionV1 transition = element != null ? element.getTransitionForNextElement() : null;
        // Get the number of element to this target of the transition
        long countTransitions = manualSequence.getTransitionCount(transition != null ? transition.getTarget() : null);
        // Result
        TransitionV1 result = null;
        // test if more of one transition
        if (countTransitions > 1L) {
            result = transition;
        } else {
            // Get the target element of the transition
            ManualSequenceElementV1 targetElement = manualSequence.getElement(transition != null ? transition.getTarget() : null);
            // Test if target exist
            if (targetElement != null) {
                // Recursive call
                result = getLastTransition(targetElement, manualSequence);
            } else {
                // Target not exist
                throw new IllegalArgumentException(String.format("The element V1 '%1$s' has a target unexisting '%2$s'.", element != null ? element.getId() : "", transition != null ? transition.getTarget() : ""));
            }
        }
        return result;
    }

    /**
     * Add action descriptor corresponding to the state.
     *
     * @param database       The database V1.
     * @param result         The list of result.
     * @param manualSequence The manual sequence V1.
     * @param element        The state.
     * @return The following element.
     */
    private ManualSequenceElementV1 addActionDescriptorCorrespondingToStateV1(DomoveaV1 database, List<ActionDescriptor> result,
                                                                              ManualSequenceV1 manualSequence, StateV1 element) {
        // Convert to action descriptor
        final List<ActionDescriptor> descriptors = DomoveaV1ActionConverter.convertToAction(element, this.homeStatusV2ByHouseStatusV1,
                this.variableV2BySequenceDataV1, this.deviceProcess, this.measureProcess, this, database, this.mappingService, this.importService);
        // Add to result
        if (descriptors != null) {
            result.addAll(descriptors);
        }
        // Return the following element
        return getNextElement(manualSequence, element.getTransition());
    }

    /**
     * Return the next element from transition given in argument.
     *
     * @param manualSequence The manual sequence V1.
     * @param transition     The transition to get next element.
     * @return The next element.
     */
    private ManualSequenceElementV1 getNextElement(ManualSequenceV1 manualSequence, TransitionV1 transition) {
        ManualSequenceElementV1 nextElement = null;
        if (transition != null) {
            // Get the number of element to this target of the transition
            long countTransitions = manualSequence.getTransitionCount(transition.getTarget());
            // Test if more of one transition
            nextElement = (countTransitions >= 2L) && !"While".equals(transition.getType()) ? null : manualSequence.getElement(transition.getTarget());
        }
        return nextElement;
    }

    /**
     * Return the list of condition descriptor corresponding to the sequence.
     *
     * @param sequence The sequence V1.
     * @param database The database V1.
     * @return The list of condition descriptor.
     */
    private List<ConditionDescriptor> getConditions(SequenceV1 sequence, DomoveaV1 database) {
        List<ConditionDescriptor> descriptors = new ArrayList();
        // Get configuration
        SrmlConfigurationV1 configuration = getConfigurationV1(sequence);
        // Get the automatic sequence
        AutomaticSequenceV1 automaticSequence = configuration != null ? configuration.getAutomaticSequence() : null;
        // Get the condition
        ConditionElementV1 element = automaticSequence != null ? automaticSequence.getCondition() : null;
        // test if condition
        if (element != null) {
            // Get the condition descriptor
            ConditionDescriptor descriptor = getDescriptorCorresponding(element.getBooleanOperation(), database);
            // add condition to the conditions
            if (descriptor != null) {
                descriptors.add(descriptor);
            }
        }
        return descriptors;
    }

    /**
     * Return the node descriptor corresponding to the DateTimeComparisonOperationType element.
     *
     * @param operation The DateTimeComparisonOperationType element V1.
     * @return The node descriptor corresponding.
     */
    private ConditionDescriptor getDescriptorCorresponding(DateTimeComparisonOperationV1 operation) {
        ConditionDescriptor descriptor = null;
        // If the V1 data is fill
        if (operation != null) {
            // Get condition descriptor corresponding to the data in argument
            descriptor = DomoveaV1ConditionConverter.convertToCondition(operation, this.variableV2BySequenceDataV1, this.homeStatusV2ByHouseStatusV1,
                    this.importService);
        }
        return descriptor;
    }

    /**
     * Return the node descriptor corresponding to the Comparison Operation Container element.
     *
     * @param operation The Comparison Operation Container element V1.
     * @param database  The database V1.
     * @return The node descriptor corresponding.
     */
    private ConditionDescriptor getDescriptorCorresponding(ComparisonOperationV1 operation, DomoveaV1 database) {
        ConditionDescriptor descriptor = null;
        // test if data null
        if (operation != null) {
            // Convert to condition descriptor
            descriptor = DomoveaV1ConditionConverter.convertToCondition(operation, this.variableV2BySequenceDataV1, this.homeStatusV2ByHouseStatusV1,
                    this.deviceProcess, database, this.mappingService, this.importService);
        }
        return descriptor;
    }

    /**
     * Return the condition descriptor corresponding to the BooleanOperationType element, built from the
     * descriptors of its operands.
     *
     * @param operation The BooleanOperationType element V1.
     * @param database  The database V1.
     * @return The condition descriptor corresponding.
     */
    private ConditionDescriptor getDescriptorCorresponding(BooleanOperationV1 operation, DomoveaV1 database) {
        ConditionDescriptor descriptor = null;
        // test if data null
        if (operation != null) {
            //Create list conditions
            final List<ConditionDescriptor> conditions = new ArrayList<>();
            // Get list operands
            for (final OperandV1 operand : operation.getOperands()) {
                // Add boolean operation
                addToDescriptors(conditions, getDescriptorCorresponding(operand.getBooleanOperation(), database));
                // Add date time field operation
                addToDescriptors(conditions, getDescriptorCorresponding(operand.getDateTimeComparisonOperation()));
                // Add comparison operation
                addToDescriptors(conditions, getDescriptorCorresponding(operand.getComparisonOperation(), database));
            }
            // Convert to condition descriptor
            descriptor = DomoveaV1ConditionConverter.convertToCondition(operation, conditions, this.importService);
        }

        return descriptor;
    }

    /**
     * Add descriptor to the list.
     *
     * @param conditions        The list to add element.
     * @param conditionToAdd The condition to add.
     */
    private void addToDescriptors(List<ConditionDescriptor> conditions, ConditionDescriptor conditionToAdd) {
        if (conditionToAdd != null) {
            conditions.add(conditionToAdd);
        }
    }

    /**
     * Return the list of trigger descriptor corresponding to the sequence.
     *
     * @param sequence The sequence V1.
     * @param database The database V1.
     * @return The list of trigger descriptor.
     */
    private List<TriggerDescriptor> getTriggers(SequenceV1 sequence, DomoveaV1 database) {
        // Order of the result: scheduled triggers first, then cyclic triggers, then event
        // triggers. The trigger limit is checked against the combined count.
        final List<TriggerDescriptor> result = new ArrayList<>();
        // Get triggers scheduled
        result.addAll(getScheduledTriggersCorresponding(sequence, database));
        // Get triggers cyclic
        result.addAll(getCyclicTriggersCorresponding(sequence, database));
        // Get triggers
        result.addAll(getTriggersCorresponding(sequence, database));
        return result;
    }

    /**
     * Return the node list descriptor corresponding to the sequence.
     *
     * @param sequence The sequence V1.
     * @param database Database V1.
     * @return The node list descriptor corresponding.
     */
    private List<TriggerDescriptor> getTriggersCorresponding(SequenceV1 sequence, DomoveaV1 database) {
        final List<TriggerDescriptor> triggersV2 = new ArrayList<>();
        // Get configuration
        final SrmlConfigurationV1 configuration = getConfigurationV1(sequence);
        // Check if configuration not null
        if (configuration != null) {
            // Get events
            final List<EventPendingV1> events = configuration.getEventsPending();
            // For each events
            for (final EventPendingV1 eventPendingV1 : events) {
                // Get the trigger corresponding to the field bus event
                TriggerDescriptor triggerV2 =
                        DomoveaV1TriggerConverter.convertToTrigger(eventPendingV1.getFieldBusEvent(), this.importService);
                if (triggerV2 != null) {
                    triggersV2.add(triggerV2);
                }
                // Get the trigger corresponding to the variable event
                triggerV2 = DomoveaV1TriggerConverter.convertToTrigger(eventPendingV1.getVariableEvent(), this.variableV2BySequenceDataV1, this.importService);
                if (triggerV2 != null) {
                    triggersV2.add(triggerV2);
                }
                // Get the trigger corresponding to the device event
                triggerV2 = DomoveaV1TriggerConverter.convertToTrigger(eventPendingV1.getDeviceEvent(), this.deviceProcess, database, this.mappingService, this.importService);
                if (triggerV2 != null) {
                    triggersV2.add(triggerV2);
                }
            }
        }
        return triggersV2;
    }

    /**
     * Return the node list descriptor corresponding to the sequence.
     *
     * @param sequence The sequence V1.
     * @param database Database V1.
     * @return The node list descriptor corresponding.
     */
    private List<TriggerDescriptor> getScheduledTriggersCorresponding(SequenceV1 sequence, DomoveaV1 database) {
        final List<TriggerDescriptor> triggersV2 = new ArrayList<>();
        // Get list scheduled triggers
        final List<ScheduledTriggerV1> triggersV1 = getScheduledTriggersCorresponding(sequence.getId(),
                database.getSequenceRelationScheduledTriggers(), database.getScheduledTrigger());
        // For each scheduled triggers V1, get the trigger scheduled V2
        for (final ScheduledTriggerV1 scheduledTriggerV1 : triggersV1) {
            final TriggerDescriptor triggerV2 =
                    DomoveaV1TriggerConverter.convertToTrigger(scheduledTriggerV1, this.importService);
            if (triggerV2 != null) {
                triggersV2.add(triggerV2);
            }
        }
        return triggersV2;
    }

    /**
     * Return the node list descriptor corresponding to the sequence.
     *
     * @param sequence The sequence V1.
     * @param database Database V1.
     * @return The node list descriptor corresponding.
     */
    private List<TriggerDescriptor> getCyclicTriggersCorresponding(SequenceV1 sequence, DomoveaV1 database) {
        final List<TriggerDescriptor> triggersV2 = new ArrayList<>();
        // Get list cyclic triggers
        final List<CyclicTriggerV1> cyclicTriggersV1 = getCyclicTriggersCorresponding(sequence.getId(),
                database.getSequenceRelationCyclicTriggers(), database.getCyclicTriggers());
        // For each cyclic triggers V1, get the trigger cyclic V2
        for (final CyclicTriggerV1 cyclicTriggerV1 : cyclicTriggersV1) {
            final TriggerDescriptor triggerV2 =
                    DomoveaV1TriggerConverter.convertToTrigger(cyclicTriggerV1, this.importService);
            if (triggerV2 != null) {
                triggersV2.add(triggerV2);
            }
        }
        return triggersV2;
    }

    /**
     * Return the list of cyclic trigger of the sequence V1.
     *
     * @param sequenceId           The sequence V1 id.
     * @param allRelations         The list of all relations sequence trigger.
     * @param allCyclicTriggers The list of all cyclic triggers.
     * @return The list of cyclic trigger of the sequence.
     */
    private List<CyclicTriggerV1> getCyclicTriggersCorresponding(int sequenceId, List<SequenceRelationCyclicTriggerV1>
            allRelations, List<CyclicTriggerV1> allCyclicTriggers) {

        final List<CyclicTriggerV1> result = new ArrayList<>();
        // Get the relations corresponding to the sequence trigger
        List<SequenceRelationCyclicTriggerV1> relationsCorresponding = new ArrayList<>();
        if (allRelations != null) {
            // Relations are matched by sequence id. A relation whose cyclic trigger id is not
            // found is ignored.
            relationsCorresponding = allRelations.stream().filter
                    (relation -> relation.getSequenceId() == sequenceId).collect(Collectors.toList());
        }
        // If there are relations
        if (!relationsCorresponding.isEmpty()) {
            // Get cyclic triggers for all relations
            for (final SequenceRelationCyclicTriggerV1 relation : relationsCorresponding) {
                final CyclicTriggerV1 scheduledTrigger = getCyclicTriggerCorresponding(relation
                        .getCyclicTriggerId(), allCyclicTriggers);
                if (scheduledTrigger != null) {
                    result.add(scheduledTrigger);
                }
            }
        }
        return result;
    }

    /**
     * Return the cyclic trigger corresponding to the cyclic trigger id given in argument.
     *
     * @param scheduledTriggerId   The cyclic trigger id.
     * @param allCyclicTriggers The list of all cyclic triggers.
     * @return The cyclic trigger corresponding.
     */
    private CyclicTriggerV1 getCyclicTriggerCorresponding(String scheduledTriggerId,
                                                              List<CyclicTriggerV1> allCyclicTriggers) {
        CyclicTriggerV1 result = null;
        // If the list is not empty
        if ((allCyclicTriggers != null) && !allCyclicTriggers.isEmpty()) {
            // Check if the id cyclic trigger exists
            for (final CyclicTriggerV1 scheduledTrigger : allCyclicTriggers) {
                // Ids are compared with equals and the first match wins, so duplicate ids resolve
                // to the earliest trigger in the list.
                if ((scheduledTrigger.getId() != null) && scheduledTrigger.getId().equals(scheduledTriggerId)) {
                    result = scheduledTrigger;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Return the list of scheduled trigger of the sequence V1.
     *
     * @param sequenceId                 The sequence V1 id.
     * @param allRelations               The list of all relations sequence trigger.
     * @param allScheduledTriggers The list of all scheduled triggers.
     * @return The list of scheduled trigger of the sequence.
     */
    private List<ScheduledTriggerV1> getScheduledTriggersCorresponding(int sequenceId, List<SequenceRelationScheduledTriggerV1>
            allRelations, List<ScheduledTriggerV1> allScheduledTriggers) {

        final List<ScheduledTriggerV1> result = new ArrayList<>();
        // Get the relations corresponding to the sequence trigger
        List<AbstractElementRelationScheduledTriggerV1> relationsCorresponding = new ArrayList<>();
        if (allRelations != null) {
            // Relations missing from the database (a null list) are treated as an empty list.
            relationsCorresponding = allRelations.stream().filter
                    (relation -> relation.getSequenceId() == sequenceId).collect(Collectors.toList());
        }
        // Get scheduled triggers for all relations
        result.addAll(getScheduledTriggerV1(relationsCorresponding, allScheduledTriggers));
        return result;
    }

    /**
     * Returns the sequences V2 map by sequences V1.
     *
     * @return The sequences V2 map by sequences V1.
     */
    public Map<Integer, String> getSequenceV2BySequenceV1() {
        // The live map is returned, not a copy.
        return this.sequenceV2BySequenceV1;
    }

    /**
     * Return the UID of the sequence V2 corresponding to the sequence V1 id in argument.
     *
     * @param id The sequence V1 id to be used.
     * @return The UID of the sequence corresponding to the sequence V1 id in argument.
     */
    public String getSequenceV2UIDBySequenceV1Id(int id) {
        // Returns null for a V1 id that was never created, for example a null entry in the list.
        return this.sequenceV2BySequenceV1.containsKey(id) ? this.sequenceV2BySequenceV1.get(id) : null;
    }

}
