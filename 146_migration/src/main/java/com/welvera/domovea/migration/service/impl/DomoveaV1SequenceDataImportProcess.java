package com.welvera.domovea.migration.service.impl;

import com.welvera.domovea.automation.variable.BooleanVariable;
import com.welvera.domovea.automation.variable.DateTimeVariable;
import com.welvera.domovea.automation.variable.DoubleVariable;
import com.welvera.domovea.automation.variable.StringVariable;
import com.welvera.domovea.automation.variable.Variable;
import com.welvera.domovea.automation.variable.services.VariableAdmin;
import com.welvera.domovea.migration.domov1.ddb.DomoveaV1;
import com.welvera.domovea.migration.domov1.ddb.automatism.sequencedata.SequenceDataV1;
import com.welvera.domovea.migration.service.ImportService;
import com.welvera.domovea.system.datetime.util.DateTimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.slf4j.event.Level;

/**
 * Manage the import process of variables from DomoveaV1 server in the Domovéa V2 server. The sequence data from V1 will
 * be converted in variable in V2.
 * <table border=1>
 * <caption>Correspondence between datatype in sequence datas from V1 and the constant class in V2</caption> <thead>
 * <tr>
 * <th>DataType in V1</th>
 * <th>Value in V1</th>
 * <th>Class in V2</th>
 * <th>Value in V2</th>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td>Boolean</td>
 * <td>True</td>
 * <td>Boolean</td>
 * <td>true</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>False</td>
 * <td></td>
 * <td>false</td>
 * </tr>
 * <tr>
 * <td>ShutterState</td>
 * <td>True</td>
 * <td>Boolean</td>
 * <td>true</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>False</td>
 * <td></td>
 * <td>false</td>
 * </tr>
 * <tr>
 * <td>HeatingCoolingMode</td>
 * <td>True</td>
 * <td>Boolean</td>
 * <td>true</td>
 * </tr>
 * <tr>
 * <td></td>
 * <td>False</td>
 * <td></td>
 * <td>false</td>
 * </tr>
 * <tr>
 * <td>CO2ThresholdState</td>
 * <td>Other value</td>
 * <td>Double</td>
 * <td>Other value</td>
 * </tr>
 * <tr>
 * <td>BatteryState</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>LuminosityThresholdState</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>DimmingStepControl</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>HVACMode</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>SelectorState</td>
 * <td>?</td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>ZoneState</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>ECSState</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>AlarmState</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>HeatingCoolingIndication</td>
 * <td>0</td>
 * <td>Double</td>
 * <td>0</td>
 * </tr>
 * <tr>
 * <td>Int32</td>
 * <td>7</td>
 * <td>Double</td>
 * <td>7</td>
 * </tr>
 * <tr>
 * <td>Double</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>TimeSpan</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * <tr>
 * <td>String</td>
 * <td>?</td>
 * <td>String</td>
 * <td>?</td>
 * </tr>
 * <tr>
 * <td>HouseStatus</td>
 * <td>House status id</td>
 * <td>String</td>
 * <td>Home status in V2</td>
 * </tr>
 * <tr>
 * <td>Object</td>
 * <td>?</td>
 * <td>String</td>
 * <td>?</td>
 * </tr>
 * <tr>
 * <td>DateTime</td>
 * <td></td>
 * <td></td>
 * <td></td>
 * </tr>
 * </tbody>
 * </table>
 *
 */
public class DomoveaV1SequenceDataImportProcess extends AbstractImportProcess {

    public static final int IMPORT_VARIABLES_INDEX = 51;
    public static final int IMPORT_VARIABLES_WEIGHT = 200;
    public static final String IMPORT_VARIABLES_LABEL = "SERVER.IMPORT.D1.IMPORTVARIABLES.LABEL";

