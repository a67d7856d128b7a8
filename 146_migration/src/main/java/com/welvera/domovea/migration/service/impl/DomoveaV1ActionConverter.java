/*
 * Converts domovea V1 automation sequence states into V2 ActionDescriptor objects, each with an
 * ActionType and a string configuration map. The package-visible convertToAction overloads are the
 * entry points. The StateV1 overload dispatches on the kind of state to a private builder. The
 * other overloads wrap already converted child action lists and conditions for while, if and
 * extended-notification branches. Builders turn V1 identifiers into V2 UIDs through the import
 * processes, the mapping service and the variable and home-status maps passed in, and reject
 * unsupported or unresolvable input with IllegalArgumentException. Every log call is skipped when
 * importService is null.
 */
package com.welvera.domovea.migration.service.impl;

import com.google.gson.Gson;
import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.sequence.enums.SequenceOperation;
import com.welvera.domovea.automation.sequence.enums.TimeoutAction;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.info.DeviceOperationInfoV2;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.measures.services.SubscriptionMeasureItem;
import com.welvera.domovea.measures.services.TariffMeasureItem;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.AbstractNotificationElementV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.DelayStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.DeviceStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.ExtendedNotificationStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.FieldBusStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.HouseStatusStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.IfStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.NotificationStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.SequenceStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.StateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.StopSequenceStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.TariffStateV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.WhileStateV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceV1;
import com.welvera.domovea.migration.service.ImportService;
import com.welvera.domovea.notifications.enums.NotificationPriority;
import com.welvera.domovea.notifications.enums.NotificationType;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.slf4j.event.Level;

/**
 * The Class DomoveaV1ActionConverter.
 */
public class DomoveaV1ActionConverter extends AbstractModuleConverter
{
    /** The Constant VARIABLE_UID_IN_TEXT_NOTIFICATION_V2. */
    private static final String VARIABLE_UID_IN_TEXT_NOTIFICATION_V2 = "{%1$s}";

    /** The Constant PATTERN_VARIABLE_ID_IN_TEXT_NOTIFICATION_V1. */
    private static final String PATTERN_VARIABLE_ID_IN_TEXT_NOTIFICATION_V1 = "\\$(.+?)\\$";

    /**
     * Instantiates a new domovea v1 action converter.
     */
    @CoverageIgnore(reason = "trivial")
    private DomoveaV1ActionConverter()
    {
        // Private, so the class cannot be instantiated from outside and is used only through its
        // static methods.
        super();

    }

    /**
     * Convert to action.
     *
     * @param whileState the while state
     * @param actions the actions
     * @param conditions the conditions
     * @param importService the import service
     * @return the action descriptor
     */
    static ActionDescriptor convertToAction(final WhileStateV1 whileState, final List<ActionDescriptor> actions,
            final List<ConditionDescriptor> conditions, final ImportService importService)
    {

        // whileState is read only for this log message, so the returned descriptor depends only on
        // the actions and conditions passed in.
        if (importService != null)
        {
            importService.onLog(Level.DEBUG,
                    String.format("Get configuration for the 'while' action : %1$s.", whileState.getId()));
        }

        // The condition list is stored under the single key 'conditions' and the loop body under
        // 'actions'; a null list is stored as a null value rather than left out.
        final Map<String, Collection<ConditionDescriptor>> configurationConditions = new HashMap<>();
        configurationConditions.put("conditions", conditions);

        final Map<String, Collection<ActionDescriptor>> configurationActions = new HashMap<>();
        configurationActions.put("actions", actions);

        // Apart from the type, only the condition and action maps are passed; the other
        // constructor arguments are null.
        return new ActionDescriptor(null, ActionType.WHILE, null, null, configurationConditions, configurationActions);

    }

