package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.impl.services.zigbee.commands.sets.CoordinatorConnectionCommandSet;
import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.datatype.ValidationException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyOperationDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterBytesDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterEnumerationDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterListDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterRecordDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeStatusRecord;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLGeneralCommandsUtils;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;

import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * The class represents a validator of the supported functionality by a ZigBee
 * device. The possibilities includes:
 * <ul>
 * <li>Validating the attribute record values for all cluster by using
 * Read/Write Attribute commands.</li>
 * <li>Validating the reporting capabilities of the device by using Confugure
 * Reporting and Read Reporting Configuration general commands.</li>
 * <li>Validating the cluster commands by checking the response commands'
 * payload contains the correct values.</li>
 * </ul>
 * This validator also uses the single parameter flag switches to enable or
 * disable the three (3) above main functionality.
 *
 */
public class ZCLDeviceValidator {

    // The available meta data.
    private final ZCLMetaDataService zclMD;

    // The coordinator connection command set.
    private final CoordinatorConnectionCommandSet ccc;

    // Character String representing an overall output tab (i.e. "    ").
    private final String tab;

    // Specifies the ammount of the information provided to the user. This
    // involves printing out packet values and so on.
    private final boolean printValues;

    // Specifies if reporting will be sent.
    private final boolean sendReporting;

    // Specifies if attributes will be validated by write.
    private final boolean validateAttribitesWrite;

    // Specified if commands will be validated.
    private final boolean executeCommands;

    // Specifies if the manufacturer extension attributes and commands should be
    // validated.
    private final boolean validateManufacturerExt;

    // The secure random object for obtaining random bytes.
    static private SecureRandom rand = new SecureRandom();

    // The validator utility object.
    private final ValidatorUtils util;

    // Constants representing widths used to construct appropriate table format
    // and alignment.
    private static final int LINE_WIDTH = 64;

    /**
     * The expected status in success responses, 0, is used as the status element in
     * expected-parameter arrays.
     */
    Integer successStatus = new Integer(0);

    private static final int[] SAMPLE_TYPES = new int[]{8, 9, 10, 11, 35, 43};
    private static final int SAMPLE_LENGTH_RANGE = 5;

    /**
     * Internal class to keep all common parameters for specific message
     * sending.
     *
     */
    class MessageParameters {

        ZigBeeDevice device;

        int endpoint;

        int profileID;

        ClusterDescription cluster;

        String indent;

        TransmitService transmitService;

        boolean isInput;

        /**
         * Constructor
         *
         * @param device The device to send message to.
         * @param endpoint The endpoint through which to send the message.
         * @param profileID The profile ID id of the send message.
         * @param cluster The cluster in which the commmand should be.
         * @param indent The indentation.
         * @param transmitService The transmit service.
         * @param isInput Flag showing if the message is incoming or
         * outcoming.
         */
        MessageParameters(ZigBeeDevice device, int endpoint, int profileID, ClusterDescription cluster, String indent, TransmitService transmitService, boolean isInput) {
            this.device = device;
            this.endpoint = endpoint;
            this.profileID = profileID;
            this.cluster = cluster;
            this.indent = indent;
            this.transmitService = transmitService;
            this.isInput = isInput;
        }

        /**
         * Method responsible for sending the cluster specific command and
         * validating the response.
         *
         * @param commandID The command id to send.
         * @param parameters The the parameters obtained for the command.
         * @param responseCommandID The command id, which the response command
         * should have.
         * @param responseParameters The parameters expected in the response
         * command. In case one or more of the response's parameters is not
         * expected to have a particular value, is should be set to null.
         * @return The number of response validation errors.
         */
        int sendCommand(int commandID, Object[] parameters, int responseCommandID, Object[] responseParameters) {
            return util.sendMessageAndValidateResponse(device, endpoint, profileID, cluster, indent, transmitService, commandID, parameters, isInput, responseCommandID, responseParameters);
        }
    } // Message parameters class end

    /**
     * Constructor
     *
     * @param ccc The coordinator connection command set used to obtain the
     * transmit service.
     * @param zclMD The available meta data.
     * @param consoleWriter The console output stream.
     * @param fileWriter The output stream to print the text out.
     * @param detailLevel Specifies the amount of the information provided to
     * the user.
     * @param printValues Specifies the ammount of the information provided to
     * the user. This involves printing out packet values and so on.
     * @param sendReporting Specifies if reporting will be sent.
     * @param validateAttribitesWrite Specifies if attributes will be validated
     * by write.
     * @param executeCommands Specifies if commands will be validated.
     * @param validateManufacturerExt Specifies if the manufacturer specific
     * extensions will be validated.
     * @param tab The output tab string.
     */
    public ZCLDeviceValidator(CoordinatorConnectionCommandSet ccc, ZCLMetaDataService zclMD, PrintStream consoleWriter, PrintStream fileWriter, int detailLevel, boolean printValues, boolean sendReporting, boolean validateAttribitesWrite, boolean executeCommands, boolean validateManufacturerExt, String tab) {
        this.zclMD = zclMD;
        this.ccc = ccc;
        this.tab = tab;
        this.printValues = printValues;
        this.sendReporting = sendReporting;
        this.validateAttribitesWrite = validateAttribitesWrite;
        this.executeCommands = executeCommands;
        this.validateManufacturerExt = validateManufacturerExt;
        this.util = new ValidatorUtils(printValues, consoleWriter, fileWriter, zclMD, detailLevel, tab);
    }

    /**
     * Validates a device with the passed input parameters.
     *
     * @param device The device to be validated.
     * @param indent The printed indentation string.
     */
    public void validateDevice(ZigBeeDevice device, String indent) {

        util.println(indent + "Validating device with IEEE address: " + ByteUtils.bytesToHexString(device.getIEEEAddress()) + "...");

        int[] endpoints = device.getActiveEndpoints();

        if (endpoints == null || endpoints.length == 0) {
            util.println(indent + tab + "No endpoints found! Try refreshing the device.");
        } else {
            // The outer indent is kept so the summary line aligns with the first line printed for
            // the device.
            String indentFinal = indent;
            indent += tab;

            int issues = 0;

            for (int i = 0; i < endpoints.length; i++) {

                util.println(indent + "Validating endpoint " + endpoints[i] + " ...");

                SimpleDescriptor simpleDescriptor = device.getSimpleDescriptor(endpoints[i]);

                if (simpleDescriptor == null) {
                    util.println(indent + tab + "No simple descriptor for this endpoint! Try refreshing the device.");
                    continue;
                }

                ProfileDescription profileDescription = zclMD.getProfileDescription(simpleDescriptor.getApplicationProfileId());

                if (profileDescription == null) {
                    util.println(indent + tab + "No profile description for this endpoint!");
                    continue;
                }

                util.println(indent + "Validating Input Cluster List...");
                issues += validateClusterList(device, endpoints[i], simpleDescriptor.getInputClusterList(), simpleDescriptor.getApplicationProfileId(), true, indent + tab);

                util.println(indent + "Validating Output Cluster List...");
                issues += validateClusterList(device, endpoints[i], simpleDescriptor.getOutputClusterList(), simpleDescriptor.getApplicationProfileId(), false, indent + tab);
            }

            util.println(indentFinal + "Found a total of " + issues + " issues during validation of device with IEEE address " + ByteUtils.bytesToHexString(device.getIEEEAddress()) + ".");
        }
    }

