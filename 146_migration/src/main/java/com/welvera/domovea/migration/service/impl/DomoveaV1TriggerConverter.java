package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.automation.commons.descriptor.TriggerDescriptor;
import com.welvera.domovea.automation.commons.enums.DayOfWeek;
import com.welvera.domovea.automation.commons.enums.MonthMode;
import com.welvera.domovea.automation.commons.enums.Rank;
import com.welvera.domovea.automation.commons.enums.SunPosition;
import com.welvera.domovea.automation.commons.enums.TimeProgramMode;
import com.welvera.domovea.automation.commons.enums.TriggerType;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.mapping.service.MappingService;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.ScheduledTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.CyclicTriggerV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.DeviceEventV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.FieldBusEventV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequence.srml.VariableEventV1;
import com.welvera.domovea.migration.domov1.ddb.device.DeviceV1;
import com.welvera.domovea.migration.service.ImportService;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;
import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.event.Level;

/**
 * Converts domovea v1 automation events and scheduler entries into v2 trigger descriptors. Each
 * convertToTrigger returns null when its input is null, and every trigger is created with a null
 * first argument.
 */
public class DomoveaV1TriggerConverter extends AbstractModuleConverter {
    /**
     * Tick value that marks a scheduler date with no end. getDate turns it into null instead of
     * formatting it.
     */
    private static final long TICKS_NO_END_DATE = 3155378975999999999L;

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    @CoverageIgnore(reason = "trivial")
    private DomoveaV1TriggerConverter() {}

    /**
     * function to convert an event of the device module of domovea v1 if the trigger to use to branch on domovea v2
     * @param deviceEvent (the event of device module to convert)
     * @param database (the database of domovea v1)
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the trigger with the specified configuration of the event
     */
    static TriggerDescriptor convertToTrigger(DeviceEventV1 deviceEvent, DomoveaV1DeviceImportProcess deviceProcess,
            DomoveaV1 database, MappingService mappingService, ImportService importService) {
        // Stays null when deviceEvent is null, so callers must handle a null trigger.
        TriggerDescriptor result = null;

        if (deviceEvent != null) {
            // notify log : start get configuration for device trigger (DEBUG)
            if (importService != null) {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the device trigger : %1$s.", deviceEvent.getId()));
            }

            // get device v1
            List<DeviceV1> devicesV1 = (database != null) ? database.getDevices() : new ArrayList<>();
            // A null database gives an empty device list, so the v1 device lookup is done against
            // nothing.
            DeviceV1 deviceV1 = getDeviceV1(devicesV1, deviceEvent.getDeviceId());

            // get device v2
            CommonDeviceFunctional deviceV2 = deviceProcess.getDevicesV2ByUrn(deviceEvent.getDeviceId());
            // An unknown v2 device aborts the conversion with an exception rather than returning
            // null, so the failure reaches the caller.
            if (deviceV2 == null) {
                throw new IllegalArgumentException(String.format("The device trigger constains UID device '%1$s' which not exist.", deviceEvent.getDeviceId()));
            }

            // prepare configuration
            Map<String, String> configuration = new HashMap<>();
            // The v2 UID is used, not the v1 device id, so the trigger points at the migrated
            // device.
            configuration.put("uid", deviceV2.getUID());
            // The v1 property name is mapped through mappingService using the v1 device found
            // above.
            configuration.put("property", getPropertyV2(mappingService, deviceV1, deviceEvent.getPropertyName()));

            // trigger
            result = new TriggerDescriptor(null, TriggerType.DEVICE_CHANGED, configuration);
        }

        return result;
    }

    /**
     * function to convert a cyclic trigger of domovea v1 if the trigger to use to branch on domovea v2
     * @param cyclicTrigger (the cyclic trigger to convert)
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the trigger with the specified configuration of the event
     */
    static TriggerDescriptor convertToTrigger(CyclicTriggerV1 cyclicTrigger, ImportService importService) {
        TriggerDescriptor result = null;

        // getConfiguration dereferences cyclicTrigger, so this null check must stay ahead of it.
        if (cyclicTrigger != null) {
            // prepare configuration
            Map<String, String> configuration = getConfiguration(cyclicTrigger, importService);

            // trigger
            result = new TriggerDescriptor(null, TriggerType.CYCLIC, configuration);
        }

        return result;
    }

