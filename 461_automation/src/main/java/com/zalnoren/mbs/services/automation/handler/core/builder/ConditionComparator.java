package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.core.ComparatorConstants;

/**
 * Builds comparator instructions.
 */
public final class ConditionComparator extends AbstractInstruction<ConditionComparator> {
    
    /**
     * Creates a new comparator builder.
     * @param id identifier of the instruction
     */
    public ConditionComparator(String id) {
        // Operation and both operands are required, so build fails until all three are bound by a
        // constant, an instruction output, a system output or a variable.
        super(id, ComparatorConstants.COMPARATOR_CONDITION_UID, ComparatorConstants.OPERATION, ComparatorConstants.LEFT_OPERAND,
                ComparatorConstants.RIGHT_OPERAND);
    }

    /**
     * Creates a new comparator builder and immediately configures its operands.
     * @param id identifier of the instruction
     * @param operation one of the specified operation constants
     * @param leftOperand left comparator operand
     * @param rightOperand right comparator operand
     */
    public ConditionComparator(String id, String operation, Object leftOperand, Object rightOperand) {
        this(id);
        operation(operation);
        leftOperand(leftOperand);
        rightOperand(rightOperand);
    }
    
    /**
     * Restores the builder from the provided Instruction.
     * @param src comparator instruction
     */
    public ConditionComparator(Instruction src) {
        // The id is read before copy checks src, so a null src reaches copy and gives its
        // IllegalArgumentException, not a NullPointerException here.
        this(src == null ? null : src.getId());
        copy(src);
    }
    
    /**
     * Configures the comparison operation.
     * @param operation one of the specified constants
     * @return this builder
     */
    public ConditionComparator operation(String operation) {
        // Unlike constant, a null operation is rejected outright instead of being stored as a null
        // constant.
        if (operation == null) {
            throw new IllegalArgumentException("Illegal operation value 'null'");
        }
        
        // Only the six operator strings of ComparatorConstants are accepted; other comparison text
        // fails here, not when the rule runs.
        if (!operation.equals(ComparatorConstants.OPERATION_EQUAL) && !operation.equals(ComparatorConstants.OPERATION_NOT_EQUAL) &&
        !operation.equals(ComparatorConstants.OPERATION_GREATER) && !operation.equals(ComparatorConstants.OPERATION_LESS) &&
        !operation.equals(ComparatorConstants.OPERATION_GREATER_OR_EQUAL) &&
        !operation.equals(ComparatorConstants.OPERATION_LESS_OR_EQUAL)) {
            throw new IllegalArgumentException("Unsupported operation value '" + operation + "'");
        }
        
        // The operator is stored without class info, since it is always a plain string.
        return constant(ComparatorConstants.OPERATION, operation);
    }
    
    /**
     * Sets the operation of the comparison provided as result of a completed instruction.
     * @param outputRef full instruction and output identifier that produces the operation
     * @param references if there is something in addition to the output itself that it is 
     * expected to produce, this field is the path to that.
     * These references are from the view of the output object.
     * @return this builder
     */
    public ConditionComparator operationAsInstruction(String outputRef, String... references) {
        return instruction(ComparatorConstants.OPERATION, outputRef, references);
    }
    
    /**
     * Sets a variable defined in the System Variables Table, that contains the 
     * operation of the comparison.
     * @param variableId variable identifier
     * @return this builder
     */
    public ConditionComparator operationAsVariable(String variableId) {
        return variable(ComparatorConstants.OPERATION, variableId);
    }
    
    /**
     * Configures left operand comparator operand.
     * @param leftOperand left comparator operand
     * @return this builder
     */
    public ConditionComparator leftOperand(Object leftOperand) {
        // Operands keep class info so the compared values come back with their original types.
        return constant(ComparatorConstants.LEFT_OPERAND, leftOperand, true);
    }
    
    /**
     * Sets the leftOperand as JSON.
     * @param leftOperand the value of the left operand as JSON.
     * @return this builder
     */
    public ConditionComparator leftOperandAsJson(Object leftOperand) {
        // Writes the same binding as leftOperand; calling both leaves only the last value.
        return constant(ComparatorConstants.LEFT_OPERAND, leftOperand, true);
    }
    
    /**
     * Sets the left operand of the comparison provided as result of a completed instruction.
     * @param outputRef full instruction and output identifier that produces the operation
     * @param references if there is something in addition to the output itself that it is 
     * expected to produce, this field is the path to that.
     * These references are from the view of the output object.
     * @return this builder
     */
    public ConditionComparator leftOperandAsInstruction(String outputRef, String... references) {
        return instruction(ComparatorConstants.LEFT_OPERAND, outputRef, references);
    }
    
    /**
     * Sets the left operand of the comparison provided as result of a system output.
     * @param systemOutputId system output producing the left operand
     * @return this builder
     */
    public ConditionComparator leftOperandAsSystem(String systemOutputId) {
        return system(ComparatorConstants.LEFT_OPERAND, systemOutputId);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the 
     * value of the left operand of the comparison.
     * @param variableId variable identifier
     * @return this builder
     */
    public ConditionComparator leftOperandAsVariable(String variableId) {
        return variable(ComparatorConstants.LEFT_OPERAND, variableId);
    }
    
    /**
     * Configures right operand comparator operand.
     * @param rightOperand right comparator operand
     * @return this builder
     */
    public ConditionComparator rightOperand(Object rightOperand) {
        // Same serialization as leftOperand, so both operands are restored the same way.
        return constant(ComparatorConstants.RIGHT_OPERAND, rightOperand, true);
    }
    
    /**
     * Sets the right operand of the comparison provided as result of a completed instruction.
     * @param outputRef full instruction and output identifier that produces the operation
     * @param references if there is something in addition to the output itself that it is 
     * expected to produce, this field is the path to that.
     * These references are from the view of the output object.
     * @return this builder
     */
    public ConditionComparator rightOperandAsInstruction(String outputRef, String... references) {
        return instruction(ComparatorConstants.RIGHT_OPERAND, outputRef, references);
    }
    
    /**
     * Sets the right operand of the comparison provided as result of a system output.
     * @param systemOutputId system output producing the right operand
     * @return this builder
     */
    public ConditionComparator rightOperandAsSystem(String systemOutputId) {
        return system(ComparatorConstants.RIGHT_OPERAND, systemOutputId);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the 
     * value of the right operand of the comparison.
     * @param variableId variable identifier
     * @return this builder
     */
    public ConditionComparator rightOperandAsVariable(String variableId) {
        return variable(ComparatorConstants.RIGHT_OPERAND, variableId);
    }
}
