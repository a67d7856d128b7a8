/*
 * Sends general cluster commands to one endpoint of a device and turns the replies into result
 * objects: reading and writing attributes, discovering attributes, and reading or configuring
 * attribute reporting. Each worker method takes string encodings from the device's
 * InternalDescriptor and builds the command parameters as nested Object arrays. It encodes them
 * with ZCLFrameParser.createZCLFrame, wraps the frame in a ZigBeeMessageImpl addressed by IEEE and
 * network address, and sends it through the coordinator connection's transmit service. Only the
 * no-response write is sent without blocking. The command id of the reply frame picks how it is
 * parsed: a default response (id 11) is checked, and the expected response is decoded into
 * AttributeStatusRecord or AttributeReportingConfiguration values. Most public overloads only
 * supply frame control 0 and manufacturer code -1 before delegating, and the class keeps no state
 * apart from its logger.
 */
package com.zalnoren.mbs.services.zigbee.zcl.utils;

import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides utility methods for ZCL General Commands.
 */

public class ZCLGeneralCommandsUtils {
    
    /**
     * Direction constants whose values match the literals written into configure reporting records
     * below: 0 in the report configurations and 1 in the timeout configuration.
     */
    public static final int REPORT = 0;
    public static final int RECEIVE_REPORT = 1;
    
    /**
     * Used only to warn when a recovery reconfiguration for a coordinator endpoint fails inside
     * the configureReporting methods.
     */
    private static final Log log = new Log(ZCLGeneralCommandsUtils.class);


