package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.automation.sequence.enums.DateFormat;
import com.welvera.domovea.automation.sequence.enums.TimeFormat;
import com.welvera.domovea.devices.enums.HeatingCoolingModeEnum;
import com.welvera.domovea.devices.enums.HotWaterModeEnum;
import com.welvera.domovea.devices.enums.IsArmedAggregateStateEnum;
import com.welvera.domovea.devices.enums.OperatingModeEnum;
import com.welvera.domovea.devices.enums.ShutterOpenStateEnum;
import com.welvera.domovea.mapping.exception.MappingUnmarshalException;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.AbstractComparisonOperation;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.AbstractFieldBusElement;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.LocalDataV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceV1;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This class allows to convert a module v1 to a module v2.
 */
public abstract class AbstractModuleConverter {

    /** The type Boolean. */
    private static final String BOOLEAN_TYPE = "Boolean";
    /** The type HeatingCoolingMode. */
    private static final String HEATING_COOLING_MODE_TYPE = "HeatingCoolingMode";
    /** The type ShutterState. */
    private static final String SHUTTER_STATE_TYPE = "ShutterState";
    /** The type CO2ThresholdState. */
    private static final String CO2_THRESHOLD_STATE_TYPE = "CO2ThresholdState";
    /** The type BatteryState. */
    private static final String BATTERY_STATE_TYPE = "BatteryState";
    /** The type LuminosityThresholdState. */
    private static final String LUMINOSITY_THRESHOLD_STATE_TYPE = "LuminosityThresholdState";
    /** The type DimmingStepControl. */
    private static final String DIMMING_STEP_CONTROL_TYPE = "DimmingStepControl";
    /** The type HVACMode. */
    private static final String HVAC_MODE_TYPE = "HVACMode";
    /** The type SelectorState. */
    private static final String SELECTOR_STATE_TYPE = "SelectorState";
    /** The type ZoneState. */
    private static final String ZONE_STATE_TYPE = "ZoneState";
    /** The type ECSState. */
    private static final String ECS_STATE_TYPE = "ECSState";
    /** The type AlarmState. */
    private static final String ALARM_STATE_TYPE = "AlarmState";
    /** The type HeatingCoolingIndication. */
    private static final String HEATING_COOLING_INDICATION_TYPE = "HeatingCoolingIndication";
    /** The type Int32. */
    private static final String INT32_TYPE = "Int32";
    /** The type Double. */
    private static final String DOUBLE_TYPE = "Double";
    /** The type TimeSpan. */
    private static final String TIMESPAN_TYPE = "TimeSpan";
    /** The type String. */
    private static final String STRING_TYPE = "String";
    /** The type HouseStatus. */
    private static final String HOUSE_STATUS_TYPE = "HouseStatus";
    /** The type Object. */
    private static final String OBJECT_TYPE = "Object";
    /** The type DateTime. */
    private static final String DATETIME_TYPE = "DateTime";

    /** The error message for type null. */
    private static final String ERROR_MSG_TYPE_NULL = "Impossible to convert the module %1$s. The type is null.";

    /** The error message for UID V1 is not exist. */
    private static final String ERROR_MSG_UID_NOT_EXIST = "The element constains UID variable '%1$s' which not exist.";

    /**
     * Protected constructor.
     */
    @CoverageIgnore(reason = "trivial")
    protected AbstractModuleConverter() {
        // does nothing.
    }