    /**
     * function to convert a fieldbus trigger of domovea v1 if the trigger to use to branch on domovea v2
     * @param fieldBusEvent (the fieldbus trigger to convert)
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the trigger with the specified configuration of the event
     */
    static TriggerDescriptor convertToTrigger(FieldBusEventV1 fieldBusEvent, ImportService importService) {
        TriggerDescriptor result = null;

        if (fieldBusEvent != null) {
            // notify log : start get configuration for knx trigger (DEBUG)
            if (importService != null) {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the knx trigger : %1$s.", fieldBusEvent.getId()));
            }

            // prepare configuration
            Map<String, String> configuration = new HashMap<>();

            // The v1 group address is parsed as hexadecimal. A value that is not hexadecimal
            // throws NumberFormatException out of this method.
            int address = Integer.parseInt(fieldBusEvent.getGroupAddress(), 16);
            // Re-encodes the address in three-level form with '/' separators, the same form
            // EtsImportResult uses.
            configuration.put("address", KnxUtil.toString(address, 3, '/'));

            // trigger
            result = new TriggerDescriptor(null, TriggerType.KNX, configuration);
        }

        return result;
    }

    /**
     * function to convert a variable trigger of domovea v1 if the trigger to use to branch on domovea v2
     * @param variableEvent (the variable trigger to convert)
     * @param variableV2BySequenceDataV1
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the trigger with the specified configuration of the event
     */
    static TriggerDescriptor convertToTrigger(VariableEventV1 variableEvent, Map<Integer, String> variableV2BySequenceDataV1, ImportService importService) {
        TriggerDescriptor result = null;

        if (variableEvent != null) {
            // notify log : start get configuration for variable trigger (DEBUG)
            if (importService != null) {
                importService.onLog(Level.DEBUG, String.format("Get configuration for the variable trigger : %1$s.", variableEvent.getId()));
            }

            // prepare configuration
            Map<String, String> configuration = new HashMap<>();
            // The variable's location is looked up in variableV2BySequenceDataV1 to find the uid
            // of the v2 variable.
            configuration.put("uid", getVariableCorresponding(variableEvent.getLocation(), variableV2BySequenceDataV1));

            // trigger
            result = new TriggerDescriptor(null, TriggerType.VARIABLE_CHANGED, configuration);
        }

        return result;
    }

    /**
     * function to convert the cyclic trigger of domovea v1 in a configration (String, String)
     * @param cyclicTrigger
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the configuration of the cyclic trigger (String, String)
     */
    private static Map<String, String> getConfiguration(CyclicTriggerV1 cyclicTrigger, ImportService importService) {
        // notify log : start get configuration for cyclic trigger (DEBUG)
        if (importService != null) {
            // cyclicTrigger must be non-null here. Only the public overload checks it.
            importService.onLog(Level.DEBUG, String.format("Get configuration for the cyclic trigger : %1$s.", cyclicTrigger.getId()));
        }

        // prepare result
        Map<String, String> result = new HashMap<>();

        // get all property
        String interval = DateTimeUtil.getDateTimeAsString(cyclicTrigger.getTimespan() / 10000L, "HH:mm:ss", DateTimeZone.UTC);
        // The timespan is divided by 10000, which turns 100 ns ticks into milliseconds, then
        // formatted in UTC as HH:mm:ss. For example 3,000,000,000 ticks gives 300000 ms, which is
        // "00:05:00". A span of 24 hours or more wraps around, because only the time of day is
        // printed.
        result.put("interval", interval);
        // The v1 activated flag becomes "true" or "false".
        result.put("enable", Boolean.toString(cyclicTrigger.getActivated()));

        return result;
    }

