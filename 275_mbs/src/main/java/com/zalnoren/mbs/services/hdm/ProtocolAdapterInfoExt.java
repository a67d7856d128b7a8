package com.zalnoren.mbs.services.hdm;

/**
 * Protocol adapter information that also describes each operation in detail.
 */
public interface ProtocolAdapterInfoExt extends ProtocolAdapterInfo {

    /**
     * @param operation an operation's bit
     * @return the operation's info, or null if the adapter gives none
     */
    OperationInfo getOperationInfo(int operation);
}