    /**
     * This method return address KNX from a field bus element.<br>
     * The address will be formated x/y/z
     *
     * @param element
     *            The fieldbus element
     * @param idElement
     *            The ID of fieldbus element
     * @return The group address
     * @throws IllegalArgumentException
     *             If the fieldbus element haven't an address.
     */
    protected static String getAddress(final AbstractFieldBusElement element, final String idElement) {
        final String groupAddress = element.getGroupAddress();
        if (groupAddress != null && !groupAddress.isEmpty()) {
            // The stored group address is hexadecimal text, parsed base 16 into an int; a non-hex
            // or out-of-int-range string throws NumberFormatException, not the
            // IllegalArgumentException below. Example: "0A03" gives 2563.
            final int address = Integer.parseInt(groupAddress, 16);

            // Renders the numeric address as three parts separated by '/', the x/y/z form promised
            // in the method comment.
            return KnxUtil.toString(address, 3, '/');
        }
        // Reached for both a null and an empty group address; the element id is only used for the
        // message.
        throw new IllegalArgumentException(String.format("The fieldbus element '%1$s' constains no configuration", idElement));
    }

    /**
     * Get the value of datapoint type.
     *
     * @param datapointMajor
     *            The major of datapoint type
     * @param datapointValue
     *            The datapoint value
     * @return The datapoint value transformed
     */
    protected static String getDatapointValue(final int datapointMajor, final String datapointValue) {
        String result;
        switch (datapointMajor) {
            case 0:
                // Boolean.parseBoolean never throws: anything other than "true" in any letter
                // case, including null, yields "false".
                result = Boolean.toString(Boolean.parseBoolean(datapointValue));
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                result = datapointValue;
                break;
            case 2:
                // Major 2 is routed to the helper named for major 3; every other listed major
                // except 0 passes the text through unchanged.
                result = getValueForDatapointMajor3(datapointValue);
                break;
            default:
                throw new IllegalArgumentException(
                        String.format("The fieldbus element constains datapoint major '%1$s' which not exist.", datapointMajor));
        }

        return result;
    }

    /**
     * Get the V2 value of datapoint type major 3.
     *
     * @param datapointValue
     *            The datapoint value
     * @return The value
     */
    private static String getValueForDatapointMajor3(final String datapointValue) {
        int value = Integer.parseInt(datapointValue);

        // Positive values are shifted up by 8 and non-positive values are made positive, so 0
        // stays 0, -3 becomes 3 and 3 becomes 11. Math.abs leaves Integer.MIN_VALUE negative, and
        // value + 8 overflows for values near Integer.MAX_VALUE.
        value = (value > 0) ? value + 8 : Math.abs(value);

        return Integer.toString(value);
    }

    /**
     * Get datapoint type major of KNX V1 and translate in value V2
     *
     * @param element
     *            The fieldbus element
     * @return The string major value
     * @throws IllegalArgumentException
     *             If the datapoint don't exist in V1.
     */
    protected static String getDatapointTypeMajor(final AbstractFieldBusElement element) {
        final Integer datapointType = element.getDatapointType();

        String major;

        // The boxed Integer is unboxed by the switch, so a null datapoint type throws
        // NullPointerException before any case is tested.
        switch (datapointType) {
            case 0:
                major = "1";
                break;
            case 1:
                major = "2";
                break;
            case 2:
                major = "3";
                break;
            case 3:
                major = "4";
                break;
            case 4:
                major = "5";
                break;
            case 5:
                major = "6";
                break;
            case 6:
                major = "7";
                break;
            case 7:
                major = "8";
                break;
            case 8:
                major = "9";
                break;
            case 9:
                major = "10";
                break;
            case 10:
                major = "11";
                break;
            case 11:
                major = "12";
                break;
            case 12:
                major = "13";
                break;
            case 13:
                major = "14";
                break;
            // The shift by one stops here: V1 type 14 maps to major 16, not 15, so no V1 type
            // produces major 15.
            case 14:
                major = "16";
                break;
            default:
                throw new IllegalArgumentException(
                        String.format("The fieldbus element constains datapoint type '%1$s' which not exist.", datapointType));
        }

        return major;
    }

