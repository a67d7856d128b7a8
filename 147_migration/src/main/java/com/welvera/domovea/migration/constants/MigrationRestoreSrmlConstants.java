/*
 * Holds, as string constants only, the literal XML element and attribute names used in SRML
 * sequence markup, so that code handling that markup shares one spelling of each name. The names
 * are grouped roughly by the part of a sequence they belong to: triggers and events, conditions
 * and parameters, manual sequence states and their actions, automatic sequences with boolean and
 * date-time operations, and reads of local, home status, field bus and device data. The class
 * keeps no state and cannot be instantiated.
 */
package com.welvera.domovea.migration.constants;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * This Class gather all XML Elements Constants which compose the SRML Sequence Element in ExportSequence Domovea V1
 */
public class MigrationRestoreSrmlConstants {
    /**
     * Attribute names shared across several element kinds rather than tied to one; each value must
     * match the markup exactly, since XML names are case-sensitive.
     */
    public static final String XML_SRML_ATTRIBUTE_ID = "id";
    public static final String XML_SRML_ATTRIBUTE_TYPE = "type";
    public static final String XML_SRML_ATTRIBUTE_TARGET = "target";

    /**
     * Element names for the sequence root and its trigger blocks, with one name for each event
     * element kind: field bus, device and variable.
     */
    public static final String XML_SRML_ELEMENT_SEQUENCE_SEQUENCE = "Sequence";
    public static final String XML_SRML_ELEMENT_SEQUENCE_SEQUENCE_TRIGGERS = "SequenceTriggers";
    public static final String XML_SRML_ELEMENT_SEQUENCE_EVENT_TRIGGERS = "EventTriggers";
    public static final String XML_SRML_ELEMENT_SEQUENCE_EVENT_PENDING = "EventPending";
    public static final String XML_SRML_ELEMENT_SEQUENCE_EVENT_FIELDBUSEVENT = "FieldBusEvent";
    public static final String XML_SRML_ELEMENT_SEQUENCE_EVENT_DEVICEEVENT = "DeviceEvent";
    public static final String XML_SRML_ELEMENT_SEQUENCE_EVENT_VARIABLEEVENT = "VariableEvent";
    /**
     * This is an attribute, not an element, even though it sits among the trigger element names;
     * the ELEMENT or ATTRIBUTE word in each constant name tells which kind a value is.
     */
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_LOCATION = "location";


    /**
     * Names used inside conditions, including the two sides of a comparison and the parameter list
     * with its per-parameter name attribute.
     */
    public static final String XML_SRML_ELEMENT_SEQUENCE_COND = "Cond";
    public static final String XML_SRML_ELEMENT_SEQUENCE_COMPARISON_OPERATION = "ComparisonOperation";
    public static final String XML_SRML_ELEMENT_SEQUENCE_COMPARISON_OPERATION_LEFT = "Left";
    public static final String XML_SRML_ELEMENT_SEQUENCE_COMPARISON_OPERATION_RIGHT = "Right";
    public static final String XML_SRML_ELEMENT_SEQUENCE_PARAMS = "Params";
    public static final String XML_SRML_ELEMENT_SEQUENCE_PARAM = "Param";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_PARAM_NAME = "name";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_EXPR = "expr";

    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_DEVICE_ID = "deviceID";

