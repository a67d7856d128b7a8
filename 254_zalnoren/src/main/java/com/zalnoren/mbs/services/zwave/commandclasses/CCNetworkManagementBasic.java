package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Command codes and parameter values of the Network Management Basic command class; the numbers
 * are wire values and must not be renumbered.
 */
@ProviderType
public interface CCNetworkManagementBasic extends ZWaveCommandClass {
    /*
        Network Management Basic command class commands
     */
    int COMMAND_CLASS_NETWORK_MANAGEMENT_BASIC    = 0x4D;

    /**
     * Command identifiers share one number space within this class, so each value from 0x01 to
     * 0x09 is used once.
     */
    int NETWORK_MANAGEMENT_BASIC_LEARN_MODE_SET   = 0x01;
    int NETWORK_MANAGEMENT_BASIC_LEARN_MODE_SET_COMPLETE = 0x02;
    int NETWORK_MANAGEMENT_BASIC_NETWORK_UPDATE_REQUEST = 0x03;
    int NETWORK_MANAGEMENT_BASIC_NETWORK_UPDATE_REQUEST_STATUS = 0x04;
    int NETWORK_MANAGEMENT_BASIC_NODE_INFORMATION_SEND = 0x05;
    int NETWORK_MANAGEMENT_BASIC_DEFAULT_SET = 0x06;
    int NETWORK_MANAGEMENT_BASIC_DEFAULT_SET_COMPLETE = 0x07;

    int NETWORK_MANAGEMENT_BASIC_DSK_GET = 0x08;
    int NETWORK_MANAGEMENT_BASIC_DSK_REPORT = 0x09;

    // Network Management Basic command class command parameters

    // DEFAULT_SET_COMPLETE properties
    int DEFAULT_SET_DONE = 0x06;
    /**
     * DEFAULT_SET_DONE and DEFAULT_SET_BUSY reuse 0x06 and 0x07, the same values as
     * LEARN_MODE_DONE and LEARN_MODE_FAILED, so the command a status came from decides its
     * meaning.
     */
    int DEFAULT_SET_BUSY = 0x07;

    // LEARN_MODE_SET properties
    int SET_LEARN_MODE_DISABLE       = 0x00;
    int SET_LEARN_MODE_CLASSIC       = 0x01;   // Sets ordinary learn mode.
    /**
     * A learn mode type of 0x02 differs from classic mode only in setting the NWI bit in the node
     * information frame.
     */
    int SET_LEARN_MODE_NWI           = 0x02;   // NWI bit set in NIF

    // LEARN_MODE_SET_COMPLETE properties
    int RETURN_INTERVIEW_STATUS_MASK = 0x01;   // Return interview status mask
    /**
     * setLearnMode takes a boolean for this field; true maps to 0x01 and false to 0x00.
     */
    int RETURN_NOT_INTERVIEW_STATUS_MASK = 0x00;   // Do not return interview status mask
    int LEARN_MODE_DONE              = 0x06;
    int LEARN_MODE_FAILED            = 0x07;
    /**
     * The constant name is spelled as it stands, so callers must use this spelling;
     * LearnModeStatus spells the same value LEARN_MODE_SECURITY_FAILED.
     */
    int LEARN_MODE_SECUIRTY_FAILED   = 0x09;

    // TX options
    int TX_OPTION_NULL           = 0x00;
    int TX_OPTION_ACK            = 0x01;
    int TX_OPTION_LOW_POWER      = 0x02;
    /**
     * TX options are bit flags and may be ORed together, for example ACK | EXPLORE gives 0x21.
     */
    int TX_OPTION_NO_ROUTE       = 0x10;
    int TX_OPTION_EXPLORE        = 0x20;

    // DSK REPORT
    int DSK_ADD_MODE = 0x01;
    /**
     * In a DSK report, 0x01 selects add mode and 0x00 selects learn mode, which matches the
     * addMode flag of DSKReport.
     */
    int DSK_LEARN_MODE = 0x00;
    int SUC_UPDATE_DONE = 0x00;
    int SUC_UPDATE_ABORT = 0x01;
    int SUC_UPDATE_WAIT = 0x02;
    int SUC_UPDATE_DISABLED = 0x03;
    int SUC_UPDATE_OVERFLOW = 0x04;