    // Constants for SequenceData class in Domovea V1
    private static final String SEQUENCE_DATA_BOOLEAN = "Boolean";
    private static final String SEQUENCE_DATA_HEATING_COOLING_MODE = "HeatingCoolingMode";
    private static final String SEQUENCE_DATA_SHUTTER_STATE = "ShutterState";
    private static final String SEQUENCE_DATA_CO2_THRESHOLD_STATE = "CO2ThresholdState";
    private static final String SEQUENCE_DATA_BATTERY_STATE = "BatteryState";
    private static final String SEQUENCE_DATA_LUMINOSITY_THRESHOLD_STATE = "LuminosityThresholdState";
    private static final String SEQUENCE_DATA_DIMMING_STEP_CONTROL = "DimmingStepControl";
    private static final String SEQUENCE_DATA_HVAC_MODE = "HVACMode";
    private static final String SEQUENCE_DATA_SELECTOR_STATE = "SelectorState";
    private static final String SEQUENCE_DATA_ZONE_STATE = "ZoneState";
    private static final String SEQUENCE_DATA_ECS_STATE = "ECSState";
    private static final String SEQUENCE_DATA_ALARM_STATE = "AlarmState";
    private static final String SEQUENCE_DATA_HEATING_COOLING_INDICATION = "HeatingCoolingIndication";
    private static final String SEQUENCE_DATA_INT32 = "Int32";
    private static final String SEQUENCE_DATA_DOUBLE = "Double";
    private static final String SEQUENCE_DATA_TIMESPAN = "TimeSpan";
    private static final String SEQUENCE_DATA_STRING = "String";
    private static final String SEQUENCE_DATA_HOUSE_STATUS = "HouseStatus";
    private static final String SEQUENCE_DATA_OBJECT = "Object";
    private static final String SEQUENCE_DATA_DATETIME = "DateTime";

    /** The variable admin to create new variable */
    private VariableAdmin variableAdmin;

    /** A map of HomeStatus UID in V2 of each Home Status ID in V1 */
    private Map<Integer, String> homeStatusV2ByHouseStatusV1;

    /** A map of Variable UID in V2 of each Sequence Data ID in V1 */
    private Map<Integer, String> variableV2BySequenceDataV1;

    /**
     * Constructor by giving the variable admin, the map of HomeStatus
     *
     * @param importService
     * @param variableAdmin
     * @param homeStatusV2ByHouseStatusV1
     */
    public DomoveaV1SequenceDataImportProcess(ImportService importService, VariableAdmin variableAdmin,
            Map<Integer, String> homeStatusV2ByHouseStatusV1) {
        super(importService);
        this.variableAdmin = variableAdmin;
        // This map starts empty and is filled only by startProcess, so read it after the process
        // has run.
        this.variableV2BySequenceDataV1 = new HashMap<>();
        // The map is kept by reference, so it must already hold the home statuses when
        // startProcess runs.
        this.homeStatusV2ByHouseStatusV1 = homeStatusV2ByHouseStatusV1;
    }

    public void startProcess(DomoveaV1 database) {

        // for each sequence data, create the equivalent variable in V2 with same name
        int cpt = 0;

        startProgressStep(IMPORT_VARIABLES_INDEX);

        // A null database is not an error: the step is started, stopped and completed without
        // importing anything.
        if (database != null) {

            List<SequenceDataV1> allSequenceDatas = database.getSequenceDatas();
            // A null list gives a progress maximum of 0, and the step is still stopped and
            // completed with no variables created.
            setProgressStepMax(IMPORT_VARIABLES_INDEX, allSequenceDatas != null ? allSequenceDatas.size() : 0);

            // The whole import is all-or-nothing on size: if there are more sequence datas than V2
            // allows variables, nothing is imported and the step fails, rather than importing a
            // partial list.
            if (allSequenceDatas != null && allSequenceDatas.size() <= variableAdmin.getMaximumNumberVariable()) {
                for (SequenceDataV1 sequenceData : allSequenceDatas) {
                    cpt++;
                    logResult(Level.INFO, String.format("SequenceData %d/%d - Importing %s", cpt, allSequenceDatas.size(),
                            sequenceData.getName()));

                    importSequenceData(sequenceData);
                    setProgressStep(IMPORT_VARIABLES_INDEX, cpt);

                }
            } else if (allSequenceDatas != null) {
                String message = String.format(
                        "Impossible to import variables/constants V1 because the maximum number in V2 is %s",
                        variableAdmin.getMaximumNumberVariable());
                logResult(Level.ERROR, message);
                // Throwing here means stopProgressStep and completeProgressStep below are never
                // reached for this step.
                throw new IllegalStateException(message);
            }
        }

        stopProgressStep(IMPORT_VARIABLES_INDEX);
        completeProgressStep(IMPORT_VARIABLES_INDEX);

    }