    /**
     * Convert to action.
     *
     * @param extendedNotificationState the notification state
     * @param actionsYes the actions yes
     * @param actionsNo the actions no
     * @param variableV2BySequenceDataV1 the variable v2 by sequence data v1
     * @param importService the import service
     * @return the action descriptor
     */
    static ActionDescriptor convertToAction(final ExtendedNotificationStateV1 extendedNotificationState,
            final List<ActionDescriptor> actionsYes, final List<ActionDescriptor> actionsNo,
            final Map<Integer, String> variableV2BySequenceDataV1, final ImportService importService)
    {

        if (importService != null)
        {
            importService.onLog(Level.DEBUG, String.format("Get configuration for the extended notification action : %1$s.",
                    extendedNotificationState.getId()));
        }

        // -- Construction definition
        // Generic action
        Map<String, Collection<ActionDescriptor>> configurationActions = null;
        // Unlike the if conversion, a branch key is added only for a non-null list, and when both
        // lists are null the action map itself stays null.
        if (actionsYes != null || actionsNo != null)
        {
            configurationActions = new HashMap<>();
            if (actionsYes != null)
            {
                configurationActions.put("actionsYes", actionsYes);
            }
            if (actionsNo != null)
            {
                configurationActions.put("actionsNo", actionsNo);
            }

        }

        final Map<String, String> configuration = new HashMap<>();

        // Timeout and timeout action both come from the V1 element; the simple notification
        // builder sets a timeout but no timeoutAction.
        configuration.put("timeout", getTimeout(extendedNotificationState));
        configuration.put("timeoutAction", getTimeoutAction(extendedNotificationState));

        // Priority is mapped from the V1 severity and throws for any severity other than 1, 2 or
        // 3, which aborts the conversion of this state.
        configuration.put("priority", getPriority(extendedNotificationState, extendedNotificationState.getId()));
        configuration.put("subject", extendedNotificationState.getTitle());

        // The text is rewritten so that V1 references such as $12$ become {uid} placeholders for
        // the matching V2 variables.
        configuration.put("text", getMessage(extendedNotificationState, variableV2BySequenceDataV1));

        // Only the client-application channel is listed; JSONArray turns this one-element list
        // into the string ["CLIENT_APPLICATION"].
        final List<String> types = new ArrayList<>();
        types.add(NotificationType.CLIENT_APPLICATION.name());
        final JSONArray json = new JSONArray(types);
        configuration.put("notificationTypes", json.toString());

        // 'variables' holds a JSON array of UIDs in the order they appear in the message. When
        // there is no reference the key is still present, with a null value, which HashMap allows.
        configuration.put("variables", getVariables(extendedNotificationState, variableV2BySequenceDataV1));

        // The dialog flavour (yes/no, ok/cancel or ok) is chosen from which V1 transitions are
        // set, not from whether the branch lists are present.
        return new ActionDescriptor(null, getActionType(extendedNotificationState), null, configuration, null,
                configurationActions);

    }

    /**
     * Gets the message.
     *
     * @param element the element
     * @param variableV2BySequenceDataV1 the variable v2 by sequence data v1
     * @return the message
     */
    private static String getMessage(final AbstractNotificationElementV1 element,
            final Map<Integer, String> variableV2BySequenceDataV1)
    {

        // -- Replace each V1 sequence data reference ($id$) with the matching V2 variable UID ({uid})
        String text = element.getMessage();
        // Underscores are removed everywhere before matching, so a reference written as $1_2$
        // yields group '12'. A null message becomes an empty string and produces an empty result.
        text = text != null ? text.replaceAll("_", "") : "";

        // The lazy group (.+?) ends each reference at the nearest following $, so 'a $3$ b $4$'
        // gives two matches, 3 and 4, rather than one match spanning '3$ b $4'.
        final Pattern p = Pattern.compile(PATTERN_VARIABLE_ID_IN_TEXT_NOTIFICATION_V1);
        final Matcher m = p.matcher(text);
        StringBuffer result = new StringBuffer();

        // Each match is replaced in place, and the text between matches is copied unchanged. For
        // example, if 5 resolves to abc, 'Temp $5$ C' becomes 'Temp {abc} C'.
        while (m.find())
        {
            m.appendReplacement(result,
                    String.format(VARIABLE_UID_IN_TEXT_NOTIFICATION_V2, getVariableCorresponding(m.group(1), variableV2BySequenceDataV1)));
        }

        // appendTail copies whatever follows the last match. Without it the trailing text would be
        // lost, and so would the whole text when nothing matched.
        m.appendTail(result);

        return result.toString();

    }