    /**
     * function to convert an event of the schedular module of domovea v1 if the trigger to use to branch on domovea v2
     * @param scheduledTrigger (the event of scheduler module to convert)
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the trigger with the specified configuration of the event
     */
    static TriggerDescriptor convertToTrigger(ScheduledTriggerV1 scheduledTrigger, ImportService importService) {
        TriggerDescriptor result = null;

        if (scheduledTrigger != null) {
            // get type of trigger v2
            TriggerType type = getTriggerType(scheduledTrigger.getRecursivity());

            // get configuration
            Map<String, String> configuration = getConfiguration(type, scheduledTrigger, importService);

            // trigger
            result = new TriggerDescriptor(null, type, configuration);
        }

        return result;
    }

    /**
     * function to convert the event of the scheduler of domovea v1 in a configration (String, String)
     * @param type
     * @param scheduledTrigger
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the configuration of the trigger (String, String)
     */
    private static Map<String, String> getConfiguration(TriggerType type, ScheduledTriggerV1 scheduledTrigger, ImportService importService) {
        // Stays null for an unsupported recursivity mode, so the descriptor is then built with a
        // null configuration.
        Map<String, String> result = null;

        if (type != null) {
            // prepare result
            result = new HashMap<>();

            // common property
            String beginDate = getDate(scheduledTrigger.getBeginDate());
            result.put("startDate", beginDate);
            // endDate is null when the v1 end date holds the no-end tick value.
            result.put("endDate", getDate(scheduledTrigger.getEndDate()));

            // time program mode
            TimeProgramMode timeProgramMode = getTimeProgramMode(scheduledTrigger.getEphemeride());
            result.put("timeProgramMode", timeProgramMode.toString());
            // An ephemeride of -1 means a fixed time, taken from the time-of-day part of the begin
            // date. Any other value means a sun-relative time with a sign and an offset.
            if (timeProgramMode == TimeProgramMode.TIME) {
                result.put("time", getTime(scheduledTrigger.getBeginDate()));
            }
            else {
                // The direction (before or after) comes from the sign of the offsets. The offset
                // string itself is unsigned.
                result.put("sunPosition", getSunPosition(scheduledTrigger).toString());
                result.put("offset", getOffset(scheduledTrigger));
            }

            // specific property
            switch (type) {
            case ONE_SHOT :
                result.putAll(getConfigurationForOneShotTrigger(scheduledTrigger));
                break;

            case DAILY :
                result.putAll(getConfigurationForDailyTrigger(scheduledTrigger));
                break;

            case WEEKLY :
                result.putAll(getConfigurationForWeeklyTrigger(scheduledTrigger, importService));
                break;

            case MONTHLY :
                result.putAll(getConfigurationForMonthlyTrigger(scheduledTrigger, importService));
                break;

            case YEARLY :
                result.putAll(getConfigurationForYearlyTrigger(scheduledTrigger, importService));
                break;

            // Unreachable with the current getTriggerType, but it keeps the map partial (common
            // keys only) if another type is ever returned.
            default :
                // notify log : impossible to convert the trigger type (WARN)
                if (importService != null) {
                    importService.onLog(Level.WARN, String.format("Impossible to convert the type %1$s in the scheduled trigger %2$s", type, scheduledTrigger.getId()));
                }
                break;
            }
        }

        return result;
    }

    /**
     * function to convert the event of the scheduler of domovea v1 in a yearly scheduled trigger of domovea v2
     * @param scheduledTrigger
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the configuration of the trigger
     */
    private static Map<String, String> getConfigurationForYearlyTrigger(ScheduledTriggerV1 scheduledTrigger, ImportService importService) {
        Map<String, String> result = new HashMap<>();

        // The yearly month is always taken from the begin date, and so is the day when the mode is
        // SELECTED_DAY_OF_MONTH.
        MonthMode modeYearly = getMonthMode(scheduledTrigger);
        result.put("mode", modeYearly.toString());
        String beginDate = getDate(scheduledTrigger.getBeginDate());
        // This assumes the begin date is not the no-end tick value. Otherwise getDate returns null
        // and the date cannot be parsed.
        DateTime date = DateTimeUtil.getDateTime("YYYY-MM-dd", beginDate);
        result.put("month", Integer.toString(date.getMonthOfYear()));

        if (modeYearly == MonthMode.SELECTED_DAY_OF_MONTH) {
            result.put("day", Integer.toString(date.getDayOfMonth()));
        }
        else {
            result.put("rank", getRank(scheduledTrigger, importService));
            result.put("dayOfWeek", getDaysOfWeek(scheduledTrigger, importService));
        }

        return result;
    }