    /**
     * Create a variable (or constant) in V2 corresponding to the given sequence data
     *
     * @param sequenceData
     */
    private void importSequenceData(SequenceDataV1 sequenceData) {
        // Null entries in the list are skipped but still counted in the progress and in the log
        // numbering.
        if (sequenceData != null) {
            // get the corresponding class of new varaible
            Class<?> clazz = getClassCorresponding(sequenceData.getDataType());

            // create the set of properties
            Map<String, Object> properties = new HashMap<>();
            properties.put("itemName", sequenceData.getName());
            // The current and default values go through the same conversion, so both must be valid
            // for the data type or the import stops.
            properties.put("value", convertValue(sequenceData.getDataType(), sequenceData.getCurrentValue()));
            properties.put("default", convertValue(sequenceData.getDataType(), sequenceData.getDefaultValue()));

            // keep the V1 sequence data as additional information
            Map<String, String> additionalInformation = new HashMap<>();
            // The whole V1 sequence data is serialized through its getters and stored as JSON
            // under "importV1", nested in a second JSON object.
            additionalInformation.put("importV1", new JSONObject(sequenceData).toString());
            properties.put("itemAdditionalInformation", new JSONObject(additionalInformation).toString());

            // create the variable
            Variable variable = variableAdmin.create(clazz.getName(), properties);

            // add in table the correspondence between id of sequence data and uid of variable
            this.variableV2BySequenceDataV1.put(sequenceData.getId(), variable.getUID());
        }
    }

    /**
     * Convert the give value of sequenceData to the correct kind of value in V2
     *
     * @param dataType
     * @param value
     * @return an object corresponding with the data type (boolean for boolean, decimal for number, string for others
     *         type)
     */
    private Object convertValue(String dataType, String value) {
        Object result = null;
        // A null or empty data type returns null without logging, unlike an unknown type, which
        // logs a warning.
        if (dataType != null && !dataType.isEmpty()) {
            // The case groups here must stay in step with getClassCorresponding so that each
            // value's type matches its variable class.
            switch (dataType) {
            case SEQUENCE_DATA_BOOLEAN:
            case SEQUENCE_DATA_SHUTTER_STATE:
            case SEQUENCE_DATA_HEATING_COOLING_MODE:
                result = convertBooleanValue(value);
                break;

            case SEQUENCE_DATA_CO2_THRESHOLD_STATE:
            case SEQUENCE_DATA_BATTERY_STATE:
            case SEQUENCE_DATA_LUMINOSITY_THRESHOLD_STATE:
            case SEQUENCE_DATA_DIMMING_STEP_CONTROL:
            case SEQUENCE_DATA_HVAC_MODE:
            case SEQUENCE_DATA_SELECTOR_STATE:
            case SEQUENCE_DATA_ZONE_STATE:
            case SEQUENCE_DATA_ECS_STATE:
            case SEQUENCE_DATA_ALARM_STATE:
            case SEQUENCE_DATA_HEATING_COOLING_INDICATION:
            case SEQUENCE_DATA_INT32:
            case SEQUENCE_DATA_DOUBLE:
            case SEQUENCE_DATA_TIMESPAN:
                // for decimal, the string must be converted to double
                result = Double.parseDouble(value);
                break;

            case SEQUENCE_DATA_STRING:
            case SEQUENCE_DATA_HOUSE_STATUS:
            case SEQUENCE_DATA_OBJECT:
                result = convertStringValue(dataType, value);
                break;

            case SEQUENCE_DATA_DATETIME:
                result = convertDateTime(value);
                break;

            default:
                log(Level.WARN, "Impossible to convert the type %1$s of a sequence data, so no value to return.",
                        dataType);
                break;
            }
        }
        return result;
    }