    /**
     * Read a single attribute
     * 
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param id
     * @return AttributeStatusRecord
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord readAttribute(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice, 
                                                      int ep, int profileId, int clusterID, int id) 
                                                      throws ZigBeeException {
        // Supplies frame control 0 and manufacturer code -1, the same defaults every short
        // overload in this class passes on.
        return readAttribute(zclMetaDataService, zigbeeDevice, 0, -1, ep, profileId, clusterID, id);
    }

    /**
     * @param zigbeeDevice
     * @param frameControl
     * @param manCode
     * @param ep
     * @param profileId
     * @param clusterID
     * @param id
     * @return AttributeStatusRecord
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord readAttribute(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice, 
                                                      int frameControl, int manCode, 
                                                      int ep, int profileId, int clusterID, int id) 
                                                      throws ZigBeeException {
        // The single id is wrapped in a one-element array, so the read goes out as a normal
        // multi-attribute read with one entry.
        AttributeStatusRecord[] values = readAttributes(zclMetaDataService, zigbeeDevice, 
                frameControl, manCode, ep, profileId, clusterID, new int[] {id});
        // readAttributes either throws or returns an array. An empty record list in the response
        // therefore reaches this method as a zero-length array and is returned as null, not as an
        // exception.
        if (values != null && values.length > 0) {
            // The first record is returned as it is; its attribute id is not compared with the
            // requested id.
            return values[0];
        }
        return null;
    }    
    
    /**
     * Read a set of attributes in a single command; attributes missing from
     * its response are read one by one.
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param ids
     * @return AttributeStatusRecord array
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord[] readAttributesSeparate(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice, 
                                                                 int ep, int profileId, int clusterID, int[] ids) 
                                                                 throws ZigBeeException {
        // Stays null when the batch read below fails with one of the tolerated statuses. Every id
        // then falls through to a single read.
        AttributeStatusRecord[] attribs = null;
        
        // The batch read is tried first so that attributes answered together cost one round trip.
        // Missing ones are fetched afterwards.
        try{
            attribs = readAttributes(zclMetaDataService, zigbeeDevice, ep, profileId, clusterID, ids);
        } catch(ZigBeeException e){
            // Only statuses -6 and -2 are absorbed here; any other status is rethrown to the
            // caller unchanged. readAttributes throws -6 when the blocking send returns no
            // response.
            int status = e.getStatus();
            if(-6 != status &&
                    -2 != status){
                throw e;
            }
        }
        
        // Treating a failed batch as zero records lets the loop below send one single read per id
        // instead of failing.
        int lnAttribs = attribs == null ? 0 : attribs.length;
        
        // The result has exactly one slot per requested id, in the caller's order, whatever order
        // the device used in its response.
        AttributeStatusRecord[] records = new AttributeStatusRecord[ids.length];
        
        for (int i = 0; i < ids.length; i++) {
            AttributeStatusRecord record = null;

            // The scan does not stop at the first match. If the device repeats an attribute id,
            // the last matching record wins.
            for (int j = 0; j < lnAttribs; j++) {
                if (attribs[j].getAttributeId() == ids[i]) {
                    record = attribs[j];
                }
            }

            // Example: for ids {5, 7, 9}, if the batch response holds records for 5 and 9, only id
            // 7 triggers a second request. Errors from that request propagate, and a null result
            // leaves that slot null.
            if (null == record) {
                record = readAttribute(zclMetaDataService, zigbeeDevice, ep, profileId, clusterID, ids[i]);
            }
            
            records[i] = record;
        }

        return records;
    }
    
    /**
     * Read the specified attributes at once in a single command, using the
     * default frame control and no manufacturer code.
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param ids
     * @return AttributeStatusRecord array
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord[] readAttributes(ZCLMetaDataService zclMetaDataService,
                                                         ZigBeeDevice zigbeeDevice, int ep, int profileId, 
                                                         int clusterID, int[] ids) 
                                                         throws ZigBeeException {
       // Delegates with frame control 0 and manufacturer code -1.
       return readAttributes(zclMetaDataService, zigbeeDevice, 0, -1, ep, profileId, clusterID, ids);
    }
    
    /**
     * Read the specified attributes at once in a single command
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param frameControl
     * @param manCode
     * @param ep
     * @param profileId
     * @param clusterID
     * @param ids
     * @return AttributeStatusRecord array
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord[] readAttributes(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                                         int frameControl, int manCode, 
                                                         int ep, int profileId, 
            int clusterID, int[] ids) throws ZigBeeException {
        // Looks up general command 0 in request form; every request lookup in this class passes
        // true, and every response lookup passes false.
        CommandDescription readCmd = ZCLUtils.getGeneralCommandDescription(
                zclMetaDataService, true, 0);
        // Each id is boxed, because the frame parser takes its field values as Objects.
        Object[] list = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            list[i] = new Integer(ids[i]);
        }

        // The whole id list is the single parameter of the command, so it is wrapped once more in
        // an outer array.
        Object[] params = new Object[] {list};
        // A device without an internal descriptor leaves both encodings null. They are passed to
        // the frame parser and response parser as null.
        InternalDescriptor iDescriptor = zigbeeDevice.getInternalDescriptor();
        String octetStringEncoding = null;
        String charStringEncoding = null;
        if (iDescriptor != null) {
            octetStringEncoding = iDescriptor.getOctetStringEncoding();
            charStringEncoding = iDescriptor.getCharStringEncoding();
        }
        
        // Frame control and manufacturer code go straight into the frame header built by the
        // parser.
        ZCLFrame frame = ZCLFrameParser.createZCLFrame(zclMetaDataService, readCmd, 
                params, frameControl, manCode, octetStringEncoding, charStringEncoding);
        // The message is addressed by both the 64-bit IEEE address and the network address. The
        // final argument is 1 in every message this class builds.
        ZigBeeMessage zbRequest = new ZigBeeMessageImpl(zigbeeDevice.getIEEEAddress(),
                zigbeeDevice.getNetworkAddress(), ep, profileId, clusterID, frame,
                1);

        // Blocks until a reply arrives or the transmit service gives up. A null result means no
        // reply was received.
        ZigBeeMessage zbResponse = zigbeeDevice.getCoordinatorConnection()
                .getTransmitService().sendZigBeeMessageBlocking(zbRequest);

        // Status -6 marks a missing reply; readAttributesSeparate treats this status as
        // recoverable.
        if (zbResponse == null) {
            throw new ZigBeeException(-6,
                    "No read attributes response received from zbDevice : " + zigbeeDevice);
        }

        ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();

        // The reply's command id decides the parsing: 11 and 1 are handled, and anything else is
        // an error.
        int cmdId = rspFrame.getCommandIdentifier();
        // A default response never counts as success here. It is parsed only so its contents can
        // be placed in the exception message, and the method throws with status -4.
        if (cmdId == 11) { // default response
            CommandDescription rspCmd = ZCLUtils.getGeneralCommandDescription(
                    zclMetaDataService, false, cmdId);
            
            Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService, 
                    rspCmd, rspFrame, octetStringEncoding, charStringEncoding);
          
            throw new ZigBeeException(-4, 
                    "Read Attributes Response was expected while got: " + ZCLUtils.toStringDefaultResponse(rspPayload));
        } else
        if (cmdId == 1) { // read attributes response
            CommandDescription rspCmd = ZCLUtils.getGeneralCommandDescription(
                    zclMetaDataService, false, cmdId);

            Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService, 
                    rspCmd, rspFrame, octetStringEncoding, charStringEncoding);
        // [attributeId, status, type, value]
            Object[] rspList = (Object[]) rspPayload[0];

            // One output record per response entry, in the device's order, which need not match
            // the order of the requested ids.
            AttributeStatusRecord[] attributes = new AttributeStatusRecord[rspList.length];


            for (int i = 0; i < rspList.length; i++) {
                Object[] record = (Object[]) rspList[i];

                 // Status is at index 1 of each entry. Only a zero status carries a type and
                 // value, so other entries become records with just status and attribute id.
                 int status = ((Integer) record[1]).intValue();
                 if(status == 0){
                     // For a successful entry, index 0 is the attribute id, index 2 the data type
                     // and index 3 the decoded value object.
                     attributes[i] = AttributeStatusRecord.getReadAttributeStatusRecord(status, 
                             ((Integer) record[0]).intValue(), ((Integer) record[2]).intValue(), record[3]);
                 }else{
                     attributes[i] = AttributeStatusRecord.getAttributeStatusRecord(status, 
                             ((Integer) record[0]).intValue());
                 }
            }

            return attributes;
        } else {
            // Any reply other than a default response or read response is rejected with status -4.
            throw new ZigBeeException(-4, 
                    "Unexpected General Command Id returned " + cmdId);
        }
    }
    
    /**
     * Provide a list of attributes of an endpoint along with their data types. A
     * Discover attributes commands is sent to the device endpoint and its
     * response is parsed to get the information about its attributes.
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param startId
     * @param maxCount
     * @param discoveryComplete Will store whether the discovery process is
     *     completed. This information is received from the discover attributes
     *     response.
     * @return AttributeStatusRecord array
     * @throws ZigBeeException
     */
    private static AttributeStatusRecord[] discoverAttributes(ZCLMetaDataService zclMetaDataService, 
                                                              ZigBeeDevice zigbeeDevice, int ep, int profileId, 
                                                              int clusterID, int startId, int maxCount,
                                                              boolean[] discoveryComplete) 
                                                              throws ZigBeeException {
        // Fetches the description for general command 12, the discover request that this method
        // sends.
        CommandDescription discoverAttributes = ZCLUtils.getGeneralCommandDescription(
                zclMetaDataService, true, 12);
        
        // Encodings are taken from the descriptor as in the other methods, or left null when there
        // is none.
        InternalDescriptor iDescriptor = zigbeeDevice.getInternalDescriptor();
        String octetStringEncoding = null;
        String charStringEncoding = null;
        if (iDescriptor != null) {
            octetStringEncoding = iDescriptor.getOctetStringEncoding();
            charStringEncoding = iDescriptor.getCharStringEncoding();
        }

        // The request carries the first attribute id to list and the largest number of entries the
        // device may return.
        Object[] params = new Object[2];
        params[0] = new Integer(startId);
        params[1] = new Integer(maxCount);

        //send a discovery command and get its response
        ZCLFrame frame = ZCLFrameParser.createZCLFrame(zclMetaDataService, 
                discoverAttributes, params, 0, octetStringEncoding, charStringEncoding);
        // Built the same way as the other requests. Note that the frame above uses the
        // createZCLFrame overload that takes frame control 0 and no manufacturer code.
        ZigBeeMessage zbRequest = new ZigBeeMessageImpl(zigbeeDevice.getIEEEAddress(),
                zigbeeDevice.getNetworkAddress(), ep, profileId, clusterID, frame,
                1);

        // Blocking send; a null result becomes error -6 just below.
        ZigBeeMessage zbResponse = zigbeeDevice.getCoordinatorConnection()
                .getTransmitService().sendZigBeeMessageBlocking(zbRequest);

        if (zbResponse == null) {
            throw new ZigBeeException(-6,
                    "No response to discover attributes command was received for zbDevice : "
                            + zigbeeDevice);
        }

        ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();
        // A default response is checked in two steps. Its echoed command id (payload index 0) must
        // be 12, or error -11 is thrown. Its status (index 1) must be 0, or error -14 names the
        // device by its hex IEEE address.
        if (rspFrame.getCommandIdentifier() == 11) {
            CommandDescription defaultRsp = ZCLUtils.getGeneralCommandDescription(
                    zclMetaDataService, false, 11);

            Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService,
                    defaultRsp, rspFrame, octetStringEncoding, charStringEncoding);

            // Index 0 of the default response payload is the command id it answers, and index 1 is
            // the status; the other methods here read the status the same way.
            int rspCommandId = (((Integer) rspPayload[0])).intValue();
            int rspStatus = (((Integer) rspPayload[1])).intValue();
            if(rspCommandId != 12){
                throw new ZigBeeException(
                        -11,
                        "No response for discover attributes command");
            }
            
            if(rspStatus != 0){
                throw new ZigBeeException(
                        -14,
                        "Discover attributes command is not supported by "
                        + ByteUtils.bytesToHexString(
                                zigbeeDevice.getIEEEAddress()));
            }
        }