    /**
     * Gets the variables.
     *
     * @param element the element
     * @param variableV2BySequenceDataV1 the variable v2 by sequence data v1
     * @return the variables
     */
    private static String getVariables(final AbstractNotificationElementV1 element,
            final Map<Integer, String> variableV2BySequenceDataV1)
    {

        // Collects the resolved UID of each reference in order of appearance; a reference used
        // twice appears twice.
        final List<String> uidVariableV2 = new ArrayList<>();

        final Pattern p = Pattern.compile(PATTERN_VARIABLE_ID_IN_TEXT_NOTIFICATION_V1);
        // The raw message is matched here, without the underscore removal that getMessage applies
        // first.
        final Matcher m = p.matcher(element.getMessage() != null ? element.getMessage() : "");
        StringBuffer result = new StringBuffer();

        while (m.find())
        {
            // Each group(1) is passed as the V1 identifier text to getVariableCorresponding, just
            // as getMessage does.
            uidVariableV2.add(getVariableCorresponding(m.group(1), variableV2BySequenceDataV1));
            m.appendReplacement(result, "");
        }

        m.appendTail(result);

        // Example: 'Min $2$ max $9$' with the references resolving to u2 and u9 gives ["u2","u9"]
        // through Gson. A message with no reference gives null, not an empty array.
        return uidVariableV2.isEmpty() ? null : new Gson().toJson(uidVariableV2);
    }

    /**
     * Gets the priority.
     *
     * @param element the element
     * @param idState the id state
     * @return the priority
     */
    private static String getPriority(final AbstractNotificationElementV1 element, final String idState)
    {
        final String priority;
        // Severity 1, 2 and 3 map to LOW, NORMAL and HIGH; any other value, including 0, is
        // rejected.
        switch (element.getSeverity())
        {
            case 1:
                priority = NotificationPriority.LOW.toString();
                break;
            case 2:
                priority = NotificationPriority.NORMAL.toString();
                break;
            case 3:
                priority = NotificationPriority.HIGH.toString();
                break;
            default:
                // The message names idState, which each caller passes as the state identifier, so
                // the failing state can be located.
                throw new IllegalArgumentException(String.format("The notification state '%1$s' has severity not supported in the import.",
                        idState));
        }
        return priority;
    }

    /**
     * Gets the timeout action.
     *
     * @param element the element
     * @return the timeout action
     */
    private static String getTimeoutAction(final ExtendedNotificationStateV1 element)
    {

        final String timeoutAction;
        // Comparison is exact and case-sensitive. Calling equals on the literal also tolerates a
        // null value, which falls through to the default.
        if ("Yes".equals(element.getTimeoutAction()))
        {
            timeoutAction = TimeoutAction.EXECUTE_YES_BRANCH.toString();
        }
        else if ("No".equals(element.getTimeoutAction()))
        {
            timeoutAction = TimeoutAction.EXECUTE_NO_BRANCH.toString();
        }
        else if ("Ok".equals(element.getTimeoutAction()))
        {
            timeoutAction = TimeoutAction.CONTINUE_SEQUENCE.toString();
        }
        else
        {
            // Any unrecognised value, including null or a lower-case 'yes', stops the sequence on
            // timeout.
            timeoutAction = TimeoutAction.STOP_SEQUENCE.toString();
        }

        return timeoutAction;
    }

    /**
     * Gets the timeout.
     *
     * @param element the element
     * @return the timeout
     */
    private static String getTimeout(final AbstractNotificationElementV1 element)
    {
        // The V1 timeout is divided by 10000 using integer division, so a raw value of 300000000
        // becomes 30000. The result is formatted as HH:mm:ss in UTC, so no local zone offset is
        // added.
        return DateTimeUtil.getDateTimeAsString(element.getTimeout() / 10000L, "HH:mm:ss",
                DateTimeZone.UTC);
    }

    /**
     * Gets the action type.
     *
     * @param element the element
     * @return the action type
     */
    private static ActionType getActionType(final ExtendedNotificationStateV1 element)
    {
        final ActionType type;
        // The yes transition is checked first, so a state with both a yes and a cancel transition
        // becomes a yes/no dialog.
        if (element.getTransitionForElementYes() != null)
        {
            type = ActionType.DIALOG_YES_NO; // action 'yes' and 'no'
        }
        else if (element.getTransitionForElementCancel() != null)
        {
            type = ActionType.DIALOG_OK_CANCEL;
        }
        else
        {
            // With neither a yes nor a cancel transition set, DIALOG_OK is used.
            type = ActionType.DIALOG_OK;
        }

        return type;

    }