    public static final String XML_SRML_ELEMENT_SEQUENCE_MANUAL_SEQUENCE = "ManualSequence";
    public static final String XML_SRML_ELEMENT_SEQUENCE_START = "Start";
    public static final String XML_SRML_ELEMENT_SEQUENCE_FINAL = "Final";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE = "State";
    public static final String XML_SRML_ELEMENT_SEQUENCE_TRANSITION = "Transition";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_DELAY = "Delay";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_HOUSE_STATUS = "HouseStatusAction";
    /**
     * housestatusid here and houseStatusId below are two different attribute names under XML's
     * case-sensitive matching, so each constant matches only its own spelling.
     */
    public static final String XML_SRML_ATTRIBUTE_HOUSE_STATUS_ID = "housestatusid";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_FIELDBUS = "FieldBusAction";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_STATE_HOUSE_STATUS_ID = "houseStatusId";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_STOP_SEQUENCE = "StopSequenceAction";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_EXECUTE_ERROR_ACTIONS = "executeErrorActions";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_CAMERA = "CameraAction";
    public static final String XML_SRML_ELEMENT_SEQUENCE_IF = "If";
    public static final String XML_SRML_ELEMENT_SEQUENCE_THEN = "Then";
    public static final String XML_SRML_ELEMENT_SEQUENCE_ELSE = "Else";
    public static final String XML_SRML_ELEMENT_SEQUENCE_WHILE = "While";
    public static final String XML_SRML_ELEMENT_SEQUENCE_LOOP = "Loop";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_WEB_REQUEST = "WebRequest";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_TARIFF_ACTION = "TariffAction";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_TARIFF_ID = "tariffId";
    /**
     * Unlike most attribute names here, this one starts with a capital letter, and only that exact
     * form matches.
     */
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_SUBSCRIPTION_ID = "SubscriptionId";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_SEQUENCE_ACTION = "SequenceAction";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_SEQUENCE_ID = "sequenceID";
    public static final String XML_SRML_ELEMENT_SEQUENCE_EXTENDED_NOTIFICATION = "ExtendedNotification";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_TIME_OUT = "timeOut";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_TIME_OUT_ACTION = "timeoutAction";
    /**
     * Element values are compared exactly as written, so each value must stay identical to the
     * name used in the markup.
     */
    public static final String XML_SRML_ELEMENT_SEQUENCE_ATTACHEMENTS = "Attachements";
    public static final String XML_SRML_ELEMENT_SEQUENCE_CAMERAS_ID = "CamerasID";
    public static final String XML_SRML_ELEMENT_SEQUENCE_CAMERA_ID = "CameraID";
    public static final String XML_SRML_ELEMENT_SEQUENCE_BUTTON_TRANSITION = "ButtonTransition";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_NOTIFICATION = "Notification";
    public static final String XML_SRML_ELEMENT_SEQUENCE_NOTIFICATION_TYPES = "NotificationTypes";
    public static final String XML_SRML_ELEMENT_SEQUENCE_NOTIFICATION_TYPE = "NotificationType";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_DEVICE_ACTION = "DeviceAction";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_DEVICE_IDS = "DeviceIds";
    /**
     * The element name Id differs from the shared attribute name id only by case, so the two are
     * not interchangeable.
     */
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_DEVICE_ID = "Id";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_MATHEMATICAL_OPERATION = "MathematicalOperation";
    public static final String XML_SRML_ELEMENT_SEQUENCE_STATE_ASSIGN = "Assign";

    /**
     * Names for automatic sequences and their boolean and date-time conditions; component is an
     * attribute name.
     */
    public static final String XML_SRML_ELEMENT_SEQUENCE_AUTOMATIC_SEQUENCE = "AutomaticSequence";
    public static final String XML_SRML_ELEMENT_SEQUENCE_BOOLEAN_OPERATION = "BooleanOperation";
    public static final String XML_SRML_ELEMENT_SEQUENCE_OPERAND = "Operand";
    public static final String XML_SRML_ELEMENT_SEQUENCE_DATETIME_COMPARISON_OPERATION = "DateTimeComparisonOperation";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_COMPONENT = "component";

    /**
     * Names for read elements, one per data source; SubType is an attribute with a capitalised
     * spelling.
     */
    public static final String XML_SRML_ELEMENT_SEQUENCE_READ = "Read";
    public static final String XML_SRML_ELEMENT_SEQUENCE_LOCAL_DATA = "LocalData";
    public static final String XML_SRML_ATTRIBUTE_SEQUENCE_SUBTYPE = "SubType";
    public static final String XML_SRML_ELEMENT_SEQUENCE_HOME_STATUS_READ = "HomeStatusRead";
    public static final String XML_SRML_ELEMENT_SEQUENCE_FIELD_BUS_READ = "FieldBusRead";
    public static final String XML_SRML_ELEMENT_SEQUENCE_DEVICE_READ = "DeviceRead";

    /**
     * The private constructor blocks instantiation because the class only holds static constants,
     * and the annotation keeps this trivial constructor out of coverage measurement.
     */
    @CoverageIgnore(reason = "trivial")
    private MigrationRestoreSrmlConstants() { }
}