    /**
     * Get the real value for information.
     *
     * @param data
     *            The sequence data
     * @param homeStatusV2ByHouseStatusV1
     *            The map of home status correspondence
     * @param operation
     *            comparison operation contains information
     * @return the value
     */
    protected static String getValue(final LocalDataV1 data, final Map<Integer, String> homeStatusV2ByHouseStatusV1,
            final AbstractComparisonOperation operation) {
        String result = null;
        if (data != null) {
            final String dataType = data.getType();
            // A data item without a type is rejected, but a null data item makes the method return
            // null instead.
            if ((dataType == null) || (dataType.isEmpty())) {
                // The operation is only dereferenced when building messages, yet a null operation
                // still fails here with NullPointerException rather than the intended message.
                throw new IllegalArgumentException(String.format(ERROR_MSG_TYPE_NULL, operation.getId()));
            }
            switch (dataType) {
                case BOOLEAN_TYPE:
                    result = Boolean.toString(Boolean.parseBoolean(data.getExpression()));
                    break;
                case SHUTTER_STATE_TYPE:
                    // Shutter and heating/cooling states treat only the exact text "1" as true;
                    // "true", " 1" or null all give the false-side enum value.
                    result = convertShutterOpenStateValue(data.getExpression()).toString();
                    break;
                case HEATING_COOLING_MODE_TYPE:
                    result = convertHeatingCoolingModeValue(data.getExpression()).toString();
                    break;
                case BATTERY_STATE_TYPE:
                case HEATING_COOLING_INDICATION_TYPE:
                case SELECTOR_STATE_TYPE:
                case LUMINOSITY_THRESHOLD_STATE_TYPE:
                case DIMMING_STEP_CONTROL_TYPE:
                case CO2_THRESHOLD_STATE_TYPE:
                case ZONE_STATE_TYPE:
                    // These state types are all carried as a signed 16-bit value; text outside
                    // -32768..32767 throws NumberFormatException.
                    result = Short.toString(convertShortValue(data.getExpression()));
                    break;
                case HVAC_MODE_TYPE:
                    result = convertOperatingModeValue(data.getExpression(), operation).toString();
                    break;
                case ALARM_STATE_TYPE:
                    result = convertIsArmedAggregateStateValue(data.getExpression(), operation).toString();
                    break;
                case ECS_STATE_TYPE:
                    result = convertHotWaterModeValue(data.getExpression(), operation).toString();
                    break;
                case INT32_TYPE:
                    result = Integer.toString(convertIntValue(data.getExpression()));
                    break;
                case DOUBLE_TYPE:
                    result = Double.toString(convertDoubleValue(data.getExpression()));
                    break;
                case TIMESPAN_TYPE:
                    // A TimeSpan compared as a whole value keeps its raw long; only DateTime
                    // values go through component formatting.
                    result = Long.toString(convertLongValue(data.getExpression()));
                    break;
                case HOUSE_STATUS_TYPE:
                    // House status numbers are translated through the supplied map; an unknown or
                    // non-numeric value ends as IllegalArgumentException.
                    result = getHomeStatusCorresponding(data.getExpression(), homeStatusV2ByHouseStatusV1);
                    break;
                case STRING_TYPE:
                case OBJECT_TYPE:
                    result = data.getExpression();
                    break;
                case DATETIME_TYPE:
                    result = convertDateTime(data, operation);
                    break;
                default:
                    throw new IllegalArgumentException(String.format("Impossible to convert the type %1$s in the module %2$s.", dataType,
                            operation.getId()));
            }
        }

        return result;
    }