    /**
     * Convert to action.
     *
     * @param ifState the if state
     * @param actionsTrue the actions true
     * @param actionsFalse the actions false
     * @param conditions the conditions
     * @param importService the import service
     * @return the action descriptor
     */
    static ActionDescriptor convertToAction(final IfStateV1 ifState, final List<ActionDescriptor> actionsTrue,
            final List<ActionDescriptor> actionsFalse, final List<ConditionDescriptor> conditions, final ImportService importService)
    {

        if (importService != null)
        {
            importService.onLog(Level.DEBUG, String.format("Get configuration for the 'if' action : %1$s.", ifState.getId()));
        }

        // The layout matches the while conversion: conditions sit under 'conditions', and the
        // branches follow under their own keys.
        final Map<String, Collection<ConditionDescriptor>> configurationConditions = new HashMap<>();
        configurationConditions.put("conditions", conditions);

        final Map<String, Collection<ActionDescriptor>> configurationActions = new HashMap<>();
        // Both branch keys are always written, even when a list is null, unlike the extended
        // notification, which leaves out null branches.
        configurationActions.put("actionsTrue", actionsTrue);
        configurationActions.put("actionsFalse", actionsFalse);

        return new ActionDescriptor(null, ActionType.IF, null, null, configurationConditions, configurationActions);

    }

    /**
     * Convert to action.
     *
     * @param state the state
     * @param homeStatusV2ByHouseStatusV1 the home status v2 by house status v1
     * @param variableV2BySequenceDataV1 the variable v2 by sequence data v1
     * @param deviceProcess the device process
     * @param measureProcess the measure process
     * @param sequenceProcess the sequence process
     * @param database the database
     * @param mappingService the mapping service
     * @param importService the import service
     * @return the list
     */
    static List<ActionDescriptor> convertToAction(final StateV1 state, final Map<Integer, String> homeStatusV2ByHouseStatusV1,
            final Map<Integer, String> variableV2BySequenceDataV1, final DomoveaV1DeviceImportProcess deviceProcess,
            final DomoveaV1MeasureImportProcess measureProcess, final DomoveaV1SequenceImportProcess sequenceProcess,
            final DomoveaV1 database, final MappingService mappingService, final ImportService importService)
    {
        // The list usually holds one descriptor. Device states add one descriptor per device id,
        // and a state of no handled kind leaves the list empty.
        final List<ActionDescriptor> result = new ArrayList<>();

        if (importService != null)
        {
            importService.onLog(Level.DEBUG, String.format("Get configuration for the action : %1$s.", state.getId()));
        }

        // Unsupported kinds are rejected before any branch is taken, so a state flagged as both a
        // delay and a camera still fails.
        verifyActionsNotSupported(state);

        // -- Construction definition
        // Specific action
        if (state.hasDelayState())
        {
            // The checks form a priority chain: only the first matching kind is converted, so a
            // state reporting several kinds yields a single descriptor from the earliest branch. A
            // builder whose element getter returns null returns null, and that value is added to
            // the list.
            result.add(getDelayDescriptor(state, importService));
        }
        else if (state.hasHouseStatusState())
        {
            result.add(getHouseStatusDescriptor(state, homeStatusV2ByHouseStatusV1, importService));
        }
        else if (state.hasFieldBusState())
        {
            result.add(getKnxDescriptor(state, variableV2BySequenceDataV1, importService));
        }
        else if (state.hasStopSequenceState())
        {
            result.add(getStopSequenceDescriptor(state, importService));
        }
        else if (state.hasTariffState())
        {
            result.add(getTariffDescriptor(state, measureProcess, importService));
        }
        else if (state.hasSequenceState())
        {
            result.add(getSequenceDescriptor(state, sequenceProcess, importService));
        }
        else if (state.hasNotificationState())
        {
            result.add(getNotificationDescriptor(state, variableV2BySequenceDataV1, importService));
        }
        else if (state.hasDeviceState())
        {
            // addAll is used because one V1 device state can target several devices, each giving
            // its own descriptor.
            result.addAll(getDeviceDescriptor(state, deviceProcess, database, mappingService, variableV2BySequenceDataV1, importService));
        }

        return result;
    }

