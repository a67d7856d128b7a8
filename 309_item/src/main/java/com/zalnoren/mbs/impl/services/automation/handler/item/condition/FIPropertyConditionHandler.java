package com.zalnoren.mbs.impl.services.automation.handler.item.condition;

import com.zalnoren.mbs.impl.services.automation.handler.item.AbstractFIHandler;
import com.zalnoren.mbs.impl.services.automation.handler.item.util.FIUtil;
import com.zalnoren.mbs.impl.services.automation.handler.item.util.HandlerInitializationException;
import com.zalnoren.mbs.services.automation.handler.HandlerConstants;
import com.zalnoren.mbs.services.automation.items.RuleAdmin;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.handler.ConditionHandler;
import org.eclipse.smarthome.automation.type.Output;
import org.eclipse.smarthome.config.core.Configuration;
import org.osgi.framework.BundleContext;

/**
 * Condition that is able to compare a Functional Item property value with a given value and
 * calculate any of the following operations: =, !=, >, >=, <, <=.
 */
public class FIPropertyConditionHandler extends AbstractFIHandler<Condition> implements HandlerConstants, ConditionHandler {

    private String propertyName;
    private String operator;

    public FIPropertyConditionHandler(RuleAdmin ruleAdmin, String ruleUID, Condition module, List<Output> outputs, BundleContext bundleContext)
            throws HandlerInitializationException {
        super(ruleAdmin, ruleUID, module, outputs, bundleContext);
    }

    @Override
    public boolean isSatisfied(Map<String, Object> context) {
        // With no matching items the condition counts as satisfied.
        boolean result = true;
        for (FunctionalItem fi : matchingFunctionalItems.values()) {
            // Stops at the first item that fails; a comparison error also counts as a failure.
            result = compareFIProperty(fi, context);
            if (!result) {
                // All FIs has to be satisfied.
                break;
            }
        }
        return result;
    }

    /**
     * Reads the property name and the comparison operation from the module configuration.
     * 
     * @param configuration the {@link Configuration} associated with the module of the rule corresponding to this handler.
     * @throws IllegalArgumentException if the configured operation is not supported.
     */
    @Override
    protected void setConfiguration(Configuration configuration) {
        super.setConfiguration(configuration);
        this.propertyName = (String) configuration.get("propertyName");
        this.operator = getOperator((String) configuration.get("operation"));
    }

    /**
     * Checks the operator once at configuration time so isSatisfied() only sees the six supported
     * values. A null operation makes the switch throw NullPointerException.
     */
    private static String getOperator(String operation) {
        switch (operation) {
        case "=":
        case "!=":
        case ">":
        case ">=":
        case "<":
        case "<=":
            return operation;
        default:
            throw new IllegalArgumentException("Unsupported operation: " + operation);
        }
    }

    /**
     * Tries to compare the value of the Functional Item property with value obtained from the given context. The property
     * value is used as left operand and the given value is used as right operand of the comparison operation.
     * 
     * @param fi The Functional Item whose property is compared.
     * @param context the context from which should be obtained the right value to be compared with the property value of
     *            the specified Functional Item.
     * @return result of the comparison operation or false if it is not able to compare the value of the Functional Item
     *         property with the passed value.
     */
    private boolean compareFIProperty(FunctionalItem fi, Map<String, Object> context) {
        // Read outside the try block so the error log below can show the raw value.
        Object rightValue = context.get("rightOperand");
        try {
            Object leftValue = FIUtil.getFIProperty(fi, propertyName);
            // The right operand is converted to the property's own type before comparing, for
            // example the text "5" to a numeric property.
            rightValue = FIUtil.convertFIPropertyValueToCorrectType(fi, propertyName, rightValue);
            // Null sorts below every non-null value: null > x is false, x > null is true, and null
            // >= null is true.
            if (leftValue == null || rightValue == null) {
                switch (operator) {
                case "=":
                    // Reached only when at least one side is null, so reference equality is true
                    // only when both are null.
                    return leftValue == rightValue;
                case "!=":
                    return leftValue != rightValue;
                case ">":
                    return (leftValue != null && rightValue == null);
                case ">=":
                    return (leftValue != null || rightValue == null);
                case "<":
                    return (leftValue == null && rightValue != null);
                case "<=":
                    return (leftValue == null || rightValue != null);
                }
                return false;
            } else {
                try {
                    switch (operator) {
                    case "=":
                        return TypeUtil.deepEquals(leftValue, rightValue);
                    case "!=":
                        return !TypeUtil.deepEquals(leftValue, rightValue);
                    case ">":
                        return TypeUtil.compareTo(leftValue, rightValue) > 0;
                    case ">=":
                        return TypeUtil.compareTo(leftValue, rightValue) >= 0;
                    case "<":
                        return TypeUtil.compareTo(leftValue, rightValue) < 0;
                    case "<=":
                        return TypeUtil.compareTo(leftValue, rightValue) <= 0;
                    }
                } catch (Exception e) {
                    logger.debug("Can't compare {} to {}", leftValue, rightValue, e);
                    return false;
                }
                return false;
            }
        } catch (Exception e) {
            logger.error("{} Error occurred while trying to compare value of Functional Item property \"{}\" with value {}.", id, propertyName, rightValue, e);
            return false;
        }
    }

    @Override
    public Map<String, Object> getOutputValues() {
        // There are no output values.
        return null;
    }
}