    /**
     * Convert the value into time format
     *
     * @param data
     *            The data V1
     * @param operation
     *            The operation comparison
     * @return The value formatted
     */
    private static String convertToTimeFormat(final LocalDataV1 data, final AbstractComparisonOperation operation) {
        String result = null;
        if (data != null) {
            // Accepts DateTime or TimeSpan, but the message reused here is the one about a null
            // type.
            if (!DATETIME_TYPE.equals(data.getType()) && !TIMESPAN_TYPE.equals(data.getType())) {
                throw new IllegalArgumentException(String.format(ERROR_MSG_TYPE_NULL, operation.getId()));
            }
            final TimeFormat timeFormat = getTimeFormat(operation);

            // The expression is a count of ticks; dividing by 10000 turns 100-nanosecond ticks
            // into milliseconds before formatting in UTC. Example: 36000000000 ticks gives 3600000
            // ms, formatted "01:00:00" for TIME.
            final long valueExpression = Long.parseLong(data.getExpression());

            // Only the four time components reach here; getTimeFormat throws for any other, so
            // result stays null only when data is null.
            if (timeFormat == TimeFormat.TIME) {
                result = DateTimeUtil.getDateTimeAsString((valueExpression / 10000L), "HH:mm:ss", DateTimeZone.UTC);
            } else if (timeFormat == TimeFormat.HOUR) {
                result = DateTimeUtil.getDateTimeAsString((valueExpression / 10000L), "HH", DateTimeZone.UTC);
            } else if (timeFormat == TimeFormat.MINUTE) {
                result = DateTimeUtil.getDateTimeAsString((valueExpression / 10000L), "mm", DateTimeZone.UTC);
            } else if (timeFormat == TimeFormat.SECOND) {
                result = DateTimeUtil.getDateTimeAsString((valueExpression / 10000L), "ss", DateTimeZone.UTC);
            }
        }

        return result;
    }

    /**
     * Convert value into Date format
     *
     * @param data
     *            The data V1
     * @param operation
     *            The operation comparison
     * @return The value formatted
     */
    private static String convertToDateFormat(final LocalDataV1 data, final AbstractComparisonOperation operation) {
        String result = null;
        if (data != null) {
            if (!DATETIME_TYPE.equals(data.getType()) && !TIMESPAN_TYPE.equals(data.getType())) {
                throw new IllegalArgumentException(String.format(ERROR_MSG_TYPE_NULL, operation.getId()));
            }

            final DateFormat dateFormat = getDateFormat(operation);

            final long valueExpression = Long.parseLong(data.getExpression());
            // The date is built once from the ticks and reused for every numeric field below; only
            // the DATE case formats the ticks again as text.
            final DateTime date = DateTimeUtil.getDateTimeFromTicks(valueExpression, "YYYY-MM-dd", DateTimeZone.UTC);

            if (dateFormat == DateFormat.DATE) {
                result = DateTimeUtil.getDateTimeFromTicksAsString(valueExpression, "YYYY-MM-dd", DateTimeZone.UTC);
            } else if (dateFormat == DateFormat.YEAR) {
                result = Integer.toString(date.getYear());
            } else if (dateFormat == DateFormat.MONTH) {
                result = Integer.toString(date.getMonthOfYear());
            } else if (dateFormat == DateFormat.DAY_OF_MONTH) {
                result = Integer.toString(date.getDayOfMonth());
            } else if (dateFormat == DateFormat.DAY_OF_WEEK) {
                // Joda day of week runs 1 for Monday through 7 for Sunday.
                result = Integer.toString(date.getDayOfWeek());
            } else if (dateFormat == DateFormat.DAY_OF_YEAR) {
                result = Integer.toString(date.getDayOfYear());
            }
        }

        return result;
    }

    /**
     * Gets the time format
     *
     * @param operation
     *            The operation comparison
     * @return the time format
     */
    protected static TimeFormat getTimeFormat(final AbstractComparisonOperation operation) {
        // data Ticks
        final int component = operation.getComponent();

        TimeFormat result;
        // The component codes are shared with getDateFormat and convertDateTime; times use 2, 7, 8
        // and 9, dates use 1, 3 to 6 and 10, so the two sets never overlap.
        switch (component) {
            // Second
            case 9:
                result = TimeFormat.SECOND;
                break;
            // Minute
            case 8:
                result = TimeFormat.MINUTE;
                break;
            // Hour
            case 7:
                result = TimeFormat.HOUR;
                break;
            // Time
            case 2:
                result = TimeFormat.TIME;
                break;
            default:
                throw new IllegalArgumentException(String.format("Impossible to convert the time format %1$s of datetime comparison operation %2$s",
                        component, operation.getId()));
        }

        return result;
    }