    /**
     * Verify actions not supported.
     *
     * @param state the state
     */
    private static void verifyActionsNotSupported(final StateV1 state)
    {
        // These three V1 kinds each throw IllegalArgumentException naming the state id instead of
        // being skipped, so one such state stops the whole conversion.
        if (state.hasMathematicalState())
        {
            throw new IllegalArgumentException(
                    String.format("The mathematical operation state '%1$s' is not supported in the import.", state.getId()));
        }

        if (state.hasCameraState())
        {
            throw new IllegalArgumentException(String.format("The camera state '%1$s' is not supported in the import.", state.getId()));
        }

        if (state.hasWebRequestState())
        {
            throw new IllegalArgumentException(String.format("The web request state '%1$s' is not supported in the import.", state.getId()));
        }
    }

    /**
     * Gets the delay descriptor.
     *
     * @param state the state
     * @param importService the import service
     * @return the action descriptor
     */
    private static ActionDescriptor getDelayDescriptor(final StateV1 state, final ImportService importService)
    {
        ActionDescriptor result = null;

        final DelayStateV1 delay = state.getDelayState();
        // A null delay element yields a null descriptor rather than an exception.
        if (delay != null)
        {
            if (importService != null)
            {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the delay state : %1$s.", state.getId()));
            }

            final Map<String, String> configuration = new HashMap<>();

            // -- Timespan is expressed in 100 ns ticks
            final long ticks = Long.parseLong(delay.getTimespan());
            // Integer division truncates: 25000000 ticks give 2 seconds, and anything under
            // 10000000 gives 0. Long.parseLong throws NumberFormatException, itself an
            // IllegalArgumentException, for a non-numeric timespan.
            final long second = ticks / 10000000L;

            // The delay is stored as a decimal string, like every value in the configuration map.
            configuration.put("delay", Long.toString(second));

            result = new ActionDescriptor(null, ActionType.DELAY, configuration);
        }

        return result;
    }

    /**
     * Gets the house status descriptor.
     *
     * @param state the state
     * @param homeStatusV2ByHouseStatusV1 the home status v2 by house status v1
     * @param importService the import service
     * @return the action descriptor
     */
    private static ActionDescriptor getHouseStatusDescriptor(final StateV1 state,
            final Map<Integer, String> homeStatusV2ByHouseStatusV1, final ImportService importService)
    {
        ActionDescriptor result = null;

        final HouseStatusStateV1 houseStatusState = state.getHouseStatusState();
        if (houseStatusState != null)
        {
            if (importService != null)
            {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the house status state : %1$s.", state.getId()));
            }

            final Map<String, String> configuration = new HashMap<>();

            // The V1 house status id is translated through the supplied map by
            // getHomeStatusCorresponding, and the resulting UID goes under 'uid'.
            final String homeStatusUID = getHomeStatusCorresponding(houseStatusState.getHouseStatusId(), homeStatusV2ByHouseStatusV1);
            configuration.put("uid", homeStatusUID);

            result = new ActionDescriptor(null, ActionType.HOMESTATUS, configuration);
        }

        return result;
    }

    /**
     * Gets the knx descriptor.
     *
     * @param state the state
     * @param variableV2BySequenceDataV1 the variable v2 by sequence data v1
     * @param importService the import service
     * @return the action descriptor
     */
    private static ActionDescriptor getKnxDescriptor(final StateV1 state, final Map<Integer, String> variableV2BySequenceDataV1,
            final ImportService importService)
    {
        ActionDescriptor result = null;

        final FieldBusStateV1 fieldBusState = state.getFieldBusState();
        if (fieldBusState != null)
        {
            if (importService != null)
            {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the fieldbus state : %1$s.", state.getId()));
            }

            final Map<String, String> configuration = new HashMap<>();

            configuration.put("address", getAddress(fieldBusState, state.getId()));
            // The minor datapoint type is always written as -1; only the major type is derived
            // from the V1 state.
            configuration.put("minorDatapointType", "-1");
            configuration.put("majorDatapointType", getDatapointTypeMajor(fieldBusState));
            // Either a fixed value or a variable reference is written, never both. A fixed value
            // is converted from the V1 datapoint type and raw value, while a variable uses the V1
            // location as its sequence-data key.
            if (!fieldBusState.useVariable())
            {
                configuration.put("value", getDatapointValue(fieldBusState.getDatapointType(), fieldBusState.getValue()));
            }
            else
            {
                // The location is narrowed with intValue, while the device and message paths pass
                // their keys as strings, so two forms of getVariableCorresponding are in use.
                // 'useVariable' is written only in this branch, so its absence means a fixed
                // value.
                configuration.put("uidVariable", getVariableCorresponding(fieldBusState.getLocation().intValue(), variableV2BySequenceDataV1));
                configuration.put("useVariable", Boolean.toString(true));
            }

            result = new ActionDescriptor(null, ActionType.KNX, configuration);
        }

        return result;
    }