    /**
     * function to convert the event of the scheduler of domovea v1 in a monthly scheduled trigger of domovea v2
     * @param scheduledTrigger
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the configuration of the trigger
     */
    private static Map<String, String> getConfigurationForMonthlyTrigger(ScheduledTriggerV1 scheduledTrigger, ImportService importService) {
        // prepare result
        Map<String, String> result = new HashMap<>();
        // A rankDay of 0 selects a day of the month. Any other value selects a rank plus a day of
        // the week.
        MonthMode mode = getMonthMode(scheduledTrigger);
        result.put("mode", mode.toString());

        if (mode == MonthMode.SELECTED_DAY_OF_MONTH) {
            String beginDate = getDate(scheduledTrigger.getBeginDate());
            DateTime date = DateTimeUtil.getDateTime("YYYY-MM-dd", beginDate);
            result.put("day", Integer.toString(date.getDayOfMonth()));
        }
        else {
            result.put("rank", getRank(scheduledTrigger, importService));
            result.put("dayOfWeek", getDaysOfWeek(scheduledTrigger, importService));
        }

        // getStep is the repeat interval. For example, 2 means every second month.
        result.put("allXMonths", Integer.toString(scheduledTrigger.getStep()));

        return result;
    }

    /**
     * function to convert the event of the scheduler of domovea v1 in a weekly scheduled trigger of domovea v2
     * @param scheduledTrigger
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the configuration of the trigger
     */
    private static Map<String, String> getConfigurationForWeeklyTrigger(ScheduledTriggerV1 scheduledTrigger, ImportService importService) {
        // prepare result
        Map<String, String> result = new HashMap<>();
        // The days come from the v1 semicolon list. The result is null if that list is empty or
        // missing.
        result.put("allXWeeks", Integer.toString(scheduledTrigger.getStep()));
        result.put("days", getDaysOfWeek(scheduledTrigger, importService));

        return result;
    }

    /**
     * function to convert the event of the scheduler of domovea v1 in a daily scheduled trigger of domovea v2
     * @param scheduledTrigger
     * @return the configuration of the trigger
     */
    private static Map<String, String> getConfigurationForDailyTrigger(ScheduledTriggerV1 scheduledTrigger) {
        // prepare result
        Map<String, String> result = new HashMap<>();
        result.put("allXDays", Integer.toString(scheduledTrigger.getStep()));

        return result;
    }

    /**
     * function to convert the event of the scheduler of domovea v1 in a oneshot scheduled trigger of domovea v2
     * @param scheduledTrigger
     * @return the configuration of the trigger
     */
    private static Map<String, String> getConfigurationForOneShotTrigger(ScheduledTriggerV1 scheduledTrigger) {
        // prepare result
        Map<String, String> result = new HashMap<>();

        // date
        String beginDate = getDate(scheduledTrigger.getBeginDate());
        // The one-shot date is the begin date. Its time of day was already stored under "time" or
        // comes from the sun settings.
        result.put("date", beginDate);

        return result;
    }