    /**
     * Reset the Z-Wave Controller to its factory default state.
     * The Controller is removed from its current network and all
     * network settings are erased. If the Controller is the primary Controller
     * (the controller that first was used to add nodes to the Network), the Z-Wave network
     * does not work any longer after this command has been issued
     *
     * @throws java.io.IOException
     */
    int setDefault() throws IOException;

    /**
     * Turn Z-Wave learn mode on to inform the Z-Wave network
     * that the Z-Wave Controller is ready to create or delete a relation
     * to a node in the Z-Wave network - for instance by being included or
     * excluded from the Z-Wave network or being moved to a new position
     * or be replaced in the current position.
     *
     * @param type See the SET_LEARN_MODE_... static constants above
     * @param options whether the interview status should be returned
     *
     * @return the learn mode statuses, see {@link LearnModeStatus}
     *
     * @throws java.io.IOException
     */
    LearnModeStatus[] setLearnMode(int type, boolean options) throws IOException;

    /**
     * Send node information (NIF) to all nodes within communication range.
     *
     * @param destNodeId 0xFF will send to all nodes, including the controller itself.
     *                   Any other nodeId will send to that node id only
     *
     * @param txOption
     *               bit 0: Request acknowledge.  Software device
     *               bit 1: Transmit low output power level (-6dB).  Only used for test purposes
     *               bit 2: Automatic routing
     *               bit 4: Do not use routes, only direct route
     *               bit 5: Perform network exploring
     *
     * @throws java.io.IOException
     */
    void sendNodeInfo(int destNodeId, int txOption) throws IOException;

    /**
     * Informs the controller that it can request the SUC for an updated NodeList.
     *
     * @return the status of the update, see the SUC_UPDATE_... static constants above.
     *
     * @throws java.io.IOException
     */
    int requestNetworkUpdate() throws IOException ;

    /**
     * Retrieves the DSK.
     *
     * @param addMode <code>true</code> if the add mode should be used, <code>false</code> the learn mode.
     *
     * @return the {@link DSKReport} if a new node inclusion is in progress, or
     * <code>null</code> if there is no controller initiated inclusion.
     *
     * @throws java.io.IOException
     */
    DSKReport getDSK(boolean addMode) throws IOException;

    /**
     * One learn mode result; setLearnMode returns an array of these, so several statuses can
     * follow a single request.
     */
    class LearnModeStatus{
        public static final int LEARN_MODE_DONE = 0x06;
        public static final int LEARN_MODE_FAILED = 0x07;
        public static final int LEARN_MODE_SECURITY_FAILED = 0x09;
        /**
         * This status value appears only here and has no counterpart among the interface's
         * LEARN_MODE_ constants.
         */
        public static final int LEARN_MODE_INTERVIEW_COMPLETED = 0x0A;

        /**
         * One of the <code>LEARN_MODE_...</code> constants.
         */
        public int status;
        /**
         * The nodeId of the newly included node.
         */
        public int newNodeId;
        /**
         * The granted S2 keys.
         */
        public Set<CCSecurity2.SecurityClass> grantedKeys;
        /**
         * One of the <code>CCSecurity2.REQUESTED_KEY_EXCHANGE_FAIL_...</code> constants.
         */
        public int kexFailType;
        /**
         * The DSK of the newly added node.
         */
        public byte[] dsk;

        @java.lang.Override
        public String toString() {
            // The output leaves out status, and prints the DSK as its byte values.
            return "LearnModeStatus{" +
                    "newNodeId=" + newNodeId +
                    ", grantedKeys=" + grantedKeys +
                    ", kexFailType=" + kexFailType +
                    ", dsk=" + Arrays.toString(dsk) +
                    '}';
        }
    }

    /**
     * Holds the result of getDSK; the DSK array is kept by reference and is not copied.
     */
    class DSKReport {
        /**
         * true if the add mode should be used, false if the learn mode.
         */
        public boolean addMode;
        /**
         * The DSK.
         */
        public byte[] dsk;

        @java.lang.Override
        public String toString() {
            return "DSKReport{" +
                    "addMode=" + addMode +
                    ", dsk=" + Arrays.toString(dsk) +
                    '}';
        }
    }

}