    /**
     * Gets the stop sequence descriptor.
     *
     * @param state the state
     * @param importService the import service
     * @return the action descriptor
     */
    private static ActionDescriptor getStopSequenceDescriptor(final StateV1 state, final ImportService importService)
    {
        ActionDescriptor result = null;

        final StopSequenceStateV1 stopSequence = state.getStopSequenceState();
        if (stopSequence != null)
        {
            if (importService != null)
            {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the StopSequence state : %1$s.", state.getId()));
            }

            // Per the error text, V1 stop states that also run error actions are rejected for V2.
            // The check runs after the log line, so the state still appears in the debug log.
            if (stopSequence.executeErrorActions())
            {
                throw new IllegalArgumentException(String.format(
                        "The stop sequence state '%1$s' execute error actions and in V2, it is not possible.", state.getId()));
            }

            // STOP needs no parameters, so an empty mutable map is passed rather than null.
            result = new ActionDescriptor(null, ActionType.STOP, new HashMap<>());
        }

        return result;
    }

    /**
     * Gets the tariff descriptor.
     *
     * @param state the state
     * @param measureProcess the measure process
     * @param importService the import service
     * @return the action descriptor
     */
    private static ActionDescriptor getTariffDescriptor(final StateV1 state, final DomoveaV1MeasureImportProcess measureProcess,
            final ImportService importService)
    {
        ActionDescriptor result = null;

        final TariffStateV1 tariff = state.getTariffState();
        if (tariff != null)
        {
            if (importService != null)
            {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the tariff state : %1$s.", state.getId()));
            }

            final Map<String, String> configuration = new HashMap<>();

            // The tariff is resolved before the subscription, so when both ids are unknown the
            // error reports the tariff.
            final TariffMeasureItem tariffMeasure = measureProcess.getTariffV2ById(tariff.getTariffId());
            if (tariffMeasure == null)
            {
                throw new IllegalArgumentException(String.format("The tariff state '%1$s' constains tariff identifier '%2$s' which not exist.",
                        state.getId(), tariff.getTariffId()));
            }
            // Only the UIDs of the resolved V2 measure items are stored, under 'uidTariff' and
            // 'uidSubscription'.
            configuration.put("uidTariff", tariffMeasure.getUID());

            final SubscriptionMeasureItem subscriptionMeasure = measureProcess.getSubscriptionV2ById(tariff.getSubcriptionId());
            if (subscriptionMeasure == null)
            {
                throw new IllegalArgumentException(
                        String.format("The tariff state '%1$s' constains subscription identifier '%2$s' which not exist.", state.getId(),
                                tariff.getSubcriptionId()));
            }
            configuration.put("uidSubscription", subscriptionMeasure.getUID());

            result = new ActionDescriptor(null, ActionType.TARIFF, configuration);
        }

        return result;
    }

    /**
     * Gets the sequence descriptor.
     *
     * @param state the state
     * @param sequenceProcess the sequence process
     * @param importService the import service
     * @return the action descriptor
     */
    private static ActionDescriptor getSequenceDescriptor(final StateV1 state, final DomoveaV1SequenceImportProcess sequenceProcess,
            final ImportService importService)
    {
        ActionDescriptor result = null;

        final SequenceStateV1 sequence = state.getSequenceState();
        if (sequence != null)
        {
            if (importService != null)
            {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the sequence state : %1$s.", state.getId()));
            }

            final Map<String, String> configuration = new HashMap<>();

            // V1 action codes are 0 for play, 1 for stop and 2 for pause. Pause is rejected, and
            // any other code leaves 'operation' unset while the target sequence is still resolved.
            final int action = sequence.getAction();

            if (action == 2)
            {
                throw new IllegalArgumentException(
                        String.format("The sequence state '%1$s' pause a sequence and in V2, it is not possible.", state.getId()));
            }
            else if (action == 0)
            {
                configuration.put("operation", SequenceOperation.PLAY.toString());
            }
            else if (action == 1)
            {
                configuration.put("operation", SequenceOperation.STOP.toString());
            }

            // The referenced V1 sequence must have a V2 UID in the sequence process; otherwise the
            // state fails, naming both ids.
            final String uidSequenceV2 = sequenceProcess.getSequenceV2UIDBySequenceV1Id(sequence.getSequenceId());
            if (uidSequenceV2 == null)
            {
                throw new IllegalArgumentException(String.format("The sequence state '%1$s' constains sequence identifier '%2$s' which not exist.",
                        state.getId(), sequence.getSequenceId()));
            }
            configuration.put("uid", uidSequenceV2);

            result = new ActionDescriptor(null, ActionType.SEQUENCE_OPERATION, configuration);
        }

        return result;
    }

