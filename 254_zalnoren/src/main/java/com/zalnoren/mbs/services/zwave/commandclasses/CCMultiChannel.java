package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.Util;

import java.io.IOException;
import java.util.Arrays;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Command class multi channel
 * 
 */
@ProviderType
public interface CCMultiChannel extends CCMultiInstance {
    /** The command class mask */
    public static final int COMMAND_CLASS_MULTICHANNEL = 0x60;

    /**
     * These values share the command class value 0x60 with CCMultiInstance. The V2 codes
     * 0x04..0x06 equal the GET, REPORT and ENCAP codes that the multi instance interface defines.
     */
    public static final int MULTI_INSTANCE_GET_V2 = 0x04;
    public static final int MULTI_INSTANCE_REPORT_V2 = 0x05;
    public static final int MULTI_INSTANCE_CMD_ENCAP_V2 = 0x06;
    public static final int END_POINT_GET = 0x07;
    public static final int END_POINT_REPORT = 0x08;
    public static final int CAPABILITY_GET = 0x09;
    public static final int CAPABILITY_REPORT = 0x0a;
    public static final int END_POINT_FIND = 0x0b;
    public static final int END_POINT_FIND_REPORT = 0x0c;
    public static final int CMD_ENCAP = 0x0d;

    /**
     * Cached endpoints
     * 
     * @return the cached endpoints count or a negative number
     */
    public int getCachedEndpoints();

    /**
     * Cached endpoints identical
     * 
     * @return true if the endpoints are identical for the node false otherwise
     */
    public boolean getCachedIdentical();

    /**
     * Cached class endpoints
     * 
     * @param commandClass
     *            The command class mask
     * @return the cached endpoints or null
     */
    public int[] getCachedClassEndpoints(int commandClass);

    /**
     * Cached endpoint capability
     * 
     * @param endPoint
     *            The endpoint to check
     * @return the cached capability report
     */
    public CapabilityReport getCachedCapability(int endPoint);

    /**
     * Get endpoint instances
     * 
     * @param commandClass
     *            The command class mask
     * @return the instances count or a negative number
     * @throws IOException
     */
    public int getClassInstancesV2(int commandClass) throws IOException;

    /**
     * Get endpoint capability
     * 
     * @param endPoint
     *            The endpoint to check
     * @return the capability report
     * @throws IOException
     */
    public CapabilityReport getCapability(int endPoint) throws IOException;

    /**
     * Get secure endpoint capability
     * 
     * @param endPoint
     *            The endpoint to check
     * @return the secure capability report
     * @throws IOException
     */
    public SecureCapabilityReport getSecureCapability(int endPoint) throws IOException;

    /**
     * Get endpoints
     * 
     * @return the endpoints report
     * @throws IOException
     */
    public EndPointGetReport getEndpoints() throws IOException;

    /**
     * Find endpoints
     * 
     * @param genericDeviceClass
     *            the generic device class mask
     * @param specificDeviceClass
     *            the specific device class mask
     * @return EndPointFindReport
     * @throws IOException
     */
    public EndPointFindReport findEndpoints(int genericDeviceClass, int specificDeviceClass)
        throws IOException;

    /**
     * Handle an endpoint find report
     * 
     * @throws IOException
     */
    public EndPointFindReport handleReport(ZWaveMessage m, int[] ccs) throws IOException;

    /**
     * Encapsulate and send a command in multi channel v2 endpoint format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param payload
     *            the command payload
     * @param messages
     *            the resulting messages to be sent
     * @throws IOException
     */
    public void encapsulateAndSendV2(int sourceEndPoint, int destinationEndPoint,
        int commandClass, byte[] payload, ZWaveMessage[] messages) throws IOException;

    /**
     * Encapsulate, send command and wait for response in multi channel v2 endpoint format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param payload
     *            the command payload
     * @param listener
     *            the response listener
     * @throws IOException
     */
    public void encapsulateSendAndListenV2(int sourceEndPoint, int destinationEndPoint,
        int commandClass, byte[] payload, ResponseToFollowListener listener) throws IOException;