    /**
     * Gets the date format
     *
     * @param operation
     *            The operation comparison
     * @return the date format
     */
    protected static DateFormat getDateFormat(final AbstractComparisonOperation operation) {
        // data Ticks
        final int component = operation.getComponent();

        DateFormat result;
        switch (component) {
            // Date
            case 1:
                result = DateFormat.DATE;
                break;
            // Year
            case 3:
                result = DateFormat.YEAR;
                break;
            // Month
            case 4:
                result = DateFormat.MONTH;
                break;
            // DayOfYear
            case 5:
                result = DateFormat.DAY_OF_YEAR;
                break;
            // DayOfWeek
            case 6:
                result = DateFormat.DAY_OF_WEEK;
                break;
            // DayOfMonth
            case 10:
                result = DateFormat.DAY_OF_MONTH;
                break;
            default:
                throw new IllegalArgumentException(String.format("Impossible to convert the date format %1$s of datetime comparison operation %2$s",
                        component, operation.getId()));
        }

        return result;
    }

    /**
     * Convert the ECS state.
     *
     * @param value
     *            The ECS state
     * @param operation
     *            The comparison operation
     * @return The real value
     */
    private static HotWaterModeEnum convertHotWaterModeValue(final String value, final AbstractComparisonOperation operation) {
        final short shortValue = Short.parseShort(value);
        HotWaterModeEnum result = null;
        // V1 hot water states are 0 to 2; anything else, or text outside the short range, is
        // rejected.
        switch (shortValue) {
            case 0:
                result = HotWaterModeEnum.AUTO;
                break;
            case 1:
                result = HotWaterModeEnum.I;
                break;
            case 2:
                result = HotWaterModeEnum.O;
                break;
            default:
                throw new IllegalArgumentException(String.format("Impossible to convert the ECS state %1$s of device comparison operation %2$s", shortValue,
                        operation.getId()));
        }
        return result;
    }

    /**
     * Convert the operating mode state.
     *
     * @param value
     *            The operating mode state
     * @param operation
     *            The comparison operation
     * @return The real value
     */
    private static OperatingModeEnum convertOperatingModeValue(final String value, final AbstractComparisonOperation operation) {
        final short shortValue = Short.parseShort(value);
        OperatingModeEnum result = null;
        // Operating mode codes start at 1; a value of 0 is rejected like any other unknown code.
        switch (shortValue) {
            case 1:
                result = OperatingModeEnum.COMFORT;
                break;
            case 2:
                result = OperatingModeEnum.STANDBY;
                break;
            case 3:
                result = OperatingModeEnum.ECONOMY;
                break;
            case 4:
                result = OperatingModeEnum.PROTECTION;
                break;
            default:
                throw new IllegalArgumentException(String.format("Impossible to convert the operating mode %1$s of device comparison operation %2$s",
                        shortValue, operation.getId()));
        }
        return result;
    }

    /**
     * Convert the Alarm state.
     *
     * @param value
     *            The Alarm state
     * @param operation
     *            The comparison operation
     * @return The real value
     */
    private static IsArmedAggregateStateEnum convertIsArmedAggregateStateValue(final String value, final AbstractComparisonOperation operation) {
        final short shortValue = Short.parseShort(value);
        IsArmedAggregateStateEnum result = null;
        // Alarm codes 0, 1 and 2 map to disarmed, fully armed and partially armed in that order.
        switch (shortValue) {
            case 0:
                result = IsArmedAggregateStateEnum.FULLY_DISARMED;
                break;
            case 1:
                result = IsArmedAggregateStateEnum.FULLY_ARMED;
                break;
            case 2:
                result = IsArmedAggregateStateEnum.PARTIALLY_ARMED;
                break;
            default:
                throw new IllegalArgumentException(String.format("Impossible to convert the Alarm state %1$s of device comparison operation %2$s", shortValue,
                        operation.getId()));
        }
        return result;
    }