    /**
     * Gets the notification descriptor.
     *
     * @param state the state
     * @param variableV2BySequenceDataV1 the variable v2 by sequence data v1
     * @param importService the import service
     * @return the action descriptor
     */
    private static ActionDescriptor getNotificationDescriptor(final StateV1 state, final Map<Integer, String> variableV2BySequenceDataV1,
            final ImportService importService)
    {
        ActionDescriptor result = null;

        final NotificationStateV1 notification = state.getNotificationState();
        if (notification != null)
        {

            // Cameras are checked before the mail flag, so a mail notification with cameras
            // reports the camera error. Both checks run before logging.
            if (notification.hasCameras())
            {
                throw new IllegalArgumentException(
                        String.format("The action V1 '%1$s'constains one or more camera attachments.", state.getId()));
            }
            else if (notification.isMailNotification())
            {
                throw new IllegalArgumentException(
                        String.format("The action V1 '%1$s' is notification mail and can not be imported.", state.getId()));
            }

            if (importService != null)
            {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the notification state : %1$s.", state.getId()));
            }

            final Map<String, String> configuration = new HashMap<>();

            // The fields match the extended notification except for timeoutAction and child
            // branches, which a plain notification does not carry.
            configuration.put("timeout", getTimeout(notification));
            configuration.put("priority", getPriority(notification, state.getId()));
            configuration.put("subject", notification.getTitle());
            configuration.put("text", getMessage(notification, variableV2BySequenceDataV1));
            final List<String> types = new ArrayList<>();
            types.add(NotificationType.CLIENT_APPLICATION.name());
            final JSONArray json = new JSONArray(types);
            configuration.put("notificationTypes", json.toString());
            configuration.put("variables", getVariables(notification, variableV2BySequenceDataV1));

            // The three-argument constructor is used, since a plain notification has no condition
            // or action collections.
            result = new ActionDescriptor(null, ActionType.NOTIFICATION, configuration);
        }

        return result;
    }

    /**
     * Gets the device descriptor.
     *
     * @param state the state
     * @param deviceProcess the device process
     * @param database the database
     * @param mappingService the mapping service
     * @param variableV2BySequenceDataV1 the variable v2 by sequence data v1
     * @param importService the import service
     * @return the list
     */
    private static List<ActionDescriptor> getDeviceDescriptor(final StateV1 state, final DomoveaV1DeviceImportProcess deviceProcess,
            final DomoveaV1 database, final MappingService mappingService, final Map<Integer, String> variableV2BySequenceDataV1,
            final ImportService importService)
    {
        final List<ActionDescriptor> result = new ArrayList<>();

        final DeviceStateV1 deviceAction = state.getDeviceState();
        if (deviceAction != null)
        {
            if (importService != null)
            {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the device state : %1$s.", state.getId()));
            }

            // -- Retrieve all devices (used for the mapping)
            final List<DeviceV1> devicesV1 = database != null ? database.getDevices() : new ArrayList<DeviceV1>();

            final List<String> ids = deviceAction.getDeviceIds();
            // A null id list gives an empty result, and the caller then adds nothing for this
            // state.
            if (ids != null)
            {
                for (final String deviceId : ids)
                {
                    // -- One action per device identifier
                    result.add(getDeviceDescriptor(deviceProcess, mappingService, variableV2BySequenceDataV1, deviceAction, devicesV1, deviceId));
                }
            }
        }
        // A failure for any id throws and discards the descriptors already built for earlier ids.
        return result;
    }