    /**
     * function to convert the rank when the scheduler of domovea v1 uses it
     * @param scheduledTrigger
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the rank type v2
     */
    private static String getRank(ScheduledTriggerV1 scheduledTrigger, ImportService importService) {
        // prepare result
        Rank result = null;

        // get rank
        switch (scheduledTrigger.getRankDay()) {
        // v1 ranks 1 to 4 map to FIRST to FOURTH, and 5 means the last one in the month.
        case 1 :
            result = Rank.FIRST;
            break;

        case 2 :
            result = Rank.SECOND;
            break;

        case 3 :
            result = Rank.THIRD;
            break;

        case 4 :
            result = Rank.FOURTH;
            break;

        case 5 :
            result = Rank.LAST;
            break;

        // Any other rank, including 0, is logged and gives null. Callers only reach this when
        // rankDay is not 0.
        default :
            // notify log : impossible to convert the rank (WARN)
            if (importService != null) {
                importService.onLog(Level.WARN, String.format("Impossible to convert the rank %1$s in the scheduled trigger %2$s",
                        scheduledTrigger.getRankDay(), scheduledTrigger.getId()));
            }
            break;
        }

        // The enum is turned into its string form. A null rank stays null.
        return (result != null) ? result.toString() : null;
    }

    /**
     * function to convert the month mode of the scheduler of domovea v1
     * @param scheduledTrigger
     * @return the month mode type v2
     */
    private static MonthMode getMonthMode(ScheduledTriggerV1 scheduledTrigger) {
        // rankDay 0 is the only value that means a fixed day of the month.
        return (scheduledTrigger.getRankDay() == 0) ? MonthMode.SELECTED_DAY_OF_MONTH : MonthMode.RANK_DAY_OF_WEEK;
    }

    /**
     * function to convert days of week when the scheduler of domovea v1 uses it
     * @param scheduledTrigger
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the days of week type v2 in one line
     */
    private static String getDaysOfWeek(ScheduledTriggerV1 scheduledTrigger, ImportService importService) {
        StringBuilder result = null;
        String daysOfWeek = scheduledTrigger.getDaysOfWeek();

        // A null or empty string gives null, not an empty string.
        if (daysOfWeek != null && !daysOfWeek.isEmpty()) {
            result = new StringBuilder();
            // Each element must be an integer. Otherwise parseInt throws. Duplicates are kept as
            // they are.
            String[] days = daysOfWeek.split(";");
            for (String day : days) {
                // The separator goes before every element except the first, so "1;3" becomes
                // "MONDAY;WEDNESDAY".
                if (result.length() > 0) {
                    result.append(";"); // TODO : si il recommence les doublons on les ajoute ???
                }

                // A day out of range appends the text "null" after the warning has been logged.
                result.append(getDaysOfWeek(Integer.parseInt(day), scheduledTrigger, importService));
            }
        }

        return (result != null) ? result.toString() : null;
    }

    /**
     * function to convert a day of week when the scheduler of domovea v1 uses it
     * @param day (day of week en "int")
     * @param scheduledTrigger
     * @param importService (service use to notify the progession, log and check if the importation is cancelled)
     * @return the days of week type v2
     */
    private static String getDaysOfWeek(int day, ScheduledTriggerV1 scheduledTrigger, ImportService importService) {
        // prepare result
        String result = null;

        // get day of week
        switch (day) {
        // v1 numbers days from 0 = Sunday to 6 = Saturday.
        case 0 :
            result = DayOfWeek.SUNDAY.toString();
            break;

        case 1 :
            result = DayOfWeek.MONDAY.toString();
            break;

        case 2 :
            result = DayOfWeek.TUESDAY.toString();
            break;

        case 3 :
            result = DayOfWeek.WEDNESDAY.toString();
            break;

        case 4 :
            result = DayOfWeek.THURSDAY.toString();
            break;

        case 5 :
            result = DayOfWeek.FRIDAY.toString();
            break;

        case 6 :
            result = DayOfWeek.SATURDAY.toString();
            break;

        default :
            // notify log : impossible to convert the day (WARN)
            if (importService != null) {
                importService.onLog(Level.WARN, String.format("Impossible to convert the day of week %1$s in the scheduled trigger %2$s",
                        day, scheduledTrigger.getId()));
            }
            break;
        }

        return result;
    }

