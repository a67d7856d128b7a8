package com.welvera.domovea.automation.sequence.condition.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.condition.TimeConditionConfiguration;
import com.welvera.domovea.automation.sequence.enums.TimeFormat;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.system.datetime.services.DateTimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Time condition.
 */
public class TimeCondition extends AbstractGenericScriptCondition {

    private static final String REGEX_INT = "^[0-9]*$";
    
    /**
     * Source condition format to evaluate time.
     * <li>PARAMETER 1 : UID of the date time manager.
     * <li>PARAMETER 2 : Time format.
     * <li>PARAMETER 3 : Operator.
     * <li>PARAMETER 4 : Value.
     */
    static final String EVALUATION_SOURCE_CONDITION_FORMAT = "(mbs.fim.items.get('%1$s').evaluateTime(%2$s, '%3$s', '%4$s'))";
    static final String EVALUATION_SOURCE_CONDITION_FORMAT_WITH_VARIABLE = "(mbs.fim.items.get('%1$s').evaluateTime(%2$s, '%3$s', %4$s))";

    /**
     * Datetime manager.
     */
    private DateTimeManager dateTimeManager;

    /**
     * Time format selected.
     */
    private TimeFormat timeFormatSelected;

    /**
     * @param descriptor {@link ConditionDescriptor} corresponding to time condition.
     * @param levelNesting Condition level.
     * @param automationUID Automation UID.
     * @param sequenceRegistry {@link SequenceRegistry}.
     */
    public TimeCondition(ConditionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
        super(descriptor, ConditionType.TIME_CONDITION, sequenceRegistry, levelNesting, automationUID);
        Map<String, String> configuration = descriptor.getConfiguration();
        verifyConfiguration(configuration);
        this.dateTimeManager = sequenceRegistry.getDateTimeManager();
    }

    /**
     * Verify configuration.
     * Member timeFormatSelected is defined to know selected time format regarding value property in configuration.
     * @param configuration Configuration to verify.
     */
    private void verifyConfiguration(Map<String, String> configuration) {
        ConfigurationUtil.checkKeyInConfiguration(configuration, "timeFormat", this.getClass());
        timeFormatSelected = getEnumProperty(configuration, "timeFormat", TimeFormat.class);
        ConfigurationUtil.checkKeyInConfiguration(configuration, "operator", this.getClass());
        String operator = configuration.get("operator");
        if (!TimeConditionConfiguration.COMPARISON_OPERATORS_ACCEPTED.contains(operator)) throw new IllegalArgumentException(TimeCondition.class + " : '" + operator + "' is invalid.");
        if (!useVariable()) verifyValue(configuration);
    }
    
    /**
     * Verify value according to time format selected into time condition configuration.
     * @param configuration Configuration to verify.
     */
    private void verifyValue(Map<String, String> configuration) {
        switch (timeFormatSelected) {
        case TIME:
            ConfigurationUtil.getTimeProperty(configuration, "value", this.getClass());
            break;
        case HOUR:
            getIntProperty(configuration, "value", REGEX_INT, 0, 23);
            break;
        case MINUTE:
            // continue
        case SECOND:
            getIntProperty(configuration, "value", REGEX_INT, 0, 59);
            break;
        default:
            throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotSupported(this.getClass(), timeFormatSelected));
        }
    }
    
    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractGenericScriptCondition#getSource()
     */
    @Override
    public String getSource() {
        Map<String, String> configuration = descriptor.getConfiguration();
        String dateTimeManagerUID = (dateTimeManager != null) ? dateTimeManager.getUID() : null;
        String timeFormatCorresponding = getTimeFormatCorresponding(timeFormatSelected);
        String operator = configuration.get("operator");
        String result = null;
        if (useVariable()) {
            String value = String.format("mbs.fim.items.get('%1$s').value", AbstractEvaluationCondition.escapeJavaScript(getUIDVariable()));
            result = String.format(EVALUATION_SOURCE_CONDITION_FORMAT_WITH_VARIABLE, dateTimeManagerUID, timeFormatCorresponding, operator, value);
        }
        else {
            String value = configuration.get("value");              
            result = String.format(EVALUATION_SOURCE_CONDITION_FORMAT, dateTimeManagerUID, timeFormatCorresponding, operator, value);
        }
        return result;
    }
    
    /**
     * Get time format corresponding to time format of the time condition.
     * @param timeFormat Time format.
     * @return Time format corresponding to time format of the time condition.
     */
    private String getTimeFormatCorresponding(TimeFormat timeFormat) {
        com.welvera.domovea.system.datetime.enums.TimeFormat value = null;
        switch (timeFormat) {
        case TIME:
            value = com.welvera.domovea.system.datetime.enums.TimeFormat.TIME;
            break;
        case HOUR:
            value = com.welvera.domovea.system.datetime.enums.TimeFormat.HOUR;
            break;
        case MINUTE:
            value = com.welvera.domovea.system.datetime.enums.TimeFormat.MINUTE;
            break;
        case SECOND:
            value = com.welvera.domovea.system.datetime.enums.TimeFormat.SECOND;
            break;
        default:
            throw new UnsupportedOperationException(ConfigurationUtil.getMessageForParameterValueNotSupported(this.getClass(), timeFormat));
        }
        return getFullName(value);
    }

    /**
     * Get configuration metadata of this condition.
     * @return Configuration metadata of this condition.
     */
    public final static List<String> getConfigurationMetadata() {
        List<String> configurationMetadata = new ArrayList<>();
        configurationMetadata.add("timeFormat");
        configurationMetadata.add("operator");
        configurationMetadata.add("value");
        configurationMetadata.add("useVariable");
        configurationMetadata.add("uidVariable");
        return configurationMetadata;
    }
}
