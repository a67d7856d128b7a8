/*
 * Provides a condition that compares two input values with one of six operators and reports
 * whether the comparison holds. The constructor fixes the input metadata: an enumerated operator
 * plus two operands of any type. The getters return constant identity data and an empty output
 * list. isSatisfied delegates equality to TypeUtil.deepEquals and ordering to TypeUtil.compareTo,
 * so a comparison between mixed types means whatever those helpers make of it.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core.condition;

import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.handler.ConditionHandler;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Component;

/**
 * Implementation of {@link ConditionHandler} for comparing two values.
 *
 */
@Component(immediate = true)
public class ConditionHandlerComparator implements ConditionHandler {

    private List<ParameterMetadata> inputs;
    /**
     * A single immutable empty list is returned on every call; the condition produces no outputs.
     */
    private final List<ParameterMetadata> outputs = Collections.emptyList();

    public ConditionHandlerComparator() {
        this.inputs = new ArrayList<>();
        // These strings must match the switch cases in isSatisfied; an option added here without a
        // matching case evaluates to false.
        String[] options = {"=", "!=", ">", "<", "<=", ">="};
        this.inputs.add(ParameterMetadata.enumeration("operation", options)
                .name("Operation")
                .description("Defines the comparable operation (=, !=, <, >, <=, >=).")
                .required(true));

        this.inputs.add(ParameterMetadata.any("leftOperand")
                .name("Left Operand")
                .description("Defines the left operand.")
                .required(true));
        this.inputs.add(ParameterMetadata.any("rightOperand")
                .name("Right Operand")
                .description("Defines the right operand.")
                .required(true));
        // Frozen so callers of getInputs cannot change the declared metadata.
        this.inputs = Collections.unmodifiableList(this.inputs);
    }

    @Override
    public String getUID() {
        return "condition.Comparator";
    }

    @Override
    public String getName() {
        return "Comparator Condition";
    }

    @Override
    public String getDescription() {
        return "Satisfied by operation on left and right operands.";
    }

    @Override
    public Set<String> getTags() {
        return Collections.emptySet();
    }

    @Override
    public List<ParameterMetadata> getInputs() {
        return this.inputs;
    }

    @Override
    public List<ParameterMetadata> getOutputs() {
        return this.outputs;
    }

    /**
     * The equality operators use deepEquals, and the four ordering operators test the sign of
     * compareTo. For example, a compareTo result of -1 makes "<" and "<=" true and ">" false.
     */
    public boolean isSatisfied(Map<String, Object> inputValues, Map<String, Object> outputValues) {
        String operator = (String) inputValues.get("operation");
        Object leftValue = inputValues.get("leftOperand");
        Object rightValue = inputValues.get("rightOperand");

        // A null operator makes the String switch throw NullPointerException; an unknown string
        // reaches default and yields false.
        switch (operator) {
            case "=":
                return TypeUtil.deepEquals(leftValue, rightValue);
            case ">":
                return TypeUtil.compareTo(leftValue, rightValue) > 0;
            case "<":
                return TypeUtil.compareTo(leftValue, rightValue) < 0;
            case "!=":
                return !TypeUtil.deepEquals(leftValue, rightValue);
            case ">=":
                return TypeUtil.compareTo(leftValue, rightValue) >= 0;
            case "<=":
                return TypeUtil.compareTo(leftValue, rightValue) <= 0;
            default:
                return false;
        }
    }
}