    /**
     * Encapsulate and send a command in multi channel format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param command
     *            the command
     * @param payload
     *            the command payload
     * @param messages
     *            the resulting messages to be sent
     * @throws IOException
     */
    public void encapsulateAndSend(int sourceEndPoint, int destinationEndPoint, int commandClass,
        int command, byte[] payload, ZWaveMessage[] messages) throws IOException;

    /**
     * Encapsulate, send command and wait for response in multi channel format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param command
     *            the command
     * @param payload
     *            the command payload
     * @param listener
     *            the response listener
     * @throws IOException
     */
    public void encapsulateSendAndListen(int sourceEndPoint, int destinationEndPoint,
        int commandClass, int command, byte[] payload, ResponseToFollowListener listener)
        throws IOException;

    /**
     * Encapsulate a command in multi channel format
     * 
     * @param sourceEndPoint
     *            the source endpoint
     * @param destinationEndPoint
     *            the destination endpoint
     * @param commandClass
     *            The command class mask
     * @param command
     *            the command
     * @param payload
     *            the command payload
     * @return the encapsulated command
     */
    public byte[] encapsulate(int sourceEndPoint, int destinationEndPoint, int commandClass,
        int command, byte[] payload);

    /**
     * Get the source endpoint of an encapsulated command
     * 
     * @param m
     *            the received message
     * @return the encapsulation endpoint or a negative number
     * @throws IOException
     */
    public int getEncapCmdSourceInstance(ZWaveMessage m) throws IOException;

    /**
     * Capability report
     * 
     */
    public static class CapabilityReport {
        /** flag for dynamic capability */
        public boolean dynamic;

        /** the endpoint number */
        public int endPoint;

        /** the generic device class mask */
        public int genericDeviceClass;

        /** the specific device class mask */
        public int specificDeviceClass;

        /** supported command classes array */
        public int[] cmdClasses;

        /** controllable command classes array */
        public int[] cntClasses;

        @java.lang.Override
        public String toString() {
            StringBuffer buff = new StringBuffer();

            buff.append("endPoint= ").append(Util.toHexString(this.endPoint)).append(", ")
                .append("dynamic= ").append(this.dynamic);
            buff.append("\ngenericDeviceClass= ")
                .append(Util.toHexString(this.genericDeviceClass));
            buff.append(", specificDeviceClass= ").append(
                Util.toHexString(this.specificDeviceClass));

            // Both arrays may be null. Whether Util.toHexString accepts null is not shown here.
            buff.append("\ncmdClasses= ").append(Util.toHexString(this.cmdClasses));

            buff.append("\ncntClasses= ").append(Util.toHexString(this.cntClasses));

            return buff.toString();
        }

        /**
         * Checks if command class is supported
         * 
         * @param commandClass
         *            the command class mask
         * @return true if supported false otherwise
         */
        public boolean supportsCommandClass(int commandClass) {
            // binarySearch requires cmdClasses to be sorted. The constructor sorts it, but an
            // instance made with the empty constructor, or one whose fields are assigned directly,
            // must keep the array sorted itself. A null array throws NullPointerException.
            int index = Arrays.binarySearch(cmdClasses, commandClass);
            return index > -1;
        }