    /**
     * Validates a passed cluster list.
     *
     * @param device The device, which owns the cluster list.
     * @param endpoint The endpoint to which this cluster list belongs.
     * @param clusterList The cluster list to be validated.
     * @param profileID The ID of the profile, where the list belongs.
     * @param isInput The flag to specify the clusters' type. The value 'true'
     * corresponds to input type clusters (i.e. functionality provided by the
     * device) and the value 'false' corresponds to output type clusters (i.e.
     * functionality needed by the device).
     * @param indent The printed indentation string.
     * @return The number of found issues.
     */
    private int validateClusterList(ZigBeeDevice device, int endpoint, int[] clusterList, int profileID, boolean isInput, String indent) {

        int issues = 0;

        if (clusterList == null) {
            util.println(indent + "No cluster list.");
            return issues;
        }

        // Manufacturer code of the device, used for manufacturer specific
        // frames.
        int manCode = device.getNodeDescriptor().getManufacturerCode();

        // For each cluster in the list.
        for (int clusterId : clusterList) {

            // Obtain the cluster description for the current cluster.
            ClusterDescription clusterDescription = zclMD.getGeneralClusterDescription(clusterId, Integer.MAX_VALUE);

            // Initiate the extension object.
            ClusterDescription extensionDescription = null;

            // Extensions are looked up only when enabled, so without the flag a cluster lacking a
            // general description is skipped.
            if (validateManufacturerExt) {
                // Look up the manufacturer specific extension of the cluster.
                extensionDescription = zclMD.getClusterExtension(clusterId, Integer.MAX_VALUE, manCode);
            }

            // If the cluster description was not found, then tansfer control
            // to the next cluster in the cluster list.
            if (clusterDescription == null && extensionDescription == null) {
                util.println(indent + "No cluster description for cluster with id " + ByteUtils.toHexString(clusterId, 4, true) + "!");
                continue;
            }

            // Print cluster name to the user.
            util.println(indent + "Validating " + (isInput ? "input" : "output") + " cluster " + util.buildClusterNameAndID(clusterDescription, extensionDescription) + " ...");

            // Commence attribute validation.
            util.println(indent + tab + "Validating Attributes...");

            // Based on the input/output type of cluster determine which
            // attribute section should be validated.
            util.println(indent + tab + tab + "Validating " + (isInput ? "Server" : "Client") + " Section Attributes...");

            // Extract the section description to be validated. Remember this
            // method returns null, if no description is found.
            ClusterSectionDescription clusterSectionDescription = getClusterSectionDescription(isInput, clusterDescription);
            ClusterSectionDescription extensionSectionDescription = getClusterSectionDescription(isInput, extensionDescription);

            // If no sections description was found, then tansfer control to
            // the next cluster in the cluster list.
            if (clusterSectionDescription == null && extensionSectionDescription == null) {
                util.println(indent + "No " + (isInput ? "server" : "client") + " section description.");
                continue;
            }

            // Validate the acquired cluster section attributes.
            issues += validateAttributes(device, clusterSectionDescription, extensionSectionDescription, endpoint, profileID, clusterId, isInput, manCode, indent + tab + tab + tab);

            // Perform command validation following the attribute gauntlet.
            switch (clusterId) {
                // Clusters whose commands are not sent.
                case 0:
                case 5:
                case 25:
                case 2048:
                    break;
                // Identify cluster.
                case 3:
                    if (isInput) {
                        issues += validateIdentify(device, endpoint, profileID, clusterDescription, isInput, (indent + tab + tab));
                    }
                    break;
                default:
                    if (executeCommands) {
                        // Commence sending command and validating the
                        // responses.
                        issues += validateCommands(device, endpoint, profileID, clusterId, clusterSectionDescription, extensionSectionDescription, isInput, manCode, indent + tab + tab + tab);
                    }
                    break;
            }
        }
        return issues;
    }

    /**
     * Extracts the cluster section description from the cluster description
     * with the type specified as a first parameter.
     *
     * @param isInput The flag to specify the clusters' type. The value 'true'
     * corresponds to input type clusters (i.e. functionality provided by the
     * device) and the value 'false' corresponds to output type clusters (i.e.
     * functionality needed by the device).
     * @param clusterDesc The cluster description.
     * @return The cluster section description of the specified section.
     */
    private ClusterSectionDescription getClusterSectionDescription(boolean isInput, ClusterDescription clusterDesc) {
        if (clusterDesc == null) {
            return null;
        }
        return (isInput ? clusterDesc.getServerSectionDescription() : clusterDesc.getClientSectionDescription());
    }

    private int[] merge(int[] ids, int[] otherIds) {
        Stream<Integer> aStream = IntStream.of(ids).boxed();
        Stream<Integer> bStream = IntStream.of(otherIds).boxed();
        // This is a sorted union without duplicates. For example, {3, 1} and {1, 5} give {1, 3,
        // 5}.
        return Stream.concat(aStream, bStream).distinct().sorted().mapToInt(i -> i).toArray();
    }

    /**
     * Repetitively sends and validates the correctness of identify cluster's
     * commands.
     *
     * @param device The device to send a message through.
     * @param endpoint The endpoint to send a message through.
     * @param profileID The profile ID to send a message through.
     * @param identifyCluster The ClusterDescription of the Identifty cluster.
     * @param isInput The flag to specify the clusters' type. The value 'true'
     * corresponds to input type clusters (i.e. functionality provided by the
     * device) and the value 'false' corresponds to output type clusters (i.e.
     * functionality needed by the device).
     * @param indent The indentation for console output.
     */
    private int validateIdentify(ZigBeeDevice device, int endpoint, int profileID, ClusterDescription identifyCluster, boolean isInput, String indent) {

        int issues = 0;

        TransmitService transmitService = getTransmitService();

        util.println(indent + "Validating Identify cluster commands...");

        indent += tab;

        MessageParameters identifyMessageParameters = new MessageParameters(device, endpoint, profileID, identifyCluster, indent, transmitService, isInput);
        // The identify command is sent with a long time, so the following query is answered with a
        // query response (command 0).
        int identifyTimeBigNumber = 5000;

        //Send identify command with a big number as a time
        issues += identifyMessageParameters.sendCommand(0, new Object[]{new Integer(identifyTimeBigNumber)}, -1, new Object[]{new Integer(0), successStatus});

        //Send identify query command and expect an identify query response
        issues += identifyMessageParameters.sendCommand(1, null, 0, new Object[]{null});

        //Send identify command with a zero time
        Integer zeroIdentifyTime = new Integer(0); //The time parameter we will send in the identify command
        // A zero time stops identifying, so the next query is expected to produce a default
        // response for command 1 with success status.
        issues += identifyMessageParameters.sendCommand(0, new Object[]{zeroIdentifyTime}, -1, new Object[]{new Integer(0), successStatus});

        //Send identify query command and expect a response for command 1 with success status
        issues += identifyMessageParameters.sendCommand(1, null, -1, new Object[]{new Integer(1), successStatus});

        return issues;
    }

    /**
     * Builds an array of sample parameter objects matching the array of
     * parameter descriptions passed in the first argument.
     *
     * @see #getSampleParameter(ParameterDescription, Map, Map, String)
     * @param parameterDescriptions An array of parameter description objects
     * matching of parameters of arbitrary complexity.
     * @param indent The indentation for console output format purpose.
     * @return An array of sample values, satisfying all description
     * dependencies represented as abstract information embedded in the
     * descriptions.
     */
    private Object[] buildParameters(ParameterDescription[] parameterDescriptions, String indent) {

        if (parameterDescriptions == null || parameterDescriptions.length == 0) {
            // No parameters gives null rather than an empty array, and callers pass that null
            // straight into frame creation.
            return null;
        }

        // This is keyed by description, and LinkedHashMap keeps insertion order, so values() below
        // comes out in the same order as the descriptions.
        Map parameterValues = new LinkedHashMap();
        Object sampleValue = null;
        for (int i = 0; i < parameterDescriptions.length; i++) {
            Map corrections = new LinkedHashMap();
            // A null sample means the parameter is absent by its presence dependency, so it gets
            // no entry at all. The returned array can therefore be shorter than the description
            // array.
            if ((sampleValue = getSampleParameter(parameterDescriptions[i], parameterValues, corrections, indent)) != null) {
                parameterValues.put(parameterDescriptions[i], sampleValue);
                if (!corrections.isEmpty()) {
                    // Corrections rewrite values of parameters generated earlier, so a size or
                    // type dependency and the value it depends on stay consistent. The map is
                    // rebuilt rather than patched in place.
                    parameterValues = correct(parameterValues, corrections);
                }
            }
        }

        return parameterValues.values().toArray();
    }