    /**
     * function to get the offset of the scheduler of domovea v1
     * @param scheduledTrigger
     * @return the offeset in time
     */
    private static String getOffset(ScheduledTriggerV1 scheduledTrigger) {
        // The sign is dropped here and carried by the SunPosition instead. For example, -1 h -30
        // min gives "01:30:00".
        String hours = (scheduledTrigger.getHourOffset() < 0) ?
                convertOnTwoDigits(scheduledTrigger.getHourOffset() * (-1)) :
                convertOnTwoDigits(scheduledTrigger.getHourOffset());
        String minutes = (scheduledTrigger.getMinuteOffset() < 0) ?
                convertOnTwoDigits(scheduledTrigger.getMinuteOffset() * (-1)) :
                convertOnTwoDigits(scheduledTrigger.getMinuteOffset());

        return String.format("%1$s:%2$s:00", hours, minutes);
    }

    /**
     * function to convert an "int" in a '00"
     * @param number
     * @return the number on two digits
     */
    private static String convertOnTwoDigits(int number) {
        // Pads to at least two digits. Values of 100 or more keep all their digits.
        return String.format("%02d", number);
    }

    /**
     * function to convert the sun position when the scheduler of domovea v1 uses it
     * @param scheduledTrigger
     * @return the sun position type v2
     */
    private static SunPosition getSunPosition(ScheduledTriggerV1 scheduledTrigger) {
        SunPosition position;
        // The offset counts as "after" only when both parts are non-negative. Any negative part
        // makes it "before".
        if (scheduledTrigger.getHourOffset() >= 0 && scheduledTrigger.getMinuteOffset() >= 0) {
            // An ephemeride of 0 means sunrise. Any other non-(-1) value is treated as sunset.
            position = (scheduledTrigger.getEphemeride() == 0) ? SunPosition.AFTER_SUNRISE : SunPosition.AFTER_SUNSET;
        }
        else {
            position = (scheduledTrigger.getEphemeride() == 0) ? SunPosition.BEFORE_SUNRISE : SunPosition.BEFORE_SUNSET;
        }
        return position;
    }

    /**
     * function to convert the time program mode when the scheduler of domovea v1 uses it
     * @param ephemeride
     * @return the time program mode type v2
     */
    private static TimeProgramMode getTimeProgramMode(int ephemeride) {
        // -1 is the only value that means a clock time.
        return (ephemeride == -1) ? TimeProgramMode.TIME : TimeProgramMode.EPHEMERIS;
    }

    /**
     * function to get the time when the scheduler of domovea v1 uses it
     * @param tick (tick UTC)
     * @return the time in UTC
     */
    private static String getTime(long tick) {
        // The ticks are read as UTC, so the time is not shifted to the local zone.
        return DateTimeUtil.getDateTimeFromTicksAsString(tick, "HH:mm:ss", DateTimeZone.UTC);
    }

    /**
     * function to get the date in the scheduler of domovea v1
     * @param tick (tick UTC)
     * @return the date in UTC
     */
    private static String getDate(long tick) {
        // The sentinel gives null so that "no end date" is stored without a date. Every other tick
        // is formatted as a UTC date.
        return (tick != TICKS_NO_END_DATE) ?
                DateTimeUtil.getDateTimeFromTicksAsString(Long.valueOf(tick), "YYYY-MM-dd", DateTimeZone.UTC) : null;
    }

    /**
     * function to get the trigger type with the recursivity mode ("int") of the scheduler of domovea v1
     * @param recursivityMode
     * @return the trigger type v2
     */
    private static TriggerType getTriggerType(int recursivityMode) {
        TriggerType type;

        // Value 4 and any other value not listed give null, which leaves the configuration null.
        switch (recursivityMode) {
        case 0:
            type = TriggerType.ONE_SHOT;
            break;

        case 1:
            type = TriggerType.WEEKLY;
            break;

        case 2:
            type = TriggerType.MONTHLY;
            break;

        case 3:
            type = TriggerType.YEARLY;
            break;

        case 5:
            type = TriggerType.DAILY;
            break;

        default:
            type = null;
            break;
        }

        return type;
    }
}