    /**
     * Convert the value of boolean
     *
     * @param value
     *            boolean value
     * @return The enumeration.
     */
    private static ShutterOpenStateEnum convertShutterOpenStateValue(final String value) {
        final boolean booleanValue = "1".equals(value);

        return booleanValue ? ShutterOpenStateEnum.FULLY_OPEN : ShutterOpenStateEnum.FULLY_CLOSED;
    }

    /**
     * Convert the value of heating cooling mode
     *
     * @param value
     *            boolean value
     * @return The enumeration.
     */
    private static HeatingCoolingModeEnum convertHeatingCoolingModeValue(final String value) {
        final boolean booleanValue = "1".equals(value);

        return booleanValue ? HeatingCoolingModeEnum.HEATING : HeatingCoolingModeEnum.COOLING;
    }

    /**
     * Convert the value of short
     *
     * @param value
     *            value
     * @return The short
     */
    private static short convertShortValue(final String value) {
        return Short.parseShort(value);
    }

    /**
     * Convert the value of integer
     *
     * @param value
     *            value
     * @return The integer
     */
    private static int convertIntValue(final String value) {
        return Integer.parseInt(value);
    }

    /**
     * Convert the value of Double
     *
     * @param value
     *            value
     * @return The double
     */
    private static double convertDoubleValue(final String value) {
        return Double.parseDouble(value);
    }

    /**
     * Convert the value of Long
     *
     * @param value
     *            value
     * @return The long
     */
    private static long convertLongValue(final String value) {
        return Long.parseLong(value);
    }

    /**
     * Convert the value of DateTime. The value can be multiple format.
     *
     * @param data
     *            The data V1
     * @param operation
     *            The operation comparison
     * @return The value formatted
     */
    private static String convertDateTime(final LocalDataV1 data, final AbstractComparisonOperation operation) {
        final int component = operation.getComponent();
        String result;
        // The component decides between time and date formatting; the same codes are checked again
        // in getTimeFormat and getDateFormat, so the three switches must be changed together.
        switch (component) {
            // Second
            case 9:
            // Minute
            case 8:
            // Hour
            case 7:
            // Time
            case 2:
                result = convertToTimeFormat(data, operation);
                break;
            // Date
            case 1:
            // Year
            case 3:
            // Month
            case 4:
            // DayOfYear
            case 5:
            // DayOfWeek
            case 6:
            // DayOfMonth
            case 10:
                result = convertToDateFormat(data, operation);
                break;
            default:
                throw new IllegalArgumentException(String.format("Impossible to convert the component %1$s of comparison operation %2$s", component,
                        operation.getId()));
        }

        return result;
    }

    /**
     * Get the home status corresponding.
     *
     * @param oldValue
     *            The old Home status
     * @param homeStatusV2ByHouseStatusV1
     *            The map of correspondence
     * @return The status
     */
    protected static String getHomeStatusCorresponding(final String oldValue, final Map<Integer, String> homeStatusV2ByHouseStatusV1) {
        try {
            // Both a non-numeric value and a missing mapping end up here and are rethrown with the
            // unknown-UID message, wrapping the inner exception.
            return getHomeStatusCorresponding(Integer.parseInt(oldValue), homeStatusV2ByHouseStatusV1);
        } catch (final RuntimeException ex) {
            throw new IllegalArgumentException(String.format(ERROR_MSG_UID_NOT_EXIST, oldValue), ex);
        }
    }