        /**
         * Create new capability report
         * 
         * @param data
         *            the command payload
         */
        public CapabilityReport(byte[] data) {
            // The payload is endpoint byte, generic class, specific class, then a list of command
            // classes. A payload shorter than three bytes throws ArrayIndexOutOfBoundsException
            // here.
            int i = 0;
            int len = data.length;
            boolean divider = false;

            this.dynamic = ((data[i] & 0x80) != 0);
            // Byte 0 carries the dynamic flag in bit 7 and the endpoint number in bits 0..6, so
            // the same byte is read twice and the index only moves on after the second read. For
            // example, 0x83 gives dynamic = true and endPoint = 3.
            this.endPoint = (data[i++] & 0x7f);
            this.genericDeviceClass = (data[i++] & 0xff);
            this.specificDeviceClass = (data[i++] & 0xff);

            // With exactly three bytes the constructor returns before sorting or adding Basic, so
            // cmdClasses and cntClasses both stay null. supportsCommandClass then throws
            // NullPointerException for such a report.
            if (len > 0x03) {
                // The array is sized for every remaining byte. It is cut down to the entries
                // before the divider only if a divider is found.
                this.cmdClasses = new int[len - 0x03];
            } else {
                return;
            }

            // 0xef separates supported from controlled command classes
            for (int j = 0; i < len; ++j) {
                this.cmdClasses[j] = (data[i++] & 0xff);
                if (this.cmdClasses[j] == 0xef) {
                    // Only the classes before the 0xef divider are kept, and the divider itself is
                    // dropped. For example, with data 01 10 01 25 EF 26, cmdClasses becomes {0x25}
                    // and cntClasses becomes {0x26}.
                    int[] temp = new int[j];
                    System.arraycopy(this.cmdClasses, 0, temp, 0, temp.length);
                    this.cmdClasses = temp;
                    divider = true;
                    break;
                }
            }

            // cntClasses stays null when there is no divider, or when the divider is the last
            // byte.
            if (divider && (i < len)) {
                this.cntClasses = new int[len - i];

                for (int j = 0; i < len; ++j) {
                    this.cntClasses[j] = (data[i++] & 0xff);
                }
            }

            /* Sort array */
            Arrays.sort(this.cmdClasses);

            /* The Basic command class (0x20) is always listed as supported */
            if (this.cmdClasses.length == 0 || this.cmdClasses[0] != 0x20) {
                // After sorting, Basic (0x20) is prepended if it is not the first entry. If 0x20
                // was present but sorted after a smaller value such as 0x10, it appears twice.
                // Because the prepended 0x20 can sit before smaller values, the array is no longer
                // guaranteed to be sorted.
                int[] cmdClasses = new int[this.cmdClasses.length + 1];
                System.arraycopy(this.cmdClasses, 0, cmdClasses, 1, this.cmdClasses.length);
                this.cmdClasses = cmdClasses;
                this.cmdClasses[0] = 0x20;
            }

            if (this.cntClasses != null) {
                Arrays.sort(this.cntClasses);
            }

        }

        /**
         * Create new capability report
         * 
         */
        public CapabilityReport() {
        }
    }

    /**
     * EndPoint get report
     * 
     */
    public static class EndPointGetReport {
        /** flag for identical */
        public boolean identical;

        /** flag for dynamic endPoint count */
        public boolean dynamic;

        /** the endpoint count */
        public int endPointCount;

        @java.lang.Override
        public String toString() {
            StringBuffer buff = new StringBuffer()
                .append("endPointCount= ").append(this.endPointCount)
                .append(", identical=").append(this.identical)
                .append(", dynamic= ").append(this.dynamic);

            return buff.toString();
        }

        /**
         * Create new endpoint get report
         * 
         * @param data
         *            the endPoint report payload
         */
        public EndPointGetReport(byte[] data) {
            int i = 0;

            // Bit 7 is the dynamic flag and bit 6 the identical flag of the same byte. The index
            // only advances on the second read. The count is the low 7 bits of the following byte,
            // 0..127. For example, data C0 05 gives dynamic = true, identical = true and
            // endPointCount = 5. At least two bytes are required.
            this.dynamic = ((data[i] & 0x80) != 0);
            this.identical = ((data[i++] & 0x40) != 0);
            this.endPointCount = (data[i++] & 0x7f);
        }
    }

    /**
     * End point find report
     * 
     */
    public static class EndPointFindReport {
        /** the generic device class mask */
        public int genericDeviceClass;

        /** the specific device class mask */
        public int specificDeviceClass;

        /** the endpoints array */
        public int[] endPoints;
    }

    /**
     * Secure endpoint capability report
     * 
     */
    public static class SecureCapabilityReport {
        /** the endpoint number */
        public int endPoint;

        /** supported command classes array */
        public int[] cmdClasses;

        /** controllable command classes array */
        public int[] cntClasses;

        /**
         * The arrays are stored as passed, without sorting, copying or adding Basic, unlike
         * CapabilityReport(byte[]).
         */
        public SecureCapabilityReport(int endPoint, int[] cmdClasses, int[] cntClasses) {
            this.endPoint = endPoint;
            this.cmdClasses = cmdClasses;
            this.cntClasses = cntClasses;
        }

        /**
         * Create new secure capability report
         * 
         */
        public SecureCapabilityReport() {
        }

    }
}
