/*
 * Evaluates a rule condition by comparing the context's leftOperand with its rightOperand, using
 * an operator fixed at construction from the module's "operation" setting. A String right operand
 * is first converted to the left operand's runtime type, so a configured literal can be compared
 * with a typed measured value. When either side is null, null sorts below every value. Otherwise
 * equality and ordering go to TypeUtil. Conversion and comparison failures are logged at debug
 * level rather than thrown.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.generic;

import com.zalnoren.mbs.services.automation.handler.ComparatorConstants;
import com.zalnoren.mbs.services.automation.handler.HandlerConstants;
import com.zalnoren.mbs.services.fim.util.TypeUtil;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.util.Map;

import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.handler.BaseModuleHandler;
import org.eclipse.smarthome.automation.handler.ConditionHandler;
import org.eclipse.smarthome.config.core.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@code ConditionHandler} interface that is used
 * to evaluate Condition modules of type Comparator.
 *
 */
public class ComparatorHandler extends BaseModuleHandler<Condition> implements ComparatorConstants, ConditionHandler, HandlerConstants {

    //Store the operator extracted from module configuration
    private final String operator;

    /**
     * Shared by all instances and used only to deserialize a right operand when the left operand
     * is not one of the directly parsed types.
     */
    private static MappingUtil UTIL = MappingUtil.getInstance();

    // Getting Logger for the current class
    private final Logger logger = LoggerFactory.getLogger(ComparatorHandler.class);


    /**
     * Fails fast on a null module, a null configuration or an unsupported operation, so
     * isSatisfied can rely on operator being one of the six accepted symbols.
     */
    public ComparatorHandler(Condition module) {
        super(module);
        if (module == null) {
            throw new IllegalArgumentException("module can't be null: " + "ComparatorConditionHandler");
        }

        Configuration config = module.getConfiguration();
        if (config == null) {
            throw new IllegalArgumentException(String.format("configuration for module '%s', in %s, can't be null", module.getId(), "ComparatorConditionHandler"));
        }

        this.operator = getOperator((String) config.get("operation"));
    }

    /**
     * Gets a valid operator from String type.
     * A valid operator is one of the following:
     * =, !=, >, >=, <, <=
     */
    private static String getOperator(final String operation) {
        // This switch only validates: an accepted symbol comes back unchanged and anything else
        // throws IllegalArgumentException. A missing (null) operation makes the switch itself
        // throw NullPointerException.
        switch (operation) {
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
                return operation;
            default:
                throw new IllegalArgumentException(String.format("Unsupported operation: %s", operation));
        }
    }

    @Override
    public boolean isSatisfied(Map<String, Object> context) {
        Object leftValue = context.get("leftOperand");
        Object rightValue = context.get("rightOperand");

        // Only a String right operand is converted, to the left operand's type. For example, left
        // Integer 7 and right "42" become 7 and 42, so "<" yields true. If parsing fails, the
        // error is logged and the raw string is kept.
        if (rightValue != null && rightValue instanceof String) {
            try {
                rightValue = getStaticRightOperandValue((String) rightValue, leftValue);
            } catch (Exception e) {
                logger.debug("Can't convert {} to {}", rightValue, leftValue.getClass(), e);
            }
        }

        // With a null on either side, null equals null and is smaller than any value. For example,
        // left 5 and right null give true for "!=", ">" and ">=", and false for the rest.
        if (leftValue == null || rightValue == null) {
            switch (operator) {
                case "=":
                    return leftValue == rightValue;
                case "!=":
                    return leftValue != rightValue;
                case ">":
                    return leftValue != null && rightValue == null;
                case ">=":
                    return leftValue != null || rightValue == null;
                case "<":
                    return leftValue == null && rightValue != null;
                case "<=":
                    return leftValue == null || rightValue != null;
                default:
                    break;
            }
        }

        // Both sides are non-null here. Equality uses TypeUtil.deepEquals, and ordering uses the
        // sign of TypeUtil.compareTo.
        try {
            switch (operator) {
                case "=":
                    return TypeUtil.deepEquals(leftValue, rightValue);
                case ">":
                    return TypeUtil.compareTo(leftValue, rightValue) > 0;
                case "<":
                    return TypeUtil.compareTo(leftValue, rightValue) < 0;
                case "!=":
                    return !(TypeUtil.deepEquals(leftValue, rightValue));
                case ">=":
                    return TypeUtil.compareTo(leftValue, rightValue) >= 0;
                case "<=":
                    return TypeUtil.compareTo(leftValue, rightValue) <= 0;
                default:
                    return false;
            }

        } catch (Exception e) {
            // A comparison that throws, for example on incompatible types, makes the condition
            // false, and this holds for "!=" as well.
            logger.debug("Can't compare {} to {}", leftValue, rightValue, e);
        }

        return false;
    }

    /**
     * Returns the appropriate static value of the right operator depending on condition type
     * and the measured value of the left operator.
     */
    private static Object getStaticRightOperandValue(final String rightOperandString, final Object leftCompareValue)
            throws SerializationException {
        // An empty literal means no value and becomes null, which sends the comparison into the
        // null branch of isSatisfied.
        if (rightOperandString.equals("")) {
            return null;
        }

        // Without a left value there is no target type, so the literal stays a String.
        if (leftCompareValue == null) {
            return rightOperandString;
        }

        if (leftCompareValue instanceof Integer) {
            return Integer.parseInt(rightOperandString);
        } else if (leftCompareValue instanceof String) {
            return rightOperandString;
        } else if (leftCompareValue instanceof Long) {
            return Long.parseLong(rightOperandString);
        } else if (leftCompareValue instanceof Double) {
            return Double.parseDouble(rightOperandString);
        } else if (leftCompareValue instanceof Boolean) {
            return Boolean.parseBoolean(rightOperandString);
        }

        // Any other left type is deserialized from the literal into the left operand's runtime
        // class.
        return UTIL.deserialize(rightOperandString, new Class[]{leftCompareValue.getClass()});
    }

}
