package com.zalnoren.mbs.services.automation.handler.core.builder;

import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.handler.core.RepeatingTimeConstants;

/**
 * Builds repeating time instructions.
 */
public final class ConditionRepeatingTime extends RepeatingTimeInstruction<ConditionRepeatingTime> {
    
    /**
     * Creates a new repeating time builder.
     * @param id identifier of the instruction
     */
    public ConditionRepeatingTime(String id) {
        // No required inputs are given, so a repeating time condition builds even with every field
        // left unset.
        super(id, RepeatingTimeConstants.REPEATING_TIME_CONDITION_UID);
    }

    /**
     * Restores the builder from the provided Instruction.
     * @param src repeating time instruction
     */
    public ConditionRepeatingTime(Instruction src) {
        // The id is read before copy checks src, so a null src reaches copy's
        // IllegalArgumentException.
        this(src == null ? null : src.getId());
        copy(src);
    }

    /**
     * Sets the seconds of the minute for which the condition is satisfied provided 
     * as result of a completed instruction.
     * @param outputRef full instruction and output identifier that produces the seconds
     * @param references if there is something in addition to the output itself that it is 
     * expected to produce, this field is the path to that.
     * These references are from the view of the output object.
     * @return this builder
     */
    @Override
    public ConditionRepeatingTime secondsAsInstruction(String outputRef, String... references) {
        // Same binding as the base class method; the override only narrows the return type and
        // documentation.
        return instruction(RepeatingTimeConstants.REPEATING_TIME_SECONDS, outputRef, references);
    }

    /** {@inheritDoc} */
    @Override
    public ConditionRepeatingTime minutesAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_MINUTES, outputRef, references);
    }

    /** {@inheritDoc} */
    @Override
    public ConditionRepeatingTime hoursAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_HOURS, outputRef, references);
    }

    /** {@inheritDoc} */
    @Override
    public ConditionRepeatingTime monthsAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_MONTHS, outputRef, references);
    }

    /** {@inheritDoc} */
    @Override
    public ConditionRepeatingTime daysOfMonthAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_MONTH, outputRef, references);
    }

    /** {@inheritDoc} */
    @Override
    public ConditionRepeatingTime daysOfWeekAsInstruction(String outputRef, String... references) {
        return instruction(RepeatingTimeConstants.REPEATING_TIME_DAYS_OF_WEEK, outputRef, references);
    }
}