        // When the default response passes both checks, execution continues here with the same
        // frame, which is parsed as a discover response (command 13) like any other reply.
        CommandDescription discoverAttributesRsp = ZCLUtils
                .getGeneralCommandDescription(zclMetaDataService, false,
                        13);

        Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService, 
                discoverAttributesRsp, rspFrame, octetStringEncoding, charStringEncoding);

        // Writes the completion flag into the caller's one-element array, an out-parameter that
        // drives the paging loop in the public overload.
        discoveryComplete[0] = ((Boolean) rspPayload[0]).booleanValue();

        // Index 1 of the payload is the list of discovered entries, each holding an attribute id
        // and a data type.
        Object[] rspList = (Object[]) rspPayload[1]; // [] attributeId, type

        AttributeStatusRecord[] attributes = new AttributeStatusRecord[rspList.length];

        for (int i = 0; i < rspList.length; i++) {
            Object[] record = (Object[]) rspList[i];

            // Discover records carry only id and type; there is no status or value for them.
            attributes[i] = AttributeStatusRecord.getDiscoverAttributeStatusRecord(
                    (Integer) record[0], (Integer) record[1]);
        }

        return attributes;
    }
    
    /**
     * Discover all supported attributes of a cluster with given number of maximum attributes per command.
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param maxCount Maximum attributes to be returned in one command.
     * @return AttributeStatusRecord array
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord[] discoverAttributes(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                                             int ep, int profileId, int clusterID, int maxCount) 
                                                             throws ZigBeeException{
        // One-element array so that the private discoverAttributes can hand back the completion
        // flag together with its record array.
        boolean[] discoveryComplete = new boolean[1];
        // Discovery starts from attribute id 0 and pages upwards.
        int startId = 0;
        List discoveredAttributesList = new ArrayList();
        // The loop ends when a response sets the completion flag or holds no records; each
        // response is requested from the id after the last one received.
        while(false == discoveryComplete[0]){
            AttributeStatusRecord[] records = discoverAttributes(zclMetaDataService, zigbeeDevice, ep, profileId, 
                    clusterID, startId, maxCount, discoveryComplete);
            
            for (int i = 0; i < records.length; i++) {
                discoveredAttributesList.add(records[i]);
            }
            
            // Stops even if the device never reports completion. Without this check, an empty page
            // with the flag unset would repeat the same request forever.
            if (records.length == 0) {
                break;
            }
            // The next page starts just after the last id received. Example: with maxCount 12, a
            // page ending at id 0x000B makes the next request start at 0x000C. This assumes the
            // device lists ids in ascending order.
            startId = records[records.length - 1].getAttributeId() + 1;
        }
        
        // Records are copied out in the order they were collected across all pages.
        AttributeStatusRecord[] discoveredAttributes = new AttributeStatusRecord[discoveredAttributesList.size()];
        discoveredAttributesList.toArray(discoveredAttributes);
        
        return discoveredAttributes;
    }
    
    /**
     * Discover all supported attributes of a cluster with maximum 12 attributes per command.
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @return AttributeStatusRecord array
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord[] discoverAttributes(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                                             int ep, int profileId, int clusterID) 
                                                             throws ZigBeeException{
        // Pages with at most 12 attributes per discover command.
        return discoverAttributes(zclMetaDataService, zigbeeDevice, ep, profileId, clusterID, 12);
    }

    /**
     * Get the reporting settings for a single attribute.
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param attributeId
     * @param direction
     * @return AttributeReportingConfiguration.
     * @throws ZigBeeException
     */
    public static AttributeReportingConfiguration readReporting(ZCLMetaDataService zclMetaDataService, 
                                                                ZigBeeDevice zigbeeDevice, 
                                                                int ep, int profileId, int clusterID, int attributeId,
                                                                int direction)
                                                                throws ZigBeeException, ZCLException {
        // Note the parameter order of the delegate: clusterID comes before frame control 0 and
        // manufacturer code -1, and only then attributeId and direction.
        return readReporting(zclMetaDataService, zigbeeDevice, ep, profileId, clusterID, 0, -1, attributeId, direction);
    }
    
    /**
     * Get the reporting settings for a single attribute
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param frameControl
     * @param manCode
     * @param attributeId
     * @param direction
     * @return AttributeReportingConfiguration.
     * @throws ZigBeeException
     */
    public static AttributeReportingConfiguration readReporting(ZCLMetaDataService zclMetaDataService, 
                                                                ZigBeeDevice zigbeeDevice,
                                                                int ep, int profileId, int clusterID,
                                                                int frameControl, int manCode, 
                                                                int attributeId, int direction)
                                                                throws ZigBeeException, ZCLException{
        // Encodings come from the descriptor, or stay null when there is none.
        InternalDescriptor iDescriptor = zigbeeDevice.getInternalDescriptor();
        String octetStringEncoding = null;
        String charStringEncoding = null;
        if (iDescriptor != null) {
            octetStringEncoding = iDescriptor.getOctetStringEncoding();
            charStringEncoding = iDescriptor.getCharStringEncoding();
        }
        
        // Fetches general command 8 in request form, the read reporting request built below.
        CommandDescription readRepCmd = ZCLUtils.getGeneralCommandDescription(
                zclMetaDataService, true, 8);

        // A single record with direction and attribute id, wrapped in a one-entry list; only one
        // attribute can be queried per call.
        Object[] record = new Object[2]; // direction, attribute id
        record[0] = new Integer(direction);
        record[1] = new Integer(attributeId);
        Object[] list = new Object[1];
        list[0] = record;

        Object[] params = new Object[] { list };
        ZCLFrame frame;
        // Frame building failures are rethrown as ZCLException with the original as cause, so
        // callers get the ZCL exception type declared by this method.
        try{
            frame = ZCLFrameParser.createZCLFrame(zclMetaDataService, 
                    readRepCmd, params, frameControl, manCode, octetStringEncoding, charStringEncoding);
        } catch (ZigBeeException e){
            throw (ZCLException) new ZCLException(e.getMessage()).initCause(e);
        }
        
        ZigBeeMessage zbRequest = new ZigBeeMessageImpl(zigbeeDevice.getIEEEAddress(),
                zigbeeDevice.getNetworkAddress(), ep, profileId, clusterID, frame,
                1);

        ZigBeeMessage zbResponse = zigbeeDevice.getCoordinatorConnection()
                .getTransmitService().sendZigBeeMessageBlocking(zbRequest);
        // A missing reply is reported as ZigBeeException -6, not as ZCLException.
        if (zbResponse == null) {
            throw new ZigBeeException(-6,
                    "No read reporting configuration response received from zbDevice : "
                            + zigbeeDevice);
        }

        ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();

        int cmdId = rspFrame.getCommandIdentifier();
        // Command 9 is the expected read reporting response; its payload is parsed with the
        // matching response description.
        if (cmdId == 9) {
            CommandDescription readRepRsp = ZCLUtils.getGeneralCommandDescription(
                    zclMetaDataService, false, 9);

            Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService, 
                    readRepRsp, rspFrame, octetStringEncoding, charStringEncoding);

            Object[] rspList = (Object[]) rspPayload[0]; // [] status, direction, attributeId, type, min, max, chang
            // Only the first response record is used; extra records are ignored, and an empty list
            // fails with an index exception.
            Object[] rspRecord = (Object[]) rspList[0]; // status, direction, attributeId, type, min, max, chang
            int status = 0;
            // A missing status value is treated as a malformed reply, error -4.
            Integer statusI = (Integer) rspRecord[0];
            if(statusI != null){
                status = statusI.intValue();
            } else {
                throw new ZigBeeException(-4, "Null value for status!");
            }

            // A non-zero status becomes a ZCLException carrying that status and its name from
            // ZCLStatusEnumeration.
            if(status != 0){
                throw new ZCLException(status, "Unsuccessfull status received: " + ZCLStatusEnumeration.toString(status));
            } 

            AttributeReportingConfiguration readReportingRecord = 
                new AttributeReportingConfiguration();
            // Only reached with status 0, so the stored status is always 0.
            readReportingRecord.setStatus(status); // status
            readReportingRecord.setDirection(((Integer) rspRecord[1]).intValue()); // direction
            readReportingRecord.setAttributeId(((Integer) rspRecord[2]).intValue());
            // The branch uses the direction the caller asked for, not the direction echoed in the
            // response at index 1.
            if (direction == 0) {
                readReportingRecord.setAttributeDataType(((Integer) rspRecord[3]).intValue());
                readReportingRecord.setMinReportingInterval(((Integer) rspRecord[4]).intValue());
                readReportingRecord.setMaxReportingInterval(((Integer) rspRecord[5]).intValue());
                // A reportable change value is copied only for non-discrete data types, and only
                // when the record actually has a seventh element.
                if (!DataTypes.isDescreteDataType(readReportingRecord.getAttributeDataType()) && rspRecord.length > 6) {
                    readReportingRecord.setReportableChange(rspRecord[6]);
                }
            } else {
                // For the timeout direction the value is taken from index 3 of the response
                // record.
                readReportingRecord.setTimeoutPeriod(((Integer) rspRecord[3]).intValue());
            }

            return readReportingRecord;
        } else
            if (cmdId == 11){
                // A default response means the device rejected the request; its status (payload
                // index 1) is thrown as a ZCLException.
                CommandDescription defaultRsp = ZCLUtils.getGeneralCommandDescription(
                        zclMetaDataService, false, 11);
                Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService,
                        defaultRsp, rspFrame, octetStringEncoding, charStringEncoding);
                int status = ((Integer) rspPayload[1]).intValue();
                
                throw new ZCLException(status);
            } else {
                // Any other command id is reported with the whole response message in the text.
                throw new ZCLException(
                        "Read reporting command returned a response with unexpected command id: "
                        + zbResponse);
            }
    }

    /**
     * Configure the reporting for a discrete attribute.
     * 
     * @param zclMetaDataService 
     * @param zigbeeDevice
     * @param endpoint
     * @param profileId
     * @param clusterID
     * @param aid
     * @param dataType
     * @param minRepInterval
     * @param maxRepInterval
     * @throws ZigBeeException
     */
    public static void configureReporting(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                          int endpoint, int profileId, int clusterID, int aid, int dataType, 
                                          int minRepInterval, int maxRepInterval)
                                          throws ZigBeeException, ZCLException{
        // Source endpoint -1 means no explicit source endpoint is set on the message. It also
        // enables the insufficient-space recovery in the full method.
        configureReporting(zclMetaDataService, zigbeeDevice, -1, endpoint, profileId, clusterID, aid, dataType, 
                minRepInterval, maxRepInterval);
    }

    /**
     * Configure the reporting for a discrete attribute.
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param srcEndpoint Source endpoint to be used when calling service API to send command
     * @param destEndpoint
     * @param profileId
     * @param clusterID
     * @param aid
     * @param dataType
     * @param minRepInterval
     * @param maxRepInterval
     * @throws ZigBeeException
     */
    private static void configureReporting(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                           int srcEndpoint, int destEndpoint, int profileId, int clusterID, int aid, int dataType, 
                                           int minRepInterval, int maxRepInterval)
                                           throws ZigBeeException, ZCLException{
        // Adds frame control 0 and manufacturer code -1 and keeps the source endpoint as given.
        configureReporting(zclMetaDataService, zigbeeDevice, srcEndpoint, destEndpoint, profileId, clusterID, 0, -1,
                aid, dataType, minRepInterval, maxRepInterval);
    }
    
    
    /**
     * Configure the reporting for a discrete attribute.
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param srcEndpoint
     * @param destEndpoint
     * @param profileId
     * @param clusterID
     * @param frameControl
     * @param manCode
     * @param aid
     * @param dataType
     * @param minRepInterval
     * @param maxRepInterval
     * @throws ZigBeeException
     */
    public static void configureReporting(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                          int srcEndpoint, int destEndpoint, int profileId, int clusterID, 
                                          int frameControl, int manCode, 
                                          int aid, int dataType, 
                                          int minRepInterval, int maxRepInterval)
                                          throws ZigBeeException, ZCLException{
        // Fetches general command 6 in request form; all configureReporting variants send this
        // command.
        CommandDescription configureReporting = ZCLUtils.getGeneralCommandDescription(
                zclMetaDataService, true, 6);
        // Only discrete types are accepted, because this record has no reportable change field;
        // other types must use the overload that takes reportableChange. The check runs before
        // anything is sent.
        if (!DataTypes.isDescreteDataType(dataType)) {
            throw new IllegalArgumentException(
                    "This method is only for discrete data types!");
        }
        
        InternalDescriptor iDescriptor = zigbeeDevice.getInternalDescriptor();
        String octetStringEncoding = null;
        String charStringEncoding = null;
        if (iDescriptor != null) {
            octetStringEncoding = iDescriptor.getOctetStringEncoding();
            charStringEncoding = iDescriptor.getCharStringEncoding();
        }
        
        // Direction 0, then attribute id, data type, and the minimum and maximum reporting
        // intervals, as a single-entry list.
        Object[] record = new Object[5]; // direction, attributeId, type, min, max
        record[0] = new Integer(0);
        record[1] = new Integer(aid);
        record[2] = new Integer(dataType);
        record[3] = new Integer(minRepInterval);
        record[4] = new Integer(maxRepInterval);
        Object[] list = new Object[1];
        list[0] = record;

        Object[] params = new Object[] { list };
        ZCLFrame frame;
        // Encoding failures are converted to ZCLException, keeping the original as cause.
        try {
            frame = ZCLFrameParser.createZCLFrame(zclMetaDataService, 
                    configureReporting, params, frameControl, manCode,
                    octetStringEncoding, charStringEncoding);
        } catch (ZigBeeException e){
            throw (ZCLException) new ZCLException(e.getMessage()).initCause(e);
        }
        
        // Addressed to the destination endpoint on the device.
        ZigBeeMessage zbRequest = new ZigBeeMessageImpl(zigbeeDevice
                .getIEEEAddress(), zigbeeDevice.getNetworkAddress(),
                destEndpoint, profileId, clusterID, frame,
                1);
        // Only a positive source endpoint overrides the message's default; -1 leaves it unset.
        if(srcEndpoint > 0){
            zbRequest.setSourceEndpoint(srcEndpoint);
        }

        ZigBeeMessage zbResponse = zigbeeDevice.getCoordinatorConnection()
                .getTransmitService().sendZigBeeMessageBlocking(zbRequest);

        // No reply becomes error -6.
        if (zbResponse == null) {
            throw new ZigBeeException(-6,
                    "No response received for zbDevice : " + zigbeeDevice);
        }
        ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();

        int cmdId = rspFrame.getCommandIdentifier();
        // Command 7 is the expected configure reporting response.
        if (cmdId == 7) {
            CommandDescription confRepRsp = ZCLUtils.getGeneralCommandDescription(
                    zclMetaDataService, false, cmdId);

            Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService,
                    confRepRsp, rspFrame, octetStringEncoding, charStringEncoding);

            Object[] rspList = (Object[]) rspPayload[0]; //[] status, direction, attributeId
            // Only the first status record is examined, since exactly one attribute was
            // configured.
            Object[] rspRecord = (Object[]) rspList[0]; //status, direction, attributeId
            Integer statusI = (Integer) rspRecord[0]; //status
            // A missing status is treated as a malformed reply, error -4.
            if(statusI == null){
                throw new ZigBeeException(-4, "Null value for status!");
            }
            
            // insufficient space: reset the reporting towards the other coordinator endpoints, then retry
            if ((statusI.intValue() == 137) && 
                    (srcEndpoint == -1)) {
                // Set when at least one reset toward another coordinator endpoint succeeds.
                boolean successfullyFixed = false;
                // The coordinator endpoint the reply arrived at, which is treated as the one the
                // failed request came from. It is skipped in the reset loop and used again for the
                // final retry.
                int excludeCoordinatorEndpoint = zbResponse.getDestinationEndpoint();
                NodeDiscoveryService nodeDiscoveryService = zigbeeDevice.getCoordinatorConnection().getNodeDiscoveryService();
                // The coordinator device is looked up by its network address through node
                // discovery to get its active endpoints.
                ZigBeeDevice coordinator = nodeDiscoveryService.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);
                int[] coordinatorEndpoints = coordinator.getActiveEndpoints();

                // Example: with coordinator endpoints {1, 2, 3} and the reply arriving at 1, the
                // configuration is resent with sources 2 and 3, then retried from 1.
                for (int i = 0; i < coordinatorEndpoints.length; i++) {
                    if (coordinatorEndpoints[i] != excludeCoordinatorEndpoint) {
                        try {
                            // Each reset passes an explicit positive source endpoint and 0xffff in
                            // place of the maximum interval. Because srcEndpoint is then not -1,
                            // these nested calls never reach this recovery block again, which
                            // keeps the recursion one level deep.
                            configureReporting(zclMetaDataService, zigbeeDevice, coordinatorEndpoints[i], destEndpoint, profileId,
                                    clusterID, frameControl, manCode, aid, dataType, minRepInterval, 0xffff);
                            successfullyFixed = true;
                        } catch (Throwable ex) {
                            // A failed reset is logged and the loop continues with the next
                            // endpoint; Throwable also catches runtime errors from the nested
                            // call.
                            log.warning("Try to reset configure reporting for endpoint " + destEndpoint 
                                    + " of device " + zigbeeDevice, ex);
                        }
                    }
                }

                // The retry uses the original maximum interval and an explicit source endpoint.
                // Any exception it throws reaches the caller. If no reset succeeded, execution
                // falls to the status check below, which throws ZCLException with status 137.
                if (successfullyFixed) {
                    //fix the problem with insufficient space resource
                    configureReporting(zclMetaDataService, zigbeeDevice, excludeCoordinatorEndpoint, destEndpoint, profileId,
                            clusterID, frameControl, manCode, aid, dataType, minRepInterval, maxRepInterval);
                    return;
                }
            }
            
            // Any remaining non-zero status, including 137 when the caller gave an explicit source
            // endpoint, is thrown as ZCLException.
            if(statusI.intValue() != 0){                
                throw new ZCLException(statusI.intValue());
            }
            
            //successfully reporting
            return;
        } else if (cmdId == 11) {
            // A default response carries the failure status at payload index 1, which is thrown as
            // ZCLException.
            CommandDescription rspCmd = ZCLUtils.getGeneralCommandDescription(
                    zclMetaDataService, false, cmdId);
            Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService, 
                    rspCmd, rspFrame, octetStringEncoding, charStringEncoding);

            int status = ((Integer) rspPayload[1]).intValue();

            throw new ZCLException(status);
        } else
        throw new ZigBeeException(-4, 
                "Unexpected command id received in payload: " + 
                ByteUtils.bytesToHexString(rspFrame.getFrameData(), 0, rspFrame.getFrameData().length));
    }

    /**
     * Configure the reporting for an analogue attribute
     * 
     * @param clusterID
     * @param profileId
     * @param destEndpoint
     * @param aid
     * @param dataType
     * @param minRepInterval
     * @param maxRepInterval
     * @param reportableChange
     * @throws ZigBeeException
     */
    public static void configureReporting(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                          int destEndpoint, int profileId,
                                          int clusterID, int aid, int dataType, int minRepInterval,
                                          int maxRepInterval, Object reportableChange)
                                          throws ZigBeeException, ZCLException{
        // Source endpoint -1: no explicit source, and insufficient-space recovery enabled.
        configureReporting(zclMetaDataService, zigbeeDevice, -1, destEndpoint, profileId, clusterID, aid, 
                dataType, minRepInterval, maxRepInterval, reportableChange);
    }

    /**
     * Configure the reporting for an analogue attribute
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param srcEndpoint Source endpoint to be used when calling service API to send command
     * @param destEndpoint
     * @param profileId
     * @param clusterID
     * @param aid
     * @param dataType
     * @param minRepInterval
     * @param maxRepInterval
     * @param reportableChange
     * @throws ZigBeeException
     */
    private static void configureReporting(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                           int srcEndpoint, int destEndpoint, int profileId,
                                           int clusterID, int aid, int dataType, int minRepInterval,
                                           int maxRepInterval, Object reportableChange)
                                           throws ZigBeeException, ZCLException{
        // Adds frame control 0 and manufacturer code -1 for the analogue variant.
        configureReporting(zclMetaDataService, zigbeeDevice, srcEndpoint, destEndpoint, profileId,
                clusterID, 0, -1, aid, dataType, minRepInterval, maxRepInterval, reportableChange);
    }
    
    /**
     * Configure the reporting for an analogue attribute
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param srcEndpoint Source endpoint to be used when calling service API to send command
     * @param destEndpoint
     * @param profileId
     * @param clusterID
     * @param frameControl to send this command with
     * @param manCode manufacturer's code if any
     * @param aid
     * @param dataType
     * @param minRepInterval
     * @param maxRepInterval
     * @param reportableChange
     * @throws ZigBeeException
     */
    public static void configureReporting(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                          int srcEndpoint, int destEndpoint, int profileId,
                                          int clusterID, 
                                          int frameControl, int manCode, int aid, int dataType, int minRepInterval,
                                          int maxRepInterval, Object reportableChange)
                                          throws ZigBeeException, ZCLException{
      // The reverse of the discrete check: discrete types are rejected here, because only
      // non-discrete types carry a reportable change field. The check runs before anything else.
      if (DataTypes.isDescreteDataType(dataType)) {
        throw new IllegalArgumentException(
            "Only analog data types can set reportable change parameter!");
      }
      
      // Encodings come from the descriptor, or stay null.
      InternalDescriptor iDescriptor = zigbeeDevice.getInternalDescriptor();
      String octetStringEncoding = null;
      String charStringEncoding = null;
      if (iDescriptor != null) {
          octetStringEncoding = iDescriptor.getOctetStringEncoding();
          charStringEncoding = iDescriptor.getCharStringEncoding();
      }
      
      CommandDescription configureReporting = ZCLUtils.getGeneralCommandDescription(
              zclMetaDataService, true, 6);

      // Same layout as the discrete record plus the reportable change as a sixth field. It is
      // passed to the frame parser as the caller's object, so its type must suit dataType.
      Object[] record = new Object[6]; // direction, attributeId, type, min, max, chan
      record[0] = new Integer(0);
      record[1] = new Integer(aid);
      record[2] = new Integer(dataType);
      record[3] = new Integer(minRepInterval);
      record[4] = new Integer(maxRepInterval);
      record[5] = reportableChange;
      Object[] list = new Object[1];
      list[0] = record;

      Object[] params = new Object[] { list };
      ZCLFrame frame;
      try{
          frame = ZCLFrameParser.createZCLFrame(zclMetaDataService, 
                  configureReporting, params, frameControl, manCode, 
                  octetStringEncoding, charStringEncoding);
      } catch(ZigBeeException e){
          throw (ZCLException) new ZCLException(e.getMessage()).initCause(e);
      }
      
      // Addressed to the destination endpoint; the source endpoint is applied only if positive.
      ZigBeeMessage zbRequest = new ZigBeeMessageImpl(zigbeeDevice
              .getIEEEAddress(), zigbeeDevice.getNetworkAddress(),
              destEndpoint, profileId, clusterID, frame,
              1);
      
      if(srcEndpoint > 0){
          zbRequest.setSourceEndpoint(srcEndpoint);
      }

      // Blocking send; a null reply becomes error -6.
      ZigBeeMessage zbResponse = zigbeeDevice.getCoordinatorConnection()
              .getTransmitService().sendZigBeeMessageBlocking(zbRequest);

      if (zbResponse == null) {
          throw new ZigBeeException(-6,
                  "No configure reporting response was received for zbDevice : " + zigbeeDevice);
      }

      ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();

      int cmdId = rspFrame.getCommandIdentifier();
      // Command 7 is the expected response, with only its first status record examined.
      if (cmdId == 7) {
          CommandDescription confRepRsp = ZCLUtils.getGeneralCommandDescription(
                  zclMetaDataService, false, cmdId);

          Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService,
                  confRepRsp, rspFrame, octetStringEncoding, charStringEncoding);

          Object[] rspList = (Object[]) rspPayload[0]; //[] status, direction, attributeId
          Object[] rspRecord = (Object[]) rspList[0]; //status, direction, attributeId
          Integer statusI = (Integer) rspRecord[0]; //status
          // A missing status is error -4.
          if(statusI == null){
              throw new ZigBeeException(-4, "Null value for status!");
          }

          // insufficient space: reset the reporting towards the other coordinator endpoints, then retry
          if ((statusI.intValue() == 137) && 
                  (srcEndpoint == -1)) {
              // Recovery mirrors the discrete variant: reset from every other coordinator
              // endpoint, then retry from the endpoint the reply arrived at.
              boolean successfullyFixed = false;
              int excludeCoordinatorEndpoint = zbResponse.getDestinationEndpoint();
              NodeDiscoveryService nodeDiscoveryService = zigbeeDevice.getCoordinatorConnection().getNodeDiscoveryService();
              ZigBeeDevice coordinator = nodeDiscoveryService.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);
              int[] coordinatorEndpoints = coordinator.getActiveEndpoints();

              for (int i = 0; i < coordinatorEndpoints.length; i++) {
                  if (coordinatorEndpoints[i] != excludeCoordinatorEndpoint) {
                      try {
                          // Resets keep the caller's reportable change and minimum interval but
                          // send 0xffff as the maximum interval. The positive source endpoint
                          // keeps these nested calls out of this block.
                          configureReporting(zclMetaDataService, zigbeeDevice, coordinatorEndpoints[i], destEndpoint, profileId,
                                  clusterID, frameControl, manCode, aid, dataType, minRepInterval, 0xffff, reportableChange);
                          successfullyFixed = true;
                      } catch (Throwable ex) {
                          // A failed reset is only logged, so one bad endpoint does not stop the
                          // others.
                          log.warning("Try to reset configure reporting for endpoint " + destEndpoint 
                                  + " of device " + zigbeeDevice, ex);
                      }
                  }
              }

              // The final retry restores the caller's maximum interval; its exceptions propagate.
              // Without a successful reset, the status check below throws status 137.
              if (successfullyFixed) {
                  //fix the problem with insufficient space resource
                  configureReporting(zclMetaDataService, zigbeeDevice, excludeCoordinatorEndpoint, destEndpoint, profileId,
                          clusterID, frameControl, manCode, aid, dataType, minRepInterval, maxRepInterval, reportableChange);
                  return;
              }
          }

          // A non-zero status that was not recovered is thrown as ZCLException.
          if(statusI.intValue() != 0){
              throw new ZCLException(statusI.intValue());
          }
          
          return;
      } else if (cmdId == 11) {
          // A default response yields its status from payload index 1 as a ZCLException.
          CommandDescription rspCmd = ZCLUtils.getGeneralCommandDescription(
                  zclMetaDataService, false, cmdId);
          Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService,
                  rspCmd, rspFrame, octetStringEncoding, charStringEncoding);

          int status = ((Integer) rspPayload[1]).intValue();

          throw new ZCLException(status);
      } else
          throw new ZigBeeException(-4, 
                  "Unexpected command id received in payload: " + 
                  ByteUtils.bytesToHexString(rspFrame.getFrameData(), 0, rspFrame.getFrameData().length));
    }
    
    /**
     * Configure the timeout period for receiving reports of an attribute.
     * 
     * @param clusterID
     * @param profileId
     * @param ep
     * @param aid
     * @param timePeriod
     */     
    public static void configureReporting(ZCLMetaDataService zclMetaDataService, 
                                          ZigBeeDevice zigbeeDevice, 
                                          int ep, int profileId, int clusterID, 
                                          int aid, int timePeriod)
                                          throws ZigBeeException, ZCLException{
      // Configures the timeout side of reporting. Unlike the other variants, it does no data type
      // check and has no insufficient-space recovery.
      CommandDescription configureReporting = ZCLUtils.getGeneralCommandDescription(
              zclMetaDataService, true, 6);

      // Encodings come from the descriptor, or stay null.
      InternalDescriptor iDescriptor = zigbeeDevice.getInternalDescriptor();
      String octetStringEncoding = null;
      String charStringEncoding = null;
      if (iDescriptor != null) {
          octetStringEncoding = iDescriptor.getOctetStringEncoding();
          charStringEncoding = iDescriptor.getCharStringEncoding();
      }
      
      // Direction 1 followed by attribute id and timeout period: three fields, with no type or
      // intervals.
      Object[] record = new Object[3]; // direction, attributeId, timeout
      record[0] = new Integer(1);
      record[1] = new Integer(aid);
      record[2] = new Integer(timePeriod);
      Object[] list = new Object[1];
      list[0] = record;

      Object[] params = new Object[] { list };
      ZCLFrame frame;
      try{
          // Uses the createZCLFrame overload with frame control 0 and no manufacturer code;
          // failures are wrapped as ZCLException.
          frame = ZCLFrameParser.createZCLFrame(zclMetaDataService, 
                  configureReporting, params, 0,
                  octetStringEncoding, charStringEncoding);
      } catch(ZigBeeException e){
          throw (ZCLException) new ZCLException(e.getMessage()).initCause(e);
      }
      
      // No source endpoint is set on this message.
      ZigBeeMessage zbRequest = new ZigBeeMessageImpl(zigbeeDevice
              .getIEEEAddress(), zigbeeDevice.getNetworkAddress(),
              ep, profileId, clusterID, frame,
              1);

      ZigBeeMessage zbResponse = zigbeeDevice.getCoordinatorConnection()
              .getTransmitService().sendZigBeeMessageBlocking(zbRequest);

      // No reply becomes error -6.
      if (zbResponse == null) {
          throw new ZigBeeException(-6,
                  "No configure reporting response was received for zbDevice : " + zigbeeDevice);
      }

      ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();

      int cmdId = rspFrame.getCommandIdentifier();

      // Command 7 is the expected response; every non-zero status, 137 included, is thrown
      // directly.
      if (cmdId == 7) {
          CommandDescription confRepRsp = ZCLUtils.getGeneralCommandDescription(
                  zclMetaDataService, false, cmdId);

          Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService,
                  confRepRsp, rspFrame, octetStringEncoding, charStringEncoding);

          Object[] rspList = (Object[]) rspPayload[0]; //[] status, direction, attributeId
          Object[] rspRecord = (Object[]) rspList[0]; //status, direction, attributeId
          Integer statusI = (Integer) rspRecord[0]; //status
          if(statusI == null){
              throw new ZigBeeException(-4, "Null value for status!");
          }

          if(statusI.intValue() != 0){
              throw new ZCLException(statusI.intValue());
          }
          return;

      } else if (cmdId == 11) {
          // A default response is turned into a ZCLException with its status from payload index 1.
          CommandDescription rspCmd = ZCLUtils.getGeneralCommandDescription(
                  zclMetaDataService, false, cmdId);
          Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService, 
                  rspCmd, rspFrame, octetStringEncoding, charStringEncoding);

          int status = ((Integer) rspPayload[1]).intValue();

          throw new ZCLException(status);
      } else
        throw new ZigBeeException(-4, "Unexpected command id received in payload: " + 
                ByteUtils.bytesToHexString(rspFrame.getFrameData(), 0, rspFrame.getFrameData().length));
    }
    
    /**
     * Write single attribute to a cluster of an endpoint
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param id
     * @param dataType
     * @param value
     * @return AttributeStatusRecord that holds the result of the operation.
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord writeAttribute(ZCLMetaDataService zclMetaDataService, 
                                                       ZigBeeDevice zigbeeDevice, 
                                                       int ep, int profileId, int clusterID, 
                                                       int id, int dataType, Object value)
                                                       throws ZigBeeException{
        // Returns element 0 of the result. A successful default response or single-record reply
        // gives a status-only record with no attribute id, and a reply with no records makes this
        // indexing fail.
        return writeAttributes(zclMetaDataService, zigbeeDevice, ep, profileId,
                clusterID, new int[] { id }, new int[] { dataType },
                new Object[] { value })[0];
    }
    
    /**
     * Write the attributes with a write attributes command
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param ids
     * @param dataTypes
     * @param values
     * @return AttributeStatusRecord array that contains status for all attributes.
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord[] writeAttributes(ZCLMetaDataService zclMetaDataService,
                                                          ZigBeeDevice zigbeeDevice,
                                                          int ep, int profileId, int clusterID, int[] ids,
                                                          int[] dataTypes,
                                                          Object[] values) throws ZigBeeException {
        // Command 2, the ordinary write, with frame control 0 and manufacturer code -1.
        return writeAttributes(zclMetaDataService, 2, zigbeeDevice, 0, -1,
                ep, profileId, clusterID, ids, dataTypes, values);
    }

    /**
     * Write the attributes with a write attributes command
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param frameControl
     * @param manCode
     * @param ep
     * @param profileId
     * @param clusterID
     * @param ids
     * @param dataTypes
     * @param values
     * @return AttributeStatusRecord[] that contains status for all attributes.
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord[] writeAttributes(ZCLMetaDataService zclMetaDataService, 
                                                          ZigBeeDevice zigbeeDevice,
                                                          int frameControl, int manCode, 
                                                          int ep, int profileId,
                                                          int clusterID, int[] ids,
                                                          int[] dataTypes,
                                                          Object[] values) throws ZigBeeException {
        // Same command 2 as the short overload, with caller-chosen frame control and manufacturer
        // code.
        return writeAttributes(zclMetaDataService, 2, zigbeeDevice, frameControl, manCode,
                ep, profileId, clusterID, ids, dataTypes, values);
    }

    /**
     * Write multiple attributes at once
     * 
     * @param zclMetaDataService
     * @param zigbeeDevice
     * @param ep
     * @param profileId
     * @param clusterID
     * @param ids
     * @param dataTypes
     * @param values
     * @return AttributeStatusRecord that contains status information for all attributes.
     * @throws ZigBeeException
     */
    public static AttributeStatusRecord[] writeAttributesUndivided(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                                                   int ep, int profileId, int clusterID, int[] ids,
                                                                   int[] dataTypes,
                                                                   Object[] values) throws ZigBeeException {
        // Command 3 with default frame control and manufacturer code; the reply is processed
        // exactly as for command 2.
        return writeAttributes(zclMetaDataService, 3, zigbeeDevice, 0, -1, 
                ep, profileId, clusterID, ids, dataTypes, values);
    }

    /**
     * Write the attributes of an endpoint with no response from device. The
     * status information of the write operation is not known in this case.
     * 
     * @param ep endpoint information
     * @param clusterID
     * @param ids attributes to write
     * @param dataTypes types of attributes to write
     * @param values values to be written.
     * @param profileId
     * @throws ZigBeeException
     */
    public static void writeAttributesNoResponse(ZCLMetaDataService zclMetaDataService, ZigBeeDevice zigbeeDevice,
                                                 int ep, int profileId, int clusterID, 
                                                 int[] ids, int[] dataTypes,
                                                 Object[] values) throws ZigBeeException {
        // Command 5 is sent without waiting for a reply. The worker returns null for it, so this
        // method returns nothing.
        writeAttributes(zclMetaDataService, 5, zigbeeDevice, 0, -1,
                ep, profileId, clusterID, ids, dataTypes, values);
    }

    /**
     * Write the attributes of an endpoint and do necessary checks depending on
     * the type of the command.
     * 
     * @param zclMetaDataService
     * @param commandId
     * @param zigbeeDevice
     * @param frameControl
     * @param manCode
     * @param ep
     * @param profileId
     * @param clusterID
     * @param ids
     * @param dataTypes
     * @param values
     * @throws ZigBeeException
     */
    private static AttributeStatusRecord[] writeAttributes(ZCLMetaDataService zclMetaDataService, int commandId, ZigBeeDevice zigbeeDevice, 
                                                           int frameControl, int manCode,
                                                           int ep, int profileId, int clusterID, int[] ids,
                                                           int[] dataTypes, Object[] values) throws ZigBeeException {
        
        // Encodings come from the descriptor, or stay null.
        InternalDescriptor iDescriptor = zigbeeDevice.getInternalDescriptor();
        String octetStringEncoding = null;
        String charStringEncoding = null;
        if (iDescriptor != null) {
            octetStringEncoding = iDescriptor.getOctetStringEncoding();
            charStringEncoding = iDescriptor.getCharStringEncoding();
        }

        // The caller's commandId (2, 3 or 5 in the callers above) selects the request description,
        // so one worker serves all write variants.
        CommandDescription writeAttributesCmd = ZCLUtils.getGeneralCommandDescription(
                zclMetaDataService, true, commandId);

        // ids, dataTypes and values are parallel arrays. dataTypes and values need at least
        // ids.length entries, or indexing fails before anything is sent.
        Object[] list = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Each record holds attribute id, data type and the value object in that order; the
            // value is passed to the parser as given.
            Object[] record = new Object[3]; // attribute id,  type, value
            record[0] = new Integer(ids[i]);
            record[1] = new Integer(dataTypes[i]);
            record[2] = values[i];
            list[i] = record;
        }

        Object[] params = new Object[] { list };
        ZCLFrame frame = ZCLFrameParser.createZCLFrame(zclMetaDataService, 
                writeAttributesCmd, params, frameControl, manCode,
                octetStringEncoding, charStringEncoding);
        ZigBeeMessage zbRequest = new ZigBeeMessageImpl(zigbeeDevice
                .getIEEEAddress(), zigbeeDevice.getNetworkAddress(), ep,
                profileId, clusterID, frame,
                1);

        // For command 5, the message goes through the non-blocking send with a null second
        // argument and the method returns null at once, so no status is known.
        if (commandId == 5) { // write attributes no response
            zigbeeDevice.getCoordinatorConnection().getTransmitService()
                    .sendZigBeeMessage(zbRequest, null);
            
            return null;
        } else {
            // Every other command id blocks for the reply.
            ZigBeeMessage zbResponse = zigbeeDevice.getCoordinatorConnection()
                    .getTransmitService().sendZigBeeMessageBlocking(zbRequest);

            // No reply becomes error -6.
            if (zbResponse == null) {
                throw new ZigBeeException(
                        -6,
                        "No write attributes response received from zbDevice : "
                        + zigbeeDevice);
            }

            ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();

            int cmdId = rspFrame.getCommandIdentifier();
            // A default response with status 0 counts as success and yields one status-only
            // record. A non-zero status, or a null payload (mapped to -1), throws error -4 with
            // the decoded response in the message.
            if (cmdId == 11) {
                CommandDescription rspCmd = ZCLUtils.getGeneralCommandDescription(
                        zclMetaDataService, false, cmdId);
                Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService, 
                        rspCmd, rspFrame, octetStringEncoding, charStringEncoding);
                int status = rspPayload != null ? ((Integer) rspPayload[1]).intValue() : -1;
                if( status == 0){
                    return new AttributeStatusRecord[] {AttributeStatusRecord.getAttributeStatusRecord(status)};
                } else {
                    throw new ZigBeeException(-4, 
                            "Write Attributes Response was expected while got: " + ZCLUtils.toStringDefaultResponse(rspPayload));
                }
            }
            else if (cmdId == 4) {
                // Command 4 is the expected write response; each entry holds a status and an
                // attribute id.
                CommandDescription writeAttributeRsp = ZCLUtils.getGeneralCommandDescription(
                        zclMetaDataService, false, cmdId);

                Object[] rspPayload = ZCLFrameParser.parseZCLFrame(zclMetaDataService, 
                        writeAttributeRsp, rspFrame, octetStringEncoding, charStringEncoding);

                Object[] rspList = (Object[]) rspPayload[0]; // [] status,attributeId
                // A single entry with status 0 is collapsed into one status-only record, without
                // an attribute id.
                if(rspList.length == 1){
                    Object[] record = (Object[]) rspList[0];
                    int status = ((Integer) record[0]).intValue();
                    if(status == 0){
                        return new AttributeStatusRecord[] { 
                                AttributeStatusRecord.getAttributeStatusRecord(status) };
                    }
                }

                // Otherwise there is one record per entry, carrying status and attribute id.
                // Example: writing ids {1, 2} where only 2 fails may produce a one-element array
                // for attribute 2, so callers match records by id, not by position.
                AttributeStatusRecord[] attributes = new AttributeStatusRecord[rspList.length];

                for (int i = 0; i < rspList.length; i++) {
                    Object[] record = (Object[]) rspList[i];
                    int status = ((Integer) record[0]).intValue();
                    attributes[i] = AttributeStatusRecord.getWriteAttributeStatusRecord(status,
                            (Integer) record[1]);
                }

                return attributes;
            }

            // Any reply other than a default or write response is rejected with error -4.
            throw new ZigBeeException(-4, "Unexpected Command Id returned " + cmdId);
        }
    }
}
