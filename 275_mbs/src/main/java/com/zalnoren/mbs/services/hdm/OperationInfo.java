package com.zalnoren.mbs.services.hdm;

/**
 * Describes how a protocol adapter supports one of its operations (add, search, remove ...): the operation's
 * bit, the arguments it accepts, those it uses by default and its restrictions, each as a bit mask.
 */
public interface OperationInfo {

    /**
     * @return the operation's bit, as in {@link ProtocolAdapterInfo#getOperations()}
     */
    int getOperation();

    /**
     * @return the bit mask of the arguments the operation accepts
     */
    int getArguments();

    /**
     * @return the bit mask of the arguments used when none are given
     */
    int getDefaultArguments();

    /**
     * @return the bit mask of the operation's restrictions
     */
    int getRestrictions();
}
