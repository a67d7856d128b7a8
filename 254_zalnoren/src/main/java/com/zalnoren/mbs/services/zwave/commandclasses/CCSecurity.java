package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * ZWave Security Command Class interface.
 */
@ProviderType
public interface CCSecurity extends ZWaveCommandClass {

	/**
	 * Command Class ID of Security Command Class.
	 */
	public static final int COMMAND_CLASS_SECURITY = 0x98;

	/**
	 * Security Command List
	 */
	public static final int NONCE_GET = 0x40;
	/**
	 * The values 0x80, 0x81 and 0xC1 exceed a signed byte. When they are compared against received
	 * bytes, those bytes must be read unsigned.
	 */
	public static final int NONCE_REPORT = 0x80;
	public static final int ENCAP = 0x81;
	public static final int ENCAP_NONCE_GET = 0xC1;
	public static final int CC_SUPPORTED_GET = 0x02;
	public static final int CC_SUPPORTED_REPORT = 0x03;
	public static final int SCHEME_GET = 0x04;
	public static final int SCHEME_REPORT = 0x05;
	public static final int NETWORK_KEY_SET = 0x06;
	public static final int NETWORK_KEY_VERIFY = 0x07;
	public static final int SCHEME_INHERIT = 0X08;

	/**
	 * Secure Inclusion Status
	 */
	public static final int SECURE_INCLUSION_NOT_SUPPORTED = 0x04;

	/**
	 * The non-negative values 0 to 4 describe progress or capability. Failures are kept apart as
	 * negative values.
	 */
	public static final int SECURE_INCLUSION_IN_PROGRESS = 0x03;

	public static final int SECURE_INCLUSION_ENABLED = 0x02;

	public static final int SECURE_INCLUSION_SUPPORTED = 0x01;

	public static final int SECURE_INCLUSION_SUCCESSFUL = 0x00;

	/**
	 * All failure codes are negative, so a caller can detect any failure with a check for a value
	 * below zero.
	 */
	public static final int SECURE_INCLUSION_FAIL_GENERAL = -0x02;

	public static final int SECURE_INCLUSION_FAIL_INVALID_NETWORK_KEY = -0x03;

	public static final int SECURE_INCLUSION_FAIL_INVALID_MESSAGE_OR_MAC = -0x04;

	public static final int SECURE_INCLUSION_FAIL_INVALID_SCHEME = -0x05;

	public static final int SECURE_INCLUSION_FAIL_TIMEOUT = -0x06;

	public static final int SECURE_INCLUSION_FAIL_REPORT_SCHEME = -0x07;

	public static final int SECURE_INCLUSION_FAIL_READ_GENERATE_NETWORK_KEY = -0x08;

	public static final int SECURE_INCLUSION_FAIL_INVALID_SCHEME_INHERIT = -0x09;

    /**
     * Indicates Secure_Supported_report report comprises a list of Command Classes that support encapsulated flow
     * (Secured) before this mark, after this mark a list of Command Classes that must be accessed without using any
     * encapsulation (Non-Secured).
     */
    public static final int SUPPORTED_REPORT_COMMAND_CLASS_MARK = 0xef;

    /**
     * Security message overhead in bytes
     */
    public static final int SECURITY_MSG_BYTES_OVERHEAD_18 = 18;

    /**
     * Security encapsulation message properties size in bytes
     */
    public static final int SECURITY_MSG_ENCAP_BYTES_PROPERTIES_26 = 26;

    /**
     * Maximum valid message sizes of SECURITY_MSG_BYTES_OVERHEAD_18 + 10 bytes
     */
    public static final int SECURITY_MSG_ENCAP_MAXBYTES_28 = SECURITY_MSG_BYTES_OVERHEAD_18
            + 10 /* Command bytes */;

    /**
     * Maximum valid security message size in bytes
     */
    public static final int SECURITY_MSG_MAXBYTES_46 = (SECURITY_MSG_BYTES_OVERHEAD_18
            + SECURITY_MSG_ENCAP_MAXBYTES_28);

    /**
     * Index of the first encrypted byte in an encapsulation message
     */
    public static final int SECURITY_MSG_ENCAP_ENCRYPT_OFFSET = 8;

    /**
     * Index of the first encryption parameter byte in the first frame
     */
    public static final int SECURITY_MSG_ENCAP_PARAMETERS_OFFSET = SECURITY_MSG_ENCAP_ENCRYPT_OFFSET
            + 3;