    /**
     * Executes and verifies commands through available endpoints and cluster
     * commands.
     *
     * @param device The device which should have the command sent.
     * @param endpoint The endpoint of the device, which represents the cluster
     * to which the command is sent.
     * @param clusterID The ID of the cluster being validated.
     * @param clusterSectionDescription Cluster Section Description with
     * generalcommands information.
     * @param isInput Specifies if the currently validated commands are those of
     * the server (readable/writeable) or of the client section.
     * @param indent The indentation for console output format purpose.
     */
    private int validateCommands(ZigBeeDevice device, int endpoint, int profileID, int clusterID, ClusterSectionDescription clusterSectionDescription, ClusterSectionDescription extensionSectionDescription, boolean isInput, int manCode, String indent) {

        util.println(indent + tab + "Validating general commands...");

        int issues = 0;

        // Empty arrays stand in for missing sections so merge and contains need no null checks.
        int[] extendedCommands = (extensionSectionDescription == null ? new int[0] : extensionSectionDescription.getReceivedCommandIds());
        int[] commands = (clusterSectionDescription == null ? new int[0] : clusterSectionDescription.getReceivedCommandIds());

        int[] allCommands = merge(commands, extendedCommands);

        FrameControlImpl frameControl;
        CommandDescription commandDescription;

        TransmitService transmitService = getTransmitService();

        for (int commandId : allCommands) {

            // Prepare command description and flags for current command.
            if (ByteUtils.contains(commandId, extendedCommands)) {
                frameControl = new FrameControlImpl(true, true, !isInput, false);
                commandDescription = extensionSectionDescription.getReceivedCommandDescription(commandId);
            } else {
                frameControl = new FrameControlImpl(true, false, !isInput, false);
                commandDescription = clusterSectionDescription.getReceivedCommandDescription(commandId);
            }

            // Validate current command.
            issues += validateCommand(device, endpoint, profileID, clusterID, commandDescription, transmitService, frameControl.getFrameControlByte(), frameControl.isManufacturerSpecific() ? manCode : -1, indent);
        }
        return issues;
    }

    private TransmitService getTransmitService() {

        CoordinatorConnection cc = ccc.getActiveCoordinatorConnection();

        if (cc == null) {
            return null;
        }
        return cc.getTransmitService();
    }

    /**
     * Executes a command specified by the command description argument.
     *
     * @param indent The indentation for console output format purpose.
     * @return The number of found issues.
     */
    private int validateCommand(ZigBeeDevice device, int endpoint, int profileID, int clusterID, CommandDescription commandDescription, TransmitService transport, int frameControl, int manCode, String indent) {

        util.println(indent + "Validating command " + util.buildCommandeNameAndID(commandDescription) + " ...");

        indent += tab;

        CommandDescription[] responseDescriptions = commandDescription.getGeneratedCommandDescription();

        // If this command does not have a response, skip it.
        if (responseDescriptions == null || responseDescriptions.length == 0) {
            util.println(indent + "This command is not of type \"request\".");
            return 0;
        }

        // If a command with no reponse is encountered, inform it and pass the
        // control to the next command.
        if (responseDescriptions[0] == CommandDescription.NONE) {
            util.print(indent + "This command doesn't trigger a response.");
            return 0;
        }

        // Build payload to be sent.
        Object[] parameters = buildParameters(commandDescription.getParameterDescriptions(), "");

        Frame frame = null;
        ZigBeeMessage response;
        try {
            String encoding = null;
            String encoding2 = null;
            InternalDescriptor iDescriptor = device.getInternalDescriptor();
            if (iDescriptor != null) {
                encoding = iDescriptor.getOctetStringEncoding();
                encoding2 = iDescriptor.getCharStringEncoding();
            }
            frame = ZCLFrameParser.createZCLFrame(zclMD, commandDescription, parameters, frameControl, manCode, encoding, encoding2);

            // The frame is built before anything is sent, so a construction failure counts as one
            // issue and nothing reaches the device.
            response = null;

        } catch (ZigBeeException e) {
            return util.printIssue("Failed to construct frame for command " + util.buildCommandeNameAndID(commandDescription), e, indent);
        }

        try {
            // print payloadregarding the created frame.
            if (printValues) {
                util.println(indent + MessageBuilder.formatTextParagraph("Sending command with payload: " + ByteUtils.bytesToHexString(frame.getFrameData()), LINE_WIDTH, indent));
            } else {
                util.println(indent + "Sending command...");
            }

            // Transmit the message and recieve the response in blocking mode.
            response = transport.sendZigBeeMessageBlocking(new ZigBeeMessageImpl(device.getIEEEAddress(), device.getNetworkAddress(), endpoint, profileID, clusterID, frame, 1), 10000L);
        } catch (ZigBeeException e) {
            return util.printIssue("An error occured while sending message!", e, indent);
        }

        if (response == null) {
            return util.printIssue("No response returned by device.", null, indent);
        } else if (printValues) {
            util.println(indent + MessageBuilder.formatTextParagraph("Recieved resposne with payload: " + ByteUtils.bytesToHexString(response.getFrame().getFrameData()), LINE_WIDTH, indent) + " ");
        } else {
            util.println(indent + "Recieved response.");
        }

        // Only default responses are validated.
        if (responseDescriptions[0].getIdentifier() == 11) {
            try {
                util.validateResponsePayload(response, zclMD.getGeneralClusterDescription(clusterID, Integer.MAX_VALUE), -1, new Object[]{new Integer(commandDescription.getIdentifier()), successStatus}, true, indent, device);
                validateDefaultResponse(response, commandDescription.getIdentifier(), 0);
            } catch (ValidationException e) {
                return util.printIssue("Problem with command response.", e, indent);
            }
        }

        return 0;
    }

    void validateDefaultResponse(ZigBeeMessage response, int commandId, int status) throws ValidationException {

        byte[] payload = response.getFrame().getFrameData();
        // The default response frame must be exactly 5 bytes. Byte 3 is compared against the
        // command id and byte 4 against the status.
        if (payload.length != 5) {
            throw new ValidationException("Incorrect payload returned! Expected 5 byte but recieved " + payload.length + ". Payload: " + ByteUtils.bytesToHexString(payload));
        } else if (payload[3] != commandId) {
            throw new ValidationException("The default response returned coomand identifier " + payload[3] + ". Expected: " + commandId);
        } else if (payload[4] != status) {
            throw new ValidationException("The default response returned status " + ZCLStatusEnumeration.toString(payload[4]) + " Expected: " + ZCLStatusEnumeration.toString(status));
        }
    }