    /**
     * Gets the device descriptor.
     *
     * @param deviceProcess the device process
     * @param mappingService the mapping service
     * @param variableV2BySequenceDataV1 the variable v2 by sequence data v1
     * @param deviceAction the device action
     * @param devicesV1 the devices v1
     * @param deviceId the device id
     * @return the device descriptor
     */
    private static ActionDescriptor getDeviceDescriptor(final DomoveaV1DeviceImportProcess deviceProcess,
            final MappingService mappingService, final Map<Integer, String> variableV2BySequenceDataV1, final DeviceStateV1 deviceAction,
            final List<DeviceV1> devicesV1, final String deviceId)
    {
        // The V1 device is needed for its base type, which drives the operation mapping. The V2
        // device is looked up separately, using the same id as a URN.
        final DeviceV1 deviceV1 = getDeviceV1(devicesV1, deviceId);
        final Map<String, String> configuration = new HashMap<>();

        // -- Compute the device identifier in V2
        final CommonDeviceFunctional deviceV2 = deviceProcess.getDevicesV2ByUrn(deviceId);
        if (deviceV2 == null)
        {
            throw new IllegalArgumentException(String.format("The device state constains UID device '%1$s' which not exist.", deviceId));
        }
        // Only the V2 device UID is stored; an unknown URN has already thrown above.
        configuration.put("uid", deviceV2.getUID());

        // -- Compute the device param in V2
        final DeviceOperationInfoV2 operationV2 = getDeviceOperationInfoV2(deviceAction, mappingService, deviceV1);

        // The V2 operation name comes from the mapping service; its argument is then chosen in one
        // of three ways.
        configuration.put("action", operationV2.getOperation());
        // Variable mode takes precedence: when it is set, no 'arguments' key is written, even if
        // the mapping carries a parameter value. The int location is turned into its decimal
        // string as the key.
        if (deviceAction.useVariable())
        {
            configuration.put("useVariable", Boolean.toString(true));
            configuration.put("uidVariable",
                    getVariableCorresponding(Integer.toString(deviceAction.getLocation()), variableV2BySequenceDataV1));
        }
        else
        {
            // When the mapping says the V1 parameter carries over, it is wrapped in a one-element
            // JSON array, so a parameter of 50 gives ["50"].
            if (operationV2.useSameParameterValueV1())
            {
                final List<String> arguments = new ArrayList<>();
                arguments.add(deviceAction.getParameter());

                configuration.put("arguments", new Gson().toJson(arguments));
            }
            else
            {
                // Otherwise the mapped V2 value is used when it is non-empty. A null or empty
                // value leaves 'arguments' out entirely.
                if ((operationV2.getParameterValue() != null) && (!operationV2.getParameterValue().isEmpty()))
                {
                    final List<String> arguments = new ArrayList<>();
                    arguments.add(operationV2.getParameterValue());

                    configuration.put("arguments", new Gson().toJson(arguments));
                }
            }
        }

        return new ActionDescriptor(null, ActionType.DEVICE_OPERATION, configuration);
    }

    /**
     * Gets the device operation info v2.
     *
     * @param deviceAction the device action
     * @param mappingService the mapping service
     * @param deviceV1 the device v1
     * @return the device operation info v2
     */
    private static DeviceOperationInfoV2 getDeviceOperationInfoV2(final DeviceStateV1 deviceAction, final MappingService mappingService,
            final DeviceV1 deviceV1)
    {
        DeviceOperationInfoV2 operationV2 = null;
        try
        {
            // The V1 parameter is part of the lookup, alongside the device base type and the V1
            // operation.
            operationV2 = mappingService.getOperationV2(deviceV1.getBaseType(), deviceAction.getOperation(), deviceAction.getParameter());
        }
        catch (final MappingUnmarshalException ex)
        {
            // The checked mapping exception is wrapped so that it surfaces as the same unchecked
            // IllegalArgumentException the other checks in this converter throw.
            throw new IllegalArgumentException(ex);
        }

        // A missing result and a result with a null or empty operation name are rejected alike,
        // and the message names the V1 operation and base type.
        if ((operationV2 == null) || (operationV2.getOperation() == null) || (operationV2.getOperation().isEmpty()))
        {
            throw new IllegalArgumentException(String.format(
                    "The device state constains operation device '%1$s' which not exist to V2, on the device type '%2$s'.",
                    deviceAction.getOperation(), deviceV1.getBaseType()));
        }
        return operationV2;
    }

}
