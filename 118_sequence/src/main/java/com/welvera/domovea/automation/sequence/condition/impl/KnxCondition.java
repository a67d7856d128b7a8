/*
 * Builds the JavaScript boolean expression that asks the KNX monitor item to evaluate a frame on a
 * configured address against an operator and a value. The constructor checks the configuration and
 * registers the address with the monitor taken from the registry, keeping that monitor for
 * getSource. getSource then fills one of two formats, escaping each quoted string with Gson. When
 * a variable is used, the compared value is read from another item's value when the script runs,
 * not from the configuration.
 */
package com.welvera.domovea.automation.sequence.condition.impl;

import com.google.gson.Gson;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.condition.KnxConditionConfiguration;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.bus.knx.services.KnxMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * KNX condition.
 */
public class KnxCondition extends AbstractGenericScriptCondition {
    
    /**
     * Six arguments: monitor UID, address, major and minor datapoint type, operator and the
     * literal value, each between quotes.
     */
    static final String EVALUATION_SOURCE_CONDITION_FORMAT = "(mbs.fim.items.get('%1$s').evaluateFrame('%2$s', '%3$s', '%4$s', '%5$s' , '%6$s' ))";
    
    /**
     * The sixth argument has no quotes, so it can hold a script expression that reads the variable
     * item's value.
     */
    static final String EVALUATION_SOURCE_CONDITION_FORMAT_WITH_VARIABLE = "(mbs.fim.items.get('%1$s').evaluateFrame('%2$s', '%3$s', '%4$s', '%5$s' , %6$s ))";

    /**
     * KNX monitor.
     */
    private KnxMonitor knxMonitor;
    
    /**
     * @param descriptor {@link ConditionDescriptor}.
     * @param sequenceRegistry {@link SequenceRegistry}.
     * @param levelNesting Condition level.
     * @param automationUID Automation UID.
     */
    public KnxCondition(ConditionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
        super(descriptor, ConditionType.KNX, sequenceRegistry, levelNesting, automationUID);
        Map<String, String> configuration = descriptor.getConfiguration();
        // Checking comes before registration, so a bad configuration throws before any address
        // reaches the monitor.
        verifyConfiguration(configuration);
        String addressToRegister = configuration.get("address");
        knxMonitor = sequenceRegistry.getKnxMonitor();
        // Without a monitor, construction still succeeds and only a warning is logged.
        if (knxMonitor != null) knxMonitor.registerAddress(addressToRegister);
        else logger.warn("Unable to register knx address to knxMonitor.");
    }

    /**
     * Verify configuration.
     * @param configuration Configuration to verify.
     */
    private void verifyConfiguration(Map<String, String> configuration) {
        ConfigurationUtil.checkKeyInConfiguration(configuration, "majorDatapointType", this.getClass());
        ConfigurationUtil.checkKeyInConfiguration(configuration, "minorDatapointType", this.getClass());
        ConfigurationUtil.checkKeyInConfiguration(configuration, "address", this.getClass());
        ConfigurationUtil.checkKeyInConfiguration(configuration, "operator", this.getClass());
        // With a variable, the value comes from the variable item, so the literal value key is
        // optional.
        if (!useVariable()) ConfigurationUtil.checkKeyInConfiguration(configuration, "value", this.getClass());
        String operator = configuration.get("operator");
        // The operator goes into the script without escaping, so only operators in the accepted
        // set get through.
        if (!KnxConditionConfiguration.COMPARISON_OPERATORS_ACCEPTED.contains(operator)) throw new IllegalArgumentException(KnxCondition.class + " : '" + operator + "' is invalid.");
    }
    
    /* (non-Javadoc)
     * @see com.welvera.domovea.automation.sequence.condition.impl.AbstractGenericScriptCondition#getSource()
     */
    @Override
    public String getSource() {
        Map<String, String> configuration = descriptor.getConfiguration();
        // The UID is read on each call from the monitor kept by the constructor.
        String knxMonitorUID = (knxMonitor != null) ? knxMonitor.getUID() : null;
        String address = toScriptStringContent(configuration.get("address"));
        // Boolean condition
        //(mbs.fim.items.get('uid').evaluateFrame('address','majorDatapointType','minorDatapointType','operator' ,'value' ))
        String majorDatapointYpe = toScriptStringContent(configuration.get("majorDatapointType"));
        String minorDatapointYpe = toScriptStringContent(configuration.get("minorDatapointType"));
        String operator = configuration.get("operator");
        String result = null;
        if (useVariable()) {
            String value = String.format("mbs.fim.items.get('%1$s').value", toScriptStringContent(getUIDVariable()));
            result = String.format(EVALUATION_SOURCE_CONDITION_FORMAT_WITH_VARIABLE, knxMonitorUID, address, majorDatapointYpe, minorDatapointYpe, operator, value);
        }
        else {
            String sValue = configuration.get("value");
            // The stored value is JSON text decoded to a String first, for example "on" with its
            // quotes becomes on, and is then escaped for the quoted argument.
            String value = (sValue != null) ? toScriptStringContent(new Gson().fromJson(sValue, String.class)) : null;
            result = String.format(EVALUATION_SOURCE_CONDITION_FORMAT, knxMonitorUID, address, majorDatapointYpe, minorDatapointYpe, operator, value);
        }
        return result;
    }

    /**
     * Get text escaped to be placed between quotes of a javascript string literal.
     * @param text Text to escape.
     * @return Escaped text, or <code>null</code> if text is <code>null</code>.
     */
    private static String toScriptStringContent(String text) {
        if (text == null) return null;
        // Gson writes the text as a quoted JSON string, escaping quotes and backslashes; for ab"c
        // this gives "ab\"c".
        String json = new Gson().toJson(text);
        // Removing the first and last characters drops the surrounding quotes, so ab"c ends up as
        // ab\"c, ready to go between quotes.
        return json.substring(1, json.length() - 1);
    }
    
    /**
     * Get configuration metadata of this condition.
     * @return Configuration metadata of this condition.
     */
    public final static List<String> getConfigurationMetadata() {
        // The keys are listed in a fixed order, with the same key names as the ones read and
        // checked above.
        List<String> configurationMetadata = new ArrayList<>();
        configurationMetadata.add("majorDatapointType");
        configurationMetadata.add("minorDatapointType");
        configurationMetadata.add("address");
        configurationMetadata.add("operator");
        configurationMetadata.add("value");
        configurationMetadata.add("useVariable");
        configurationMetadata.add("uidVariable");
        return configurationMetadata;
    }
}