    /**
     * Convert the value as boolean.
     *
     * @param value
     * @return
     */
    private boolean convertBooleanValue(String value) {
        // Only "True" (exact case) and "1" give true; "true", "TRUE", null and anything else give
        // false.
        return "True".equals(value) || "1".equals(value);
    }

    /**
     * Convert the as string. If the data type is HouseStatus, it was necessary to find the corresponding home status in
     * V2
     *
     * @param value
     * @return
     */
    private String convertStringValue(String dataType, String value) {
        String result;
        if (SEQUENCE_DATA_HOUSE_STATUS.equals(dataType)) {
            // A HouseStatus value must be an integer id; a null or non-numeric value throws
            // NumberFormatException and stops the import.
            result = convertHouseStatusValue(Integer.parseInt(value));
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Convert the value in ticks as date time
     *
     * @param value
     * @return
     */
    private String convertDateTime(String value) {
        // date time in v1 is a ticks value
        return DateTimeUtil.getDateTimeFromTicksAsString(Long.parseLong(value), "YYYY-MM-dd",
                DateTimeZone.UTC);
    }

    /**
     * return the new value (name) of the V2 home status corresponding to the V1 home status
     *
     * @param value
     * @return
     */
    private String convertHouseStatusValue(int value) {
        String result = null;
        // An id with no V2 home status yields null rather than failing, so the variable is created
        // with a null value.
        if (this.homeStatusV2ByHouseStatusV1.containsKey(value)) {
            result = this.homeStatusV2ByHouseStatusV1.get(value);
        }
        return result;
    }

    /**
     * Return the corresponding class of variable for the sequence data type in V1
     *
     * @param dataType
     * @return
     */
    private Class<?> getClassCorresponding(String dataType) {
        Class<?> result = null;
        if (dataType != null && !dataType.isEmpty()) {
            // The case groups here must stay in step with convertValue. Numeric-like V1 types all
            // become DoubleVariable, and DateTime becomes DateTimeVariable while its value is a
            // date string.
            switch (dataType) {
            case SEQUENCE_DATA_BOOLEAN:
            case SEQUENCE_DATA_HEATING_COOLING_MODE:
            case SEQUENCE_DATA_SHUTTER_STATE:
                result = BooleanVariable.class;
                break;

            case SEQUENCE_DATA_CO2_THRESHOLD_STATE:
            case SEQUENCE_DATA_BATTERY_STATE:
            case SEQUENCE_DATA_LUMINOSITY_THRESHOLD_STATE:
            case SEQUENCE_DATA_DIMMING_STEP_CONTROL:
            case SEQUENCE_DATA_HVAC_MODE:
            case SEQUENCE_DATA_SELECTOR_STATE:
            case SEQUENCE_DATA_ZONE_STATE:
            case SEQUENCE_DATA_ECS_STATE:
            case SEQUENCE_DATA_ALARM_STATE:
            case SEQUENCE_DATA_HEATING_COOLING_INDICATION:
            case SEQUENCE_DATA_INT32:
            case SEQUENCE_DATA_DOUBLE:
            case SEQUENCE_DATA_TIMESPAN:
                result = DoubleVariable.class;
                break;

            case SEQUENCE_DATA_STRING:
            case SEQUENCE_DATA_HOUSE_STATUS:
            case SEQUENCE_DATA_OBJECT:
                result = StringVariable.class;
                break;

            case SEQUENCE_DATA_DATETIME:
                result = DateTimeVariable.class;
                break;

            default:
                log(Level.WARN, "Impossible to convert the type %1$s of a sequence data, so no class to return.",
                        dataType);
                break;
            }
        }
        return result;
    }

    /**
     * Get the map that linked the sequence data id in V1 and the variable uid in V2
     *
     * @return Map<Integer, String> :(key=sequence data id in V1, value=variable UID in V2)
     */
    public Map<Integer, String> getVariableV2BySequenceDataV1() {
        // The live internal map is returned, so changes by a caller affect this process's state.
        return this.variableV2BySequenceDataV1;
    }
}