    /**
     * Replaces the values of previously generated parameters with the
     * corrected values, keeping the order of the parameters.
     *
     * @param parameterValues The current values of the previously constructed
     * parameters.
     * @param corrections The dependency parameter and the corrected value to
     * replace former usage.
     * @return The newly constructed parameter map with corrected values.
     */
    private Map correct(Map parameterValues, Map corrections) {

        // LinkedHashMap preserves the original parameter order, which the frame payload relies on.
        Map result = new LinkedHashMap();
        ParameterDescription[] parameterDescriptions = parseParameterDescriptions(parameterValues);
        ParameterDescription[] correctionDescriptions = parseParameterDescriptions(corrections);

        for (int i = 0; i < parameterValues.size(); i++) {
            for (int j = 0; j < corrections.size(); j++) {
                if (parameterDescriptions[i].equals(correctionDescriptions[j])) {
                    result.put(parameterDescriptions[i], corrections.get(correctionDescriptions[j]));
                    break;
                }
                result.put(parameterDescriptions[i], parameterValues.get(parameterDescriptions[i]));
            }
        }
        return result;
    }

    private ParameterDescription[] parseParameterDescriptions(Map parametersHashMap) {
        ParameterDescription[] parameterDescriptions = new ParameterDescription[parametersHashMap.size()];
        Object[] keys = parametersHashMap.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            parameterDescriptions[i] = (ParameterDescription) keys[i];
        }
        return parameterDescriptions;
    }

    /**
     * Builds a sample value for the parameter, resolving its dependencies on
     * previously generated parameters. The recursion: getSampleParameter ->
     * getRandomRecord -> buildParameters -> getSampleParameter may become deep
     * for nested descriptions.
     *
     * @param parameterDescription The description of the parameter.
     * @param previousParamsPassed The previously generated parameter values.
     * @param corrections Storage for corrected values of previous parameters.
     * @param indent The indentation for console output format purpose.
     * @return The sample value, or null if the parameter is not present.
     */
    private Object getSampleParameter(ParameterDescription parameterDescription, Map previousParamsPassed, Map corrections, String indent) {

        boolean paramPresence = true;
        int paramType = -1;
        int paramSize = -1;
        DependencyDescription[] dependencies = parameterDescription.getDependencyDescriptions();
        if (dependencies != null && dependencies.length > 0) {
            // Both maps are null only when called from getRandomList, so list item descriptions
            // must not carry dependencies.
            if (previousParamsPassed == null && corrections == null) {
                throw new IllegalArgumentException("This description should have no dependencies!");
            }

            // There is at most one dependency per kind. A second one of the same kind would
            // overwrite the first in the loop below.
            if (dependencies.length > 3) {
                throw new IllegalArgumentException("A single parameter can not have more than 3 base dependences: one for each of the three depenendencytypes: presence, data type, data size!");
            }
            DependencyDescription dependency;
            for (int i = 0; i < dependencies.length; i++) {
                dependency = dependencies[i];
                // Dependency types: 1 - presence, 0 - data type, 2 - data size.
                if (dependency.getDependencyType() == 1) {
                    paramPresence = getPresence(dependency, previousParamsPassed);
                } else if (dependency.getDependencyType() == 0) {
                    paramType = getDataType(dependency, previousParamsPassed, corrections);
                } else if (dependency.getDependencyType() == 2) {
                    paramSize = getDataSize(dependency, previousParamsPassed, corrections);
                }
            }
        }

        if (paramPresence) {
            switch (parameterDescription.getParameterType()) {
                // Unknown parameter.
                case 0:
                    if (paramType != -1) {
                        throw new IllegalArgumentException("Can't have a data type dependency for unknown parameter!");
                    }

                    // Unknown parameters always get 10 random bytes, with no description
                    // consulted.
                    return getRandomBytes(null, 10, indent);
                // List.
                case 1:
                    if (paramType != -1) {
                        throw new IllegalArgumentException("Can't have a data type dependency for a parameter of type list!");
                    }
                    return getRandomList((ParameterListDescription) parameterDescription, paramSize, indent);

                // Record.
                case 2:
                    return getRandomRecord((ParameterRecordDescription) parameterDescription, indent);

                // Entry.
                case 3:
                    return getRandomEntry((ParameterEntryDescription) parameterDescription);

                // Enumeration.
                case 4:
                    if (paramType != -1) {
                        throw new IllegalArgumentException("Can't have a data type dependency for a parameter of type enumeration!");
                    }
                    if (paramSize != -1) {
                        throw new IllegalArgumentException("Can't have a data size dependency for a parameter of type enumeration!");
                    }
                    return getRandomEnumeration((ParameterEnumerationDescription) parameterDescription, indent);

                // Raw byte data.
                case 5:
                    if (paramType != -1) {
                        throw new IllegalArgumentException("Can't have a data type dependency for a parameter of type raw byte data!");
                    }
                    return getRandomBytes((ParameterBytesDescription) parameterDescription, paramSize, indent);

                default:
                    throw new IllegalArgumentException("Unsupported parameter type: " + parameterDescription.getParameterType());
            }
        }
        return null;
    }

    /**
     * Constructs a random value of the entry's data type within the entry's
     * minimum and maximum values.
     */
    private Object getRandomEntry(ParameterEntryDescription entryDescription) {
        Object value = ValidatorRandom.getSampleValue(entryDescription.getDataType(), entryDescription.getMinValue(), entryDescription.getMaxValue());
        return value;
    }

    /**
     * Constructs a record of sample parameters matching the dependency rules in
     * its members.
     *
     * @see {@link #buildParameters(ParameterDescription[], String)}
     * @param recordDescription Description of the record-typed parameter to be
     * fulfilled with values.
     * @param indent The indentation for console output format purpose.
     * @return A record object whose members satisfy the dependency rules
     * throughout the object.
     */
    private Object[] getRandomRecord(ParameterRecordDescription recordDescription, String indent) {
        return buildParameters(recordDescription.getParameterItems(), indent + tab);
    }

    /**
     * Constructs a list of sample parameters matching the dependency rules in
     * its members.
     *
     * @param dependencySize The value passed from the list dependency.
     * @param indent The indentation for console output format purpose.
     * @return A list object whose members satisfy the dependency rules through
     * public objects the member type.
     */
    private Object[] getRandomList(ParameterListDescription listDescription, int dependencySize, String indent) {

        int size = -1;
        if (dependencySize != -1) {
            size = dependencySize;
        } else {
            size = listDescription.getSize();
        }

        if (size == -1) {
            //Take random size between 1 and 4 if check size valued is not obtained.
            size = rand.nextInt(4) + 1;
        }

        Object[] result = new Object[size];
        ParameterDescription itemDescription = listDescription.getParameterItem();

        for (int i = 0; i < size; i++) {
            // Null maps are passed here, so item descriptions with dependencies are rejected by
            // getSampleParameter.
            result[i] = getSampleParameter(itemDescription, null, null, indent + tab);
        }
        return result;
    }

    /**
     * Constructs a byte array of randomly chosen bytes whose size is specified
     * from the dependency or from the bytes description.
     *
     * @param dependencySize The value passed from the size dependency.
     * @return The random bytes.
     */
    private byte[] getRandomBytes(ParameterBytesDescription bytesDescription, int dependencySize, String indent) {

        int size = -1;
        if (dependencySize != -1) {
            size = dependencySize;
        } else {
            size = bytesDescription.getSize();
        }

        if (size == -1) {
            // Raw bytes have no fallback size, unlike lists. Either the dependency or the
            // description must supply one.
            throw new IllegalArgumentException("No value obtained for the parameter size!");
        }

        byte[] result = new byte[size];
        rand.nextBytes(result);
        util.println(indent + ByteUtils.bytesToHexString(result));
        return result;
    }

    /**
     * Constructs a sample parameter among the enumeration's single keys or
     * within one of its key ranges.
     *
     * @param indent The indentation for console output format purpose.
     * @return An enumeration value chosen among all possible ones.
     */
    private Object getRandomEnumeration(ParameterEnumerationDescription enumerationDescription, String indent) {
        // Randomly choose between the single keys and the range keys, falling
        // back to the other kind when one of them is not available.

        Enumeration singleKeysEnum = enumerationDescription.getEnumeratedKeys();
        Enumeration rangeKeysEnum = enumerationDescription.getEnumeratedRangeKeys();

        // The kind of key is chosen at random, switching to the other kind when the chosen one has
        // no keys.
        boolean single = rand.nextBoolean();
        if (single && singleKeysEnum == null) {
            single = false;
        } else if (!single && rangeKeysEnum == null) {
            single = true;
        }

        Object[] keys;
        if (single) {
            keys = Collections.list(singleKeysEnum).toArray();
        } else {
            keys = Collections.list(rangeKeysEnum).toArray();
        }
        Object key = keys[rand.nextInt(keys.length)];

        if (single) {
            return key;
        } else {
            Object[] range = (Object[]) key;
            // A range key is a two-element array of lower and upper bound, and a value is drawn
            // between them.
            Object value = ValidatorRandom.getSampleValue(enumerationDescription.getDataType(), range[0], range[1]);
            util.println(indent + value);
            return value;
        }
    }

    /**
     * Constructs a new size value matching the size specification of
     * previously generated parameter from the same method's parent's
     * dependencies list.
     *
     * @param dependency The data size dependency to the previous parameter.
     * @param previousParameters The previous parameters passed to their values
     * in order to correctly resolve the current dependency.
     * @param corrections A storage object for the correction parameter and its
     * resulting value in case of going out of the expected range for this
     * parameter size.
     * @return The parameter's new size value.
     */
    private int getDataSize(DependencyDescription dependency, Map previousParameters, Map corrections) {
        if (dependency.getDependencyLogicDescription() != null) {
            throw new IllegalArgumentException("Data type and data size dependencies should be entry dependencies!");
        }

        DependencyEntryDescription dependencyEntry = dependency.getDependencyEntryDescription();

        Object paramValue;
        ParameterDescription parameter = dependencyEntry.getDependencyParameter();
        if (parameter == null) {
            ParameterDescription[] returnParameter = new ParameterDescription[1];
            paramValue = getValueByParamName(dependencyEntry.getName(), previousParameters, returnParameter);
            parameter = returnParameter[0];
        } else {
            paramValue = previousParameters.get(parameter);
        }

        if (paramValue == null) {
            throw new IllegalArgumentException("Couldn't find generated parameter.");
        }

        if (!(paramValue instanceof Integer)) {
            throw new IllegalArgumentException("Parameter " + dependencyEntry.getDependencyParameter().getName() + " value should be of type Integer!");
        }

        // The dependent parameter is a length, so any earlier value above SAMPLE_LENGTH_RANGE (5)
        // is replaced by a random 1..4 and recorded as a correction. For example, an earlier 9
        // becomes, say, 3, and both the earlier parameter and this size use 3.
        if (((Integer) paramValue).intValue() > SAMPLE_LENGTH_RANGE) {
            int length = rand.nextInt(4) + 1;
            corrections.put(parameter, new Integer(length));
            return length;
        } else {
            return ((Integer) paramValue).intValue();
        }
    }

    private Object getValueByParamName(String name, Map previousParameters, ParameterDescription[] returnParam) {
        ParameterDescription[] parameters = parseParameterDescriptions(previousParameters);
        for (int i = 0; i < parameters.length; i++) {
            ParameterDescription parameter = parameters[i];
            if (parameter.getName().equals(name)) {
                returnParam[0] = parameter;
                return previousParameters.get(parameter);
            }
        }
        return null;
    }

    /**
     * Generates a new data type based on the data type dependency of the
     * current parameter.
     *
     * @param dependency The data type dependency to a previous parameter.
     * @param previousParameters The previous parameters passed to their values
     * in order to correctly resolve the current dependency.
     * @param corrections A storage object for the correction parameter and its
     * resulting value in case the previous value is not an accepted sample
     * type.
     * @return The newly computed dependent data type.
     */
    private int getDataType(DependencyDescription dependency, Map previousParameters, Map corrections) {
        if (dependency.getDependencyLogicDescription() != null) {
            throw new IllegalArgumentException("Data type and data size dependencies should be entry dependencies!");
        }
        DependencyEntryDescription dependencyEntry = dependency.getDependencyEntryDescription();
        Object paramValue;

        ParameterDescription parameter = dependencyEntry.getDependencyParameter();
        if (parameter == null) {
            ParameterDescription[] returnParameter = new ParameterDescription[1];
            paramValue = getValueByParamName(dependencyEntry.getName(), previousParameters, returnParameter);
            parameter = returnParameter[0];
        } else {
            paramValue = previousParameters.get(parameter);
        }

        if (paramValue == null) {
            throw new IllegalArgumentException("Couldn't find generated value for parameter " + dependencyEntry.getDependencyParameter().getName());
        }

        if (!(paramValue instanceof Integer)) {
            throw new IllegalArgumentException("Parameter " + dependencyEntry.getDependencyParameter().getName() + " value should be of type Integer!");
        }

        // A type value outside SAMPLE_TYPES is replaced by one drawn from SAMPLE_TYPES and
        // recorded as a correction, so the earlier parameter and this one's data type agree.
        if (!isAcceptedSampleType(((Integer) paramValue).intValue())) {
            int type = generateType();
            corrections.put(parameter, new Integer(type));
            return type;
        } else {
            return ((Integer) paramValue).intValue();
        }
    }

    private boolean isAcceptedSampleType(int type) {

        for (int i = 0; i < SAMPLE_TYPES.length; i++) {
            if (type == SAMPLE_TYPES[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Evaluates the presence of a parameter given its array of dependencies on
     * other values throughout the set of already created values. The method
     * evaluates the total presence expression by a recursive decent of the
     * current dependencyDescription, calculating the back propagated values
     * from the sub-trees of the presence dependencies of that descriptor.
     *
     * @param dependency The presence dependency from which the presence value
     * is built.
     * @param previousParameters The previous parameters passed to their values
     * in order to correctly resolve the current dependency.
     * @return The presence boolean value.
     */
    private boolean getPresence(DependencyDescription dependency, Map previousParameters) {

        if (dependency.getDependencyEntryDescription() != null) {
            return getPresence(dependency.getDependencyEntryDescription(), previousParameters);
        } else {
            return getPresence(dependency.getDependencyLogicDescription(), previousParameters);
        }
    }

    private boolean getPresence(DependencyOperationDescription operationDepencdency, Map previousParameters) {
        int operator = operationDepencdency.getOperatorType();
        DependencyEntryDescription[] innerEntryDependencies = operationDepencdency.getDependencyEntryDescriptions();
        DependencyOperationDescription[] innerOperationDescriptions = operationDepencdency.getDependencyLogicDescriptions();

        // Operators: 2 - and, 4 - or, 8 - not.
        if (operator == 2) {
            boolean result = true;
            for (int i = 0; i < innerEntryDependencies.length; i++) {
                result = result && getPresence(innerEntryDependencies[i], previousParameters);
            }
            for (int i = 0; i < innerOperationDescriptions.length; i++) {
                result = result && getPresence(innerOperationDescriptions[i], previousParameters);
            }
            return result;
        } else if (operator == 4) {
            boolean result = false;
            for (int i = 0; i < innerEntryDependencies.length; i++) {
                result = result || getPresence(innerEntryDependencies[i], previousParameters);
            }
            for (int i = 0; i < innerOperationDescriptions.length; i++) {
                result = result || getPresence(innerOperationDescriptions[i], previousParameters);
            }
            return result;
        } else if (operator == 8) {
            // A "not" wraps exactly one dependency, taken from the entry list if it has any,
            // otherwise from the operation list.
            if (innerEntryDependencies != null && innerEntryDependencies.length > 0) {
                if (innerEntryDependencies.length > 1) {
                    throw new IllegalArgumentException("Only one dependency can be wrapped with a not opeartor dependency!");
                }
                return !getPresence(innerEntryDependencies[0], previousParameters);
            } else {
                if (innerOperationDescriptions.length > 1) {
                    throw new IllegalArgumentException("Only one dependency can be wrapped with a not opeartor dependency!");
                }
                return !getPresence(innerOperationDescriptions[0], previousParameters);
            }
        } else {
            throw new IllegalArgumentException("Unexpected operator value " + operator);
        }
    }

    /**
     * Evaluates the presence dependency base argument, returning the
     * corresponding value.
     *
     * @param dependencyEntry The dependency entry provided as a leaf to the
     * evaluation tree.
     * @param previousParameters The previous parameters passed to their values
     * in order to correctly resolve the current dependency.
     * @return The presence boolean value corresponding to the current dependent
     * value of specified parameter.
     */
    private boolean getPresence(DependencyEntryDescription dependencyEntry, Map previousParameters) {

        if (previousParameters.containsKey(dependencyEntry.getDependencyParameter())) {
            int[] bits = dependencyEntry.getBitsPositions();
            ParameterDescription parameter = dependencyEntry.getDependencyParameter();

            Object value;
            if (dependencyEntry.getValue() != null) {
                int dataType;
                // Parameter types: 4 - enumeration, 3 - entry.
                if (parameter.getParameterType() == 4) {
                    dataType = ((ParameterEnumerationDescription) parameter).getDataType();
                } else if (parameter.getParameterType() == 3) {
                    dataType = ((ParameterEntryDescription) parameter).getDataType();
                } else {
                    throw new IllegalArgumentException("Unsupported parameter type: " + parameter.getParameterType());
                }
                value = DataTypes.stringToType(dependencyEntry.getValue(), dataType);

            } else {
                value = null;
            }

            Object parameterValue = previousParameters.get(parameter);
            if (bits == null || bits.length == 0) {
                // The identity test covers the case where both are null, which happens when the
                // entry carries no expected value.
                return (parameterValue == value || parameterValue.equals(value));
            } else {
                return validateBits(bits, value, parameterValue);
            }
        }
        return false;
    }

    /**
     * Checks whether the bits at the specified positions of the parameter
     * value all equal the expected bit value.
     *
     * @param bitIndexes A single bit position or a range of bit positions in
     * the previous parameter.
     * @param bitValue The expected bit value.
     * @param parameterValue The current already constructed parameter value.
     * @return <code>true</code> if all the specified bits match.
     */
    private boolean validateBits(int[] bitIndexes, Object bitValue, Object parameterValue) {
        if (!(bitValue instanceof Integer)) {
            throw new IllegalArgumentException("Expected value to be of type Integer!");
        }

        if (!(parameterValue instanceof Integer)) {
            throw new IllegalArgumentException("Expected value to be of type Integer!");
        }

        // One element means a single bit; two elements mean an inclusive bit range. An empty array
        // never reaches here, because the caller routes it to the equality check.
        if (bitIndexes.length > 2) {
            throw new IllegalArgumentException("The bit position array should contain either one or two elements specifying a single bit or a range of bits.");
        }

        int intParam = ((Integer) parameterValue).intValue();
        int intBitValue = ((Integer) bitValue).intValue();
        if (bitIndexes.length == 1) {
            return ((getBit(intParam, bitIndexes[0]) == intBitValue));
        } else {
            // Both ends of the range are inclusive. For example, {2, 4} requires bits 2, 3 and 4
            // all to equal the expected bit.
            for (int i = bitIndexes[0]; i <= bitIndexes[1]; i++) {
                if (getBit(intParam, i) != intBitValue) {
                    return false;
                }
            }
            return true;
        }
    }

    private int getBit(int integer, int position) {
        // For example, integer 6 (binary 110) at position 1 gives 1, and at position 0 gives 0.
        if ((integer & (1 << position)) != 0) {
            return 1;
        }
        return 0;
    }

    private int generateType() {
        int index = rand.nextInt(SAMPLE_TYPES.length);
        return SAMPLE_TYPES[index];
    }

    /**
     * Validates all the attributes specified in the cluster section
     * description and its manufacturer extension.
     *
     * @param device The device supporting the cluster, containing this current
     * section.
     * @param clusterSectionDescription The description of the cluster section
     * with its attributes registered.
     * @param endpoint The device's endpoint supporting the cluster.
     * @param profileID The profile ID of this cluster.
     * @param clusterID The ID of the cluster containing the currently validated
     * attributes.
     * @param isInput Specifies, whether this is the server or client section
     * with respect from the point of view of the reader.
     * @return The number of found issues.
     */
    private int validateAttributes(ZigBeeDevice device, ClusterSectionDescription clusterSectionDescription, ClusterSectionDescription extensionSectionDescription, int endpoint, int profileID, int clusterID, boolean isInput, int manCode, String indent) {

        int issues = 0;

        int[] extendedAttributes = extensionSectionDescription == null ? new int[0] : extensionSectionDescription.getAttributeIds();

        int[] attributes = clusterSectionDescription == null ? new int[0] : clusterSectionDescription.getAttributeIds();

        int[] allAttributes = merge(attributes, extendedAttributes);

        AttributeDescription attributeDescription;
        FrameControlImpl frameControl;
        indent += tab;
        for (int attributeId : allAttributes) {

            // As with commands, ids also defined by the extension use the extension description
            // and the manufacturer-specific frame control.
            if (ByteUtils.contains(attributeId, extendedAttributes)) {
                attributeDescription = extensionSectionDescription.getAttributeDescription(attributeId);
                frameControl = new FrameControlImpl(false, true, !isInput, false);
            } else {
                attributeDescription = clusterSectionDescription.getAttributeDescription(attributeId);
                frameControl = new FrameControlImpl(false, false, !isInput, false);

            }

            if (attributeDescription == null) {
                util.println(indent + "No attribute description returned for attribute with id " + attributeId + ".");
                continue;
            }
            issues += validateAttribute(attributeDescription, device, endpoint, profileID, clusterID, frameControl.getFrameControlByte(), frameControl.isManufacturerSpecific() ? manCode : -1, indent);
        }

        return issues;
    }

    /**
     * Depending on the access and eventability of a particular attribute
     * description, this method tries to send a sequence of read attribute,
     * write attribute and read and write reporting commands in order to
     * validate the attribute through all possible actions.
     *
     * @param attributeDescription The description holding the current
     * attribute's details - access, type, name, id and so on.
     * @param device The device supporting the cluster, containing this current
     * attribute.
     * @param endpoint The device's endpoint supporting the cluster.
     * @param profileID The profile ID of this cluster.
     * @param clusterID The ID of the cluster containing this attribute.
     * @param indent The indentation for console output format purpose.
     * @return The number of found issues.
     */
    private int validateAttribute(AttributeDescription attributeDescription, ZigBeeDevice device, int endpoint, int profileID, int clusterID, int frameControl, int manCode, String indent) {

        int attributeAccess = attributeDescription.getAccess();
        // Extract type of access to that attribute.
        boolean readAttributeAccess = (attributeAccess & 1) != 0;
        boolean writeAttributeAccess = (attributeAccess & 2) != 0;
        boolean eventableAccess = (attributeAccess & 4) != 0;

        // Print information about the current attribute.
        util.println(indent + "Validating " + (attributeDescription.isOptional() ? "Optional" : "Mandatory") + " Attribute " + util.buildAttributeNameAndID(attributeDescription) + " ...");

        indent += tab;

        // Print the attribute access string
        util.println(indent + "Attribute access: " + (readAttributeAccess ? "R" : "") + (writeAttributeAccess ? "W" : "") + (eventableAccess ? "E" : ""));

        // Print the attribute type
        util.println(indent + "Attribute type: " + DataTypes.typeToString(attributeDescription.getType()));

        int issues = 0;

        if (!readAttributeAccess) {
            // Warn the user that this atribute is unreadable, skip it and pass
            // the control to the next attribute in the attribute description.
            util.println("No read attribute access. Skipping attribute.");
            return issues;
        }

        // If the attribute is readable, try running a read attribute command,
        // constructed on basis of the present attributes's properties.
        util.println(indent + "Reading initial attribute value...");

        // This single-element array is an out parameter, set when an unsupported attribute should
        // be skipped without counting an issue.
        boolean[] isOptionalNotSupported = new boolean[]{false};
        Object initialAttributeValue = readAttributeCommand(device, attributeDescription, endpoint, profileID, clusterID, frameControl, manCode, indent, isOptionalNotSupported);
        if (isOptionalNotSupported[0]) {
            return issues;
        }
        // A null here means the read failed for another reason and has already been reported. It
        // counts as one issue.
        if (initialAttributeValue == null) {
            // In case of an unsuccessful read the returned value is null.
            util.println(indent + "Initial attribute read failed - skipping further attribute validation.");
            issues++;
            return issues;
        }

        // Validate the retrieved value by DataTypes.validate.
        try {
            // The value read is checked against the declared type before any write, so a malformed
            // initial value stops further writes to this attribute.
            DataTypes.validate(initialAttributeValue, attributeDescription.getType());
        } catch (ValidationException e) {
            issues += util.printIssue("Problem with retrieved value for attribute.", e, indent);
            util.println(indent + "Skipping further validation of this attribute.");
            return issues;
        }

        boolean writeSuccessful = false;
        Object attributeValue = null;

        if (validateAttribitesWrite) {
            // Generate random sample value of the current attribute and try
            // running a write attribute command with it.
            try {
                attributeValue = ValidatorRandom.getSampleValue(attributeDescription, null, null);
            } catch (IllegalArgumentException e) {
                util.printIssue("Couldn't obtain random value for attribute!", e, indent, false, "Warining");
            }

            if (attributeValue != null) {
                util.println(indent + "Sending write attribute command...");

                if (printValues) {
                    Object value = attributeValue;
                    util.println(indent + "Write attribute value: " + (value instanceof byte[] ? ByteUtils.bytesToHexString((byte[]) value)
                            : value.toString()));
                }

                int writeIssues = writeAttributeCommand(device, attributeDescription, endpoint, profileID, clusterID, frameControl, manCode, indent, writeAttributeAccess, attributeValue);
                issues += writeIssues;
                writeSuccessful = writeIssues == 0;
            }
        }

        if (writeAttributeAccess && writeSuccessful) {

            util.println(indent + "Sending read attribute command...\t\t");
            Object newAttributeValue = readAttributeCommand(device, attributeDescription, endpoint, profileID, clusterID, frameControl, manCode, indent, null);
            if (newAttributeValue == null) {
                issues++;
            }
            if (!(newAttributeValue instanceof byte[])) {
                // The identify time counts down, so a smaller value is accepted.
                if (clusterID == 3 && attributeDescription.getIdentifier() == 0) {
                    // Identify time counts down on the device, so a read-back lower than the
                    // written value is accepted.
                    if (newAttributeValue != null && ((Integer) newAttributeValue).intValue() > ((Integer) attributeValue).intValue()) {
                        issues += util.printIssue("Unexpected attribute value returned by read attribute command. Expected: less than " + attributeValue + " Actual: " + newAttributeValue + ".", null, indent);
                    }
                } else if (newAttributeValue != null && !newAttributeValue.equals(attributeValue)) {
                    issues += util.printIssue("Unexpected attribute value returned by read attribute command. Expected: " + attributeValue + " Actual: " + newAttributeValue + ".", null, indent);
                }
            } else if (!ByteUtils.match((byte[]) newAttributeValue, (byte[]) attributeValue)) {
                issues += util.printIssue("Unexpected attribute value returned by read attribute command. "
                        + "Expected: " + ByteUtils.bytesToHexString((byte[]) attributeValue)
                        + " Actual: " + ByteUtils.bytesToHexString((byte[]) newAttributeValue) + ".", null, indent);
            }

            util.print(indent + "Writng back original attribute value...\t\t");

            // The original value is written back so that validation leaves the device as it found
            // it.
            issues += writeAttributeCommand(device, attributeDescription, endpoint, profileID, clusterID, frameControl, manCode, indent, writeAttributeAccess, initialAttributeValue);
        }

        // If reporting is enabled or the attribute is reportable, then send a
        // read reporting command for the attribute.
        if (sendReporting || eventableAccess) {
            util.println(indent + "Sending read reporting command...");
            AttributeReportingConfiguration reportingConfiguration = null;
            try {
                reportingConfiguration = readReportingCommand(device, attributeDescription, endpoint, profileID, clusterID, frameControl, manCode, indent, eventableAccess);
                if (reportingConfiguration == null) {
                    issues++;
                }
            } catch (Exception e) {
                issues += util.printIssue("An exception occured while sending read reporting command.", e, indent);
            }
            // If a reporting configuration has been returned by
            // the previous action, then an attempt for overwriting it should be
            // made.
            if (reportingConfiguration == null) {
                // A missing configuration is explained only for reportable attributes. For others
                // it is the expected outcome.
                if (eventableAccess) {
                    util.println(indent + "No reporting configuration returned - can't send write reporting command.");
                }
            } else {
                util.println(indent + "Sending write reporting command...");
                try {
                    issues += writeReportingCommand(device, attributeDescription, endpoint, profileID, clusterID, frameControl, manCode, indent, eventableAccess, reportingConfiguration);
                } catch (Exception e) {
                    issues += util.printIssue("An exception occured while configure reporting command.", e, indent);
                }
            }
        }
        return issues;
    }

    /**
     * Executes a Read Attribute Request and prints out the responses.
     *
     * @param device the device to which to send the request.
     * @param attributeDescription describes the attribute.
     * @param endpoint endpoint to send attribute.
     * @param clusterID ID of attribute's cluster.
     * @param indent current indentation.
     * @param isOptionalNotSupported out parameter. Used to inform the caller
     * that the attribute is not supported.
     * @return the Object representation of the obtained attribute value.
     */
    private Object readAttributeCommand(ZigBeeDevice device, AttributeDescription attributeDescription, int endpoint, int profileID, int clusterID, int frameControl, int manCode, String indent, boolean[] isOptionalNotSupported) {

        try {
            AttributeStatusRecord statusRecord = ZCLGeneralCommandsUtils.readAttribute(zclMD, device, frameControl, manCode, endpoint, profileID, clusterID, attributeDescription.getIdentifier());
            int status = statusRecord.getStatus();
            // Validate status (0 - success, 134 - unsupported attribute).
            if (status != 0) {
                // An unsupported status is accepted only for optional attributes, or for this one
                // identifier, which is downgraded to a warning. Everything else falls through as
                // an unexpected status.
                if (status == 134) {
                    if (attributeDescription.isOptional()) {
                        isOptionalNotSupported[0] = true;
                        util.println(indent + "This (optional) attribute is not supported by the device.");
                        return null;
                    } else {
                        if (65533 == attributeDescription.getIdentifier()) {
                            isOptionalNotSupported[0] = true;
                            util.printIssue("Status " + ZCLStatusEnumeration.toString(134) + " returned by the read attribute response. The device most likely supports ZCL version less than 6.", null, indent, false, "Warning");
                            return null;
                        }
                    }
                }
                // Status not SUCESS of UNSUPORED
                util.printIssue("Unexpected status returned by the read attribute response: " + ZCLStatusEnumeration.toString(status) + ". Expected " + ZCLStatusEnumeration.toString(0) + (attributeDescription.isOptional() ? " or " + ZCLStatusEnumeration.toString(134) + " (since the attribute is optional)." : "."), null, indent);
                return null;
            }

            // Print the read value.
            if (printValues) {
                Object value = statusRecord.getAttributeValue();
                util.println(indent + "Read attribute value: "
                        + (value instanceof byte[] ? ByteUtils.bytesToHexString((byte[]) value)
                                : value) + "  ");
            }
            return statusRecord.getAttributeValue();

        } catch (ZigBeeException e) {
            util.printIssue("An exception occured while trying to read attribute!", e, indent);
        } catch (ArrayIndexOutOfBoundsException e) {
            util.printIssue("ArrayIndexOutOfBoundsException due to malformed value recieved by the read attribute command.", e, indent);
        }

        return null;
    }

    /**
     * Executes a Write Attribute command and validates the returned status.
     *
     * @param device the device to which to send the request.
     * @param attributeDescription describes the attribute.
     * @param endpoint endpoint to send the request.
     * @param clusterID ID of attribute's cluster.
     * @param indent current indentation.
     * @param writeAttributeAccess whether the attribute is writable.
     * @param attributeValue Object to be send with the request.
     * @return The number of found issues.
     */
    private int writeAttributeCommand(ZigBeeDevice device, AttributeDescription attributeDescription, int endpoint, int profileID, int clusterID, int frameControl, int manCode, String indent, boolean writeAttributeAccess, Object attributeValue) {

        try {

            // A single attribute is written, so only the first status record is examined.
            AttributeStatusRecord statusRecord = ZCLGeneralCommandsUtils.writeAttributes(zclMD, device, frameControl, manCode, endpoint, profileID, clusterID, new int[]{attributeDescription.getIdentifier()}, new int[]{attributeDescription.getType()}, new Object[]{attributeValue})[0];

            int status = statusRecord.getStatus();

            if (writeAttributeAccess) {
                if (status != 0) {
                    return util.printIssue("Unexpected status returned by the read attribute response: " + ZCLStatusEnumeration.toString(statusRecord.getStatus()) + ". Expected " + ZCLStatusEnumeration.toString(0) + ".", null, indent);
                }
                return 0;

            } else if (status == 136) {
                // Read only attribute.
                util.println(indent + "Returned status " + ZCLStatusEnumeration.toString(status));
                return 0;
            } else {
                return util.printIssue("Unexpected status returned by the read attribute response: " + ZCLStatusEnumeration.toString(status) + ". Expected " + ZCLStatusEnumeration.toString(136) + ".", null, indent);
            }

        } catch (ZigBeeException e) {
            return util.printIssue("An exception occured while trying to write attribute.", e, indent);
        } catch (ArrayIndexOutOfBoundsException e) {
            return util.printIssue("ArrayIndexOutOfBoundsException due to malformed value recieved by the read attribute command.", e, indent);
        }
    }

    /**
     * Sends a read reporting configuration command to the device and
     * validates the returned status.
     *
     * @param device The device to send a message through.
     * @param attributeDescription The description comprising all information
     * about the current attribute being reported.
     * @param endpoint The endpoint to send a message through.
     * @param profileID The profile ID to send a message through.
     * @param clusterID The cluster ID in which the attribute resides.
     * @param eventableAccess Specifies, whether the attribute is reportable.
     * @param indent The indentation for console output format purpose.
     * @return The returned reporting configuration, or null on failure.
     */
    private AttributeReportingConfiguration readReportingCommand(ZigBeeDevice device, AttributeDescription attributeDescription, int endpoint, int profileID, int clusterID, int frameControl, int manCode, String indent, boolean eventableAccess) {

        AttributeReportingConfiguration reportingConfiguration = null;
        // This starts at a non-success value that is neither 0 nor 140. If a ZCLException is
        // swallowed for a non-reportable attribute, the status stays 1 and the check below reports
        // it instead of passing silently.
        int status = 1;

        try {

            reportingConfiguration = ZCLGeneralCommandsUtils.readReporting(zclMD, device, endpoint, profileID, clusterID, frameControl, manCode, attributeDescription.getIdentifier(), 0);
            status = reportingConfiguration.getStatus();

        } catch (ZigBeeException e) {
            util.printIssue("An error occured while sending the read reporting command.", e, indent);
            return null;
        } catch (ZCLException e) {
            if (eventableAccess) {
                util.printIssue("ZCLException due to read reporting response status not being " + ZCLStatusEnumeration.toString(0) + ".", e, indent);
                return null;
            }
        }

        // Status 0 - success, 140 - unreportable attribute.
        if (eventableAccess) {
            // A reportable attribute may answer 0 or 140, while a non-reportable one must answer
            // 140.
            if (status != 0 && status != 140) {
                util.printIssue("Unexpected status returned by read attribute configuration. Expected " + ZCLStatusEnumeration.toString(0)
                        + " or " + ZCLStatusEnumeration.toString(140) + ". Recieved: "
                        + ZCLStatusEnumeration.toString(status), null, indent);
                return null;
            }
        } else {
            if (status != 140) {
                util.printIssue("Unexpected status returned by read attribute configuration. Expected "
                        + ZCLStatusEnumeration.toString(140), null, indent);
                return null;
            }
        }

        return reportingConfiguration;
    }

    /**
     * Performs configure reporting command for its device, endpoint and cluster
     * attribute.
     *
     * @param device The device for which the command is performed.
     * @param attributeDescription The desctiption of the currently reported
     * attribute.
     * @param endpoint The endpoint ID of the local or remote device
     * @param profileID The profile ID of the local or remote device
     * @param clusterID The cluster to which the attribute belongs.
     * @param eventableAccess Specifies, whether a ZCLException counts as an
     * issue.
     * @param indent The indentation for console output format purpose.
     * @return The number of found issues.
     */
    private int writeReportingCommand(ZigBeeDevice device, AttributeDescription attributeDescription, int endpoint, int profileID, int clusterID, int frameControl, int manCode, String indent, boolean eventableAccess, AttributeReportingConfiguration reportingConfiguration) {

        int issues = 0;
        if (reportingConfiguration != null) {
            try {

                // Discrete data types are configured without a reportable change; all other types
                // pass the change taken from the read configuration.
                if (DataTypes.isDescreteDataType(attributeDescription.getType())) {
                    ZCLGeneralCommandsUtils.configureReporting(zclMD, device, -1, endpoint, profileID, clusterID, frameControl, manCode, attributeDescription.getIdentifier(), attributeDescription.getType(), reportingConfiguration.getMinReportingInterval(), reportingConfiguration.getMaxReportingInterval());
                } else {
                    ZCLGeneralCommandsUtils.configureReporting(zclMD, device, -1, endpoint, profileID, clusterID, frameControl, manCode, attributeDescription.getIdentifier(), attributeDescription.getType(), reportingConfiguration.getMinReportingInterval(), reportingConfiguration.getMaxReportingInterval(), reportingConfiguration.getReportableChange());
                }
            } catch (ZigBeeException e) {
                issues += util.printIssue("An error occured while sending the configure reporting command.", e, indent);
                return issues;
            } catch (ZCLException e) {
                // For a non-reportable attribute a ZCLException is tolerated and falls through to
                // return 0.
                if (eventableAccess) {
                    issues += util.printIssue("Exception while sending write reporting command.", e, indent);
                    return issues;
                }
            } catch (IllegalArgumentException e) {
                issues += util.printIssue("Exception while sending write reporting command.", e, indent);
                return issues;
            }
            return 0;
        }
        return 0;
    }

}
