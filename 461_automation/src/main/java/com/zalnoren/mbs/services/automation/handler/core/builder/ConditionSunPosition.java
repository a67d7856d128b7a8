package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.core.SunPositionConstants;

/**
 * Builds sun position instructions.
 */
public final class ConditionSunPosition extends SunPositionInstruction<ConditionSunPosition> {

    /**
     * Creates a new sun position builder.
     * 
     * @param id identifier of the instruction
     */
    public ConditionSunPosition(String id) {
        // Event and operation are required; offset is optional.
        super(id, SunPositionConstants.SUN_POSITION_CONDITION_UID, SunPositionConstants.SUN_POSITION_EVENT, 
                SunPositionConstants.OPERATION);
    }

    /**
     * Creates a new sun position builder and immediately configures its
     * operands.
     * 
     * @param id identifier of the instruction
     * @param event one of the specified event constants
     * @param operation one of the specified operation constants
     */
    public ConditionSunPosition(String id, String event, String operation) {
        // Event is set before operation, so an invalid event fails first when both are bad.
        this(id);

        event(event);
        operation(operation);
    }

    /**
     * Restores the builder from the provided Instruction.
     * 
     * @param src sun position instruction
     */
    public ConditionSunPosition(Instruction src) {
        // The id is read before copy checks src, so a null src reaches copy's
        // IllegalArgumentException.
        this(src == null ? null : src.getId());
        copy(src);
    }

    /**
     * Configures the sun position operation.
     * 
     * @param operation one of the specified constants
     * @return this builder
     */
    public ConditionSunPosition operation(String operation) {
        if (operation == null) {
            throw new IllegalArgumentException("Illegal operation value 'null'");
        }

        // Only "before" and "after" are accepted; the comparator symbols are not valid here.
        if (!operation.equals(SunPositionConstants.OPERATION_BEFORE) && !operation.equals(SunPositionConstants.OPERATION_AFTER)) {
            throw new IllegalArgumentException("Unsupported operation '" + operation + "'");
        }

        return constant(SunPositionConstants.OPERATION, operation);
    }

    /**
     * Sets the operation provided as result of a completed instruction.
     * 
     * @param outputRef full instruction and output identifier that produces the operation
     * @param references if there is something in addition to the output itself that it is expected
     * to produce, this field is the path to that. These references are from the view of the output
     * object.
     * @return this builder
     */
    public ConditionSunPosition operationAsInstruction(String outputRef, String... references) {
        return instruction(SunPositionConstants.OPERATION, outputRef, references);
    }

    /**
     * Sets a variable defined in the System Variables Table, that contains the operation.
     * 
     * @param variableId variable identifier
     * @return this builder
     */
    public ConditionSunPosition operationAsVariable(String variableId) {
        return variable(SunPositionConstants.OPERATION, variableId);
    }

    /**
     * Configures the event of the sun position provided as result of a completed instruction.
     * 
     * @param outputRef full instruction and output identifier that produces the operation
     * @param references if there is something in addition to the output itself that it is 
     * expected to produce, this field is the path to that. These references are from the 
     * view of the output object.
     * @return this builder
     */
    public ConditionSunPosition eventAsInstruction(String outputRef, String... references) {
        return instruction(SunPositionConstants.SUN_POSITION_EVENT, outputRef, references);
    }

    /**
     * Configures the offset of the sun position provided as result of a completed instruction.
     * 
     * @param outputRef full instruction and output identifier that produces the operation
     * @param references if there is something in addition to the output itself that it is 
     * expected to produce, this field is the path to that. These references are from the 
     * view of the output object.
     * @return this builder
     */
    public ConditionSunPosition offsetAsInstruction(String outputRef, String... references) {
        // Only the instruction form of offset is here; the constant and variable forms come from
        // SunPositionInstruction.
        return instruction(SunPositionConstants.SUN_POSITION_OFFSET, outputRef, references);
    }
}