    /**
     * Bit Mask used to check if sequenced or not
     */
    public static final int SECURITY_MSG_ENCAP_SEQUENCED_BIT_MASK = 0x10;

    /**
     * Bit Mask used to check if second frame or not
     */
    public static final int SECURITY_MSG_ENCAP_SECOND_FRAME_BIT_MASK = 0x20;

    /**
     * Bit Mask used to access the sequence counter
     */
    public static final int SECURITY_MSG_ENCAP_SEQUENCE_COUNTER_MASK = 0x0F;

    /**
     * Encapsulates (encrypt and authenticate) the message and sends it after that.
     *
     * @param timeout - time to wait for response of the sent command
     * @param cmdClassId - command class identifier for enable that command class
     * @param msg - message which to be encrypted
     * @param secondaryResponse - Array of ZWaveMessage containing all the messages that may be received as response.
     * Cannot be null.
     * @throws IOException
     */
    void encapsulateAndSend(int timeout, int cmdClassId, byte[] msg, ZWaveMessage[] secondaryResponse)
        throws IOException;

    /**
     * Encapsulates (encrypt and authenticate) the data in the message and sends it. After that sets listener for all
     * response commands in order to receive all full response, including all frames.
     *
     * @param timeout - time to wait for response of the sent command after all frames of the command are received
     * completely
     * @param cmdClassId - command class identifier for enable that command class
     * @param msg - message which to be encrypted
     * @param listener listener for response
     * @throws IOException
     */
    void encapsulateSendAndListen(int timeout, int cmdClassId, byte[] msg, ResponseToFollowListener listener)
        throws IOException;

	/**
	 * @return Returns security class inclusion status.
	 */
	public int getSecureInclusionStatus();

	/**
	 * Return last secure command issued by initiator and processed by inclusion controller .
	 * 
	 * @return Returns last secure command issued by initiator.
	 */
	public int getSecureInclusionLastCommand();
    
    /**
     * Get all supported command classes this device supports.
     * 
     * @return all supported command classes this device supports stored in two separated arrays - secured and unsecured
     * @throws IOException in case if a communication exception occurred
     */
    int[][] getSupportedCommandClasses() throws IOException;
    
    /**
     * Send a report with the list of secured and the list of non-secured supported command classes.
     * <p>
     * Note: The controller SHALL provide at least one item in the Secured Command Classes list. If an item in the Non-Secured Command Classes is
     * added to the Secured Command Classes list, the former SHALL be ignored.
     * 
     * @param securedCommandClasses - list of command classes that support encapsulated flow
     * @param nonsecuredCommandClasses - list of command classes that must be accessed without using any encapsulation
     * @throws IOException in case of communication error
     */
    void reportSupportedCommmandClasses(int[] securedCommandClasses, int[] nonsecuredCommandClasses)
        throws IOException;

    /**
     * Security 0 helper utilities.
     */
    public static final class Utils {
        /**
         * Get Secure inclusion status message that contains human readable status message
         *
         * @param securityStatusCode
         * @param dev
         * @return status message
         */
        public final static String getSecurityStatusMessage(int securityStatusCode,
                                                            ZWaveDevice dev) {
            // The case labels are the literal values of the SECURE_INCLUSION_* constants. The
            // labels must be changed together with those constants.
            StringBuffer sb = new StringBuffer();
            switch (securityStatusCode) {
                case -9:
                    sb.append("Failed due to invalid security scheme inherit");
                    break;

                case -8:
                    sb.
                            append("Failed due to exception while read or generate network key");
                    break;

                case -6:
                    sb.append("Failed due to timeout");
                    break;

                case -5:
                    sb.append("Failed due to invalid security scheme");
                    break;

                case -4:
                    sb.append("Failed due to invalid massage or authentication");
                    break;

                case -3:
                    sb.append("Failed due to invalid network key");
                    break;

                case -2:
                    sb.append("Failed");
                    break;

                case 0:
                    sb.append("Inclusion Successful");
                    break;

                case 1:
                    sb.append("Supported");
                    break;

                case 2:
                    sb.append("Enabled");
                    break;

                case 3:
                    sb.append("In Progress");
                    break;

                case 4:
                    sb.append("Not Supported");
                    break;

                // Any code with no case above, including future additions, is reported as
                // "Unknown" and raises no error.
                default:
                    sb.append("Unknown");
                    break;
            }
            return sb.toString();
        }
    }
}