    /**
     * Get the home status corresponding.
     *
     * @param oldValue
     *            The old Home status
     * @param homeStatusV2ByHouseStatusV1
     *            The map of correspondence
     * @return The status
     */
    protected static String getHomeStatusCorresponding(final int oldValue, final Map<Integer, String> homeStatusV2ByHouseStatusV1) {
        try {
            // containsKey is checked rather than testing get for null, so a key mapped to null
            // returns null instead of failing. A null map is treated as having no entries.
            if ((homeStatusV2ByHouseStatusV1 != null) && homeStatusV2ByHouseStatusV1.containsKey(oldValue)) {
                return homeStatusV2ByHouseStatusV1.get(oldValue);
            } else {
                // Thrown only to be caught just below and rewrapped with the status id in the
                // message.
                throw new IllegalArgumentException();
            }
        } catch (final RuntimeException ex) {
            throw new IllegalArgumentException(String.format("The element constains identifier house status '%1$s' which not exist.", oldValue), ex);
        }
    }

    /**
     * Get the device v1 from a v1 id.
     *
     * @param devicesV1
     *            The list of devices v1
     * @param deviceV1Id
     *            The device v1 id
     * @return The device v1.
     */
    protected static DeviceV1 getDeviceV1(final List<DeviceV1> devicesV1, final String deviceV1Id) {
        // Returns the first device with a matching URN, so duplicate URNs resolve to the earliest
        // in the list; a device with a null URN throws NullPointerException.
        final Optional<DeviceV1> deviceV1 = devicesV1.stream().filter(device -> device.getUrn().equals(deviceV1Id)).findFirst();
        if (!deviceV1.isPresent()) {
            throw new IllegalArgumentException(String.format("The device state constains UID device '%1$s' which not exist.", deviceV1Id));
        }

        return deviceV1.get();
    }

    /**
     * Get the variable corresponding.
     *
     * @param oldValue
     *            The ID V1.
     * @param variableV2BySequenceDataV1
     *            The map of correspondence
     * @return The variable
     */
    protected static String getVariableCorresponding(final String oldValue, final Map<Integer, String> variableV2BySequenceDataV1) {
        try {
            return getVariableCorresponding(Integer.parseInt(oldValue), variableV2BySequenceDataV1);
        } catch (final RuntimeException ex) {
            throw new IllegalArgumentException(String.format(ERROR_MSG_UID_NOT_EXIST, oldValue), ex);
        }
    }

    /**
     * Get the variable corresponding.
     *
     * @param oldValue
     *            The old ID.
     * @param variableV2BySequenceDataV1
     *            The map of correspondence
     * @return The variable
     */
    protected static String getVariableCorresponding(final int oldValue, final Map<Integer, String> variableV2BySequenceDataV1) {
        try {
            // Same rule as for house status: a key mapped to null returns null, and a null map
            // counts as having no match.
            if ((variableV2BySequenceDataV1 != null) && variableV2BySequenceDataV1.containsKey(oldValue)) {
                return variableV2BySequenceDataV1.get(oldValue);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (final RuntimeException ex) {
            throw new IllegalArgumentException(String.format(ERROR_MSG_UID_NOT_EXIST, oldValue), ex);
        }
    }

    /**
     * Get the property V2 from a name.
     *
     * @param mappingService
     *            The service to map V1 to V2
     *
     * @param deviceV1
     *            The device V1
     * @param propertyName
     *            The name of property
     * @return The name o property V2 if exist.
     * @throws IllegalArgumentException
     *             if the property does not exist
     */
    protected static String getPropertyV2(final MappingService mappingService, final DeviceV1 deviceV1, final String propertyName) {
        String propertyV2 = null;
        try {
            // Lookup is by the device base type and the V1 property name; an unmarshal failure is
            // rewrapped as IllegalArgumentException keeping the cause.
            propertyV2 = mappingService.getPropertyV2(deviceV1.getBaseType(), propertyName);
        } catch (final MappingUnmarshalException ex) {
            throw new IllegalArgumentException(ex);
        }

        // An empty mapping result is treated the same as no mapping and rejected.
        if ((propertyV2 != null) && !propertyV2.isEmpty()) {
            return propertyV2;
        } else {
            throw new IllegalArgumentException(
                    String.format("The element constains property device '%1$s' which not exist to V2, on the device type '%2$s'.", propertyName,
                            deviceV1.getBaseType()));
        }
    }

}
