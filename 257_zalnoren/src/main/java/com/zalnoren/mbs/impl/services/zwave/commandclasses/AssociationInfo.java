/*
 * Implements the association command class for one device instance: each request is sent through
 * the inherited sendMayBeMultiChannel helpers, and each reply has its command id checked before
 * its parameter bytes are decoded. The only cached state is the groupings count; -1 means it has
 * not been read, fillCache reads it once, and store and restore persist it as a version int, a
 * presence flag and the value. getGroupings and getAssociation call a counter keyed by a string id
 * before sending, and bump that counter when a PartialResponseIOException escapes. An association
 * reply may span several messages, which R2FListener merges into one report.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.PartialResponseIOException;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCAssociation;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCAssociation.COMMAND_CLASS_ASSOCIATION)
@MinVersion(1)
@MaxVersion(2147483647)
@HumanReadableName("Association")
@PlaceHolder(false)
@LogSource
public class AssociationInfo extends TZWaveCommandClass
                                    implements CCAssociation, ClassInfoProvider {
    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(AssociationInfo.class);
    private static final int DATA_VERSION = 1;
    /**
     * -1 marks the count as unknown; getCachedGroupings then returns -1 and store writes a false
     * flag instead of a value.
     */
    private int groupingsCount = -1;
    /**
     * Tracks failed calls per operation id for this house id and node id; shared by both counted
     * getters.
     */
    private final FailedInvokeCounter fic;
    
    public AssociationInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
        super(ctrl, dev.zwdev, instance, isSecure);
        fic = new FailedInvokeCounter(zwCtrl.getHouseId(), this.dev.getNodeID());
    }
        
    @Override
    public int getCachedGroupings() {
        return groupingsCount;
    }
    
    /**
     * Get groupings report - NOP if already read, i.e. cached.
     * @return true if the groupings count was not cached yet
     */
    @Override
    public boolean fillCache() throws IOException {
        // A successful read replaces -1, so later calls return false without sending anything; if
        // getGroupings throws, the field stays -1 and the next call tries again.
        boolean result = groupingsCount == -1;
        if (result) {
            groupingsCount = getGroupings();
        }
        return result;
    }

    @Override
    public void restore(InputStream is) throws IOException {
        if (logger.isTraceDebugEnabled()) {
            logger.trace_debug_new("restoring info");
        }
        // Stream layout is int version, boolean flag, then an int only when the flag is true; a
        // false flag leaves groupingsCount unchanged, and any other version throws.
        int ver = PDataStream.readInt(is);
        if (ver == DATA_VERSION) {
            if (PDataStream.readBoolean(is)) {
                this.groupingsCount = PDataStream.readInt(is);
                if (logger.isTraceDebugEnabled()) {
                    logger.trace_debug_new("groupingsCount: %d", this.groupingsCount);
                }
            }
        } else {
            throw new IOException("Unsuppoerted data version");
        }
    }

    @Override
    public void store(OutputStream os) throws IOException {
        if (logger.isTraceDebugEnabled()) {
            logger.trace_debug_new("storing info");
        }                                        
        PDataStream.writeInt(DATA_VERSION, os);
        
        // Writes exactly the layout restore reads back, so the two methods must change together.
        if (groupingsCount != -1) {
            // groupings count flag
            PDataStream.writeBoolean(true, os);
            PDataStream.writeInt(groupingsCount, os);
            
            if (logger.isTraceDebugEnabled()) {
                logger.trace_debug_new("stored groupingsCount: %d", this.groupingsCount);
            }
        } else {
            PDataStream.writeBoolean(false, os);
            if (logger.isTraceDebugEnabled()) {
                logger.trace_debug_new("nothing to store");
            }
        }
    }

    @Override
    public StringBuffer toString(StringBuffer sb) {
        // Prints -1 when the count has not been read yet.
        sb.append("\tGroupings count(").append(instance).append("): " + groupingsCount).append("\r\n");
        return sb;
    }

    @Override
    public void resetFailCounter() {
        fic.resetCounters();
    }
    
    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_ASSOCIATION;
    }
    
    private final static String GET_GROUPINGS_FAILED_ID = "CCAssociation::getGroupings";
    /**
     * Does the raw exchange with no fail counting; getGroupings wraps it.
     */
    public int getGroupingsReal() throws IOException {
        
        int response = -1;
        
        // One-element array filled by sendMayBeMultiChannel with the reply message.
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // groupings get
        sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION,
                            5, null, resp);
        
        // groupings report
        if (checkExpectedReport(COMMAND_CLASS_ASSOCIATION, 
                                6, resp[0])) {
            // Masked to unsigned, so a byte 0xFF yields 255 rather than -1.
            response = resp[0].getParameters()[0] & 0xFF;
        } else {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
        return response;
    }

    @Override
    public int getGroupings() throws IOException {
        int result;
        // Checked before any traffic; only a PartialResponseIOException adds to the count, other
        // IOExceptions pass through uncounted.
        fic.checkFailedCount(GET_GROUPINGS_FAILED_ID);
        try {
            result = getGroupingsReal();
        } catch (PartialResponseIOException prioe) {
            fic.addFailedCount(GET_GROUPINGS_FAILED_ID);
            throw prioe;
        }
        return result;
    }

    private final static String GET_ASSOCIATION_FAILED_ID = "CCAssociation::getAssociation";
    public AssociationReport getAssociationReal(int groupId) throws IOException {
        
        // The listener receives each reply and merges their node ids; the method returns whatever
        // it collected, which stays null if no reply reached it.
        final R2FListener r2fListener = new R2FListener();
        // association get
        sendMayBeMultiChannelAndListen(COMMAND_CLASS_ASSOCIATION,
                                       2,
                                       new byte[] {(byte)groupId},
                                       r2fListener);
        
        return r2fListener.assoReports;
        
    }

    @Override
    public AssociationReport getAssociation(int groupId) throws IOException {
        AssociationReport result;
        fic.checkFailedCount(GET_ASSOCIATION_FAILED_ID);
        try {
            result = getAssociationReal(groupId);
        } catch (PartialResponseIOException prie) {
            fic.addFailedCount(GET_ASSOCIATION_FAILED_ID);
            throw prie;
        }
        return result;
    }

    /**
     * Payload is the group id byte followed by one byte per device node id, for example group 2
     * with nodes 5 and 7 gives {2, 5, 7}; a null array sends only the group id.
     */
    public final void setAssociation(int groupId, ZWaveDevice groupingDev[], boolean assignRoute) throws IOException {
        
        byte[] nodeIds;
        if (groupingDev != null) {
            nodeIds = new byte[groupingDev.length+1];
            for (int i = 0; i < groupingDev.length; i++) {
                nodeIds[i + 1] = (byte) groupingDev[i].getNodeID();
            }
        } else {
            nodeIds = new byte[1];
        }

        nodeIds[0] = (byte) groupId;
        // association set
        sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION,
                            1,
                            nodeIds, null);
        
        // A return route is assigned to each listed device only when the caller asks,
        // toAssignReturnRoute() agrees and the list is non-null, with a 100 ms pause after each.
        if (assignRoute && toAssignReturnRoute() && groupingDev != null) {
            for (int i = 0; i < groupingDev.length; i++) {
                zwCtrl.assignReturnRoute(dev, groupingDev[i]);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    //TODO why not catch specific InterruptedException?
                }
            }
        }
    }
    
    /**
     * Same as the device overload but takes raw node ids, each cut to its low byte.
     */
    public final void setAssociation(int groupId, int nodeIds[], boolean assignRoute) throws IOException {
        
        byte[] nodeIdsB;
        if (nodeIds != null) {
            nodeIdsB = new byte[nodeIds.length+1];
            for (int i = 0; i < nodeIds.length; i++) {
                nodeIdsB[i + 1] = (byte) nodeIds[i];
            }
        } else {
            nodeIdsB = new byte[1];
        }

        nodeIdsB[0] = (byte) groupId;
        // association set
        sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION,
                            1,
                            nodeIdsB, null);
        
        if (assignRoute && toAssignReturnRoute() && nodeIds != null) {
            for (int i = 0; i < nodeIds.length; i++) {
                zwCtrl.assignReturnRoute(dev, nodeIds[i]);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    //TODO why not catch specific InterruptedException?
                }
            }
        }
    }
    
    /**
     * Builds the same group id plus node id payload as setAssociation; a null array yields a
     * one-byte payload holding just the group id.
     */
    public final void removeAssociation(int groupId, ZWaveDevice groupingDev[], boolean deleteRoutes) throws IOException {
        
        int size = groupingDev != null ? groupingDev.length : 0;

        byte[] nodeIds = new byte[size + 1];
        nodeIds[0] = (byte)groupId;
        for (int i = 0; i < size; i++) {
            nodeIds[i+1] = (byte) groupingDev[i].getNodeID();
        }
        // association remove
        sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION,
                            4,
                            nodeIds, null);
        
        // deletes the return routes of this node
        if (deleteRoutes && toAssignReturnRoute()) {
            // Deletes this node's return routes as a whole, not per listed device, followed by a
            // single 100 ms pause.
            zwCtrl.deleteReturnRoute(dev);
            
            try{
                Thread.sleep(100);
            } catch (Exception e) {
                //TODO why not catch specific InterruptedException?
            }
        }
    }
    
    /**
     * Raw node id variant of the removal above, with the same payload and route handling.
     */
    public final void removeAssociation(int groupId, int nodeIds[], boolean deleteRoutes) throws IOException {

        int size = nodeIds != null ? nodeIds.length : 0;

        byte[] nodeIdsB = new byte[size + 1];
        nodeIdsB[0] = (byte)groupId;
        for(int i = 0; i < size; i++) {
            nodeIdsB[i+1] = (byte) nodeIds[i];
        }
        // association remove
        sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION,
                            4,
                            nodeIdsB, null);
        
        // deletes the return routes of this node
        if (deleteRoutes && toAssignReturnRoute()) {
            zwCtrl.deleteReturnRoute(dev);
            
            try{
                Thread.sleep(100);
            } catch (Exception e) {
                //TODO why not catch specific InterruptedException?
            }
        }
    }
    
    protected final CCAssociation.AssociationReport handleReport(ZWaveMessage resp, int[] repsToFollow) throws IOException {
                               
        // association report
        if (checkExpectedReport(
            COMMAND_CLASS_ASSOCIATION, 
            3, resp)) {
            // Layout read by AssociationReportImpl: data[1] max nodes, data[2] reports still to
            // follow, data[3] onward node ids.
            byte[] data = resp.getParameters();
            
            AssociationReportImpl ar = new AssociationReportImpl(data);
            // The count of remaining reports goes back to the caller through the first slot of the
            // array, and only when an array with at least one slot is given.
            if (repsToFollow != null && repsToFollow.length > 0) {
                repsToFollow[0] = ar.reportsToFollow;
            }
            return ar;
        } else {
            throw handleUnexpectedMessageAndException(resp);
        }
    }
    
    /**
     * Public subclass that gives outside code a public constructor for the protected listener.
     */
    public class Res2FollowListener extends R2FListener {
        
        public Res2FollowListener() {
            super();
        }
    }
    
    /**
     * Accumulates the association reports of one request across follow-up messages; assoReports
     * holds the merged result.
     */
    protected class R2FListener implements ResponseToFollowListener {
        
        public AssociationReport assoReports;
        
        protected R2FListener() { }
        
        @Override
        public boolean responseToFollow(ZWaveMessage response) throws IOException {
            if (logger.isTraceDebugEnabled()) {
                logger.trace_debug_new(" response: %s", response);
            }

            // Stays 0 when response is null, so a missing message ends the sequence.
            int[] repsToFollow = {0};
            // TODO may be implement a timer task, may be check the type of exception
            
            if (response != null) {
                AssociationReport reports = handleReport(response, repsToFollow);
                
                if (assoReports == null) {
                    assoReports = reports;
                } else { // binding several reports together in one node Ids array
                    // Node ids are appended in arrival order, for example {2, 3} then {9} gives
                    // {2, 3, 9}; maxNodes and the other fields keep the first report's values.
                    final int[] allReports = new int[assoReports.nodeIds.length + reports.nodeIds.length];
                    System.arraycopy(assoReports.nodeIds, 0, allReports, 0, assoReports.nodeIds.length);
                    System.arraycopy(reports.nodeIds, 0, allReports, assoReports.nodeIds.length, reports.nodeIds.length);
                    assoReports.nodeIds = allReports;
                }
            }
            // true asks the caller to deliver another message while the device says more reports
            // follow.
            return repsToFollow[0] > 0;
        }
    }

    //TODO - could have a special constructor
    private static class AssociationReportImpl extends AssociationReport {
       
        /**
         * Taken from the report and read only by handleReport; the array-based constructor sets it
         * to 0.
         */
        private final int reportsToFollow; 
        
        AssociationReportImpl(int maxNodes, int[] nodeIds) {
            this.maxNodes = maxNodes;
            this.nodeIds = nodeIds;
            reportsToFollow = 0;
        }

        /**
         * Needs at least three bytes, and data[0] is not read; for example {1, 5, 0, 2, 3} gives
         * maxNodes 5, reportsToFollow 0 and nodeIds {2, 3}.
         */
        protected AssociationReportImpl(byte[] data) {
            maxNodes = data[1] & 0xFF;
            reportsToFollow = data[2] & 0xFF;
            nodeIds = new int[data.length - 3];
            
            for (int i = 3; i < data.length; i++) {
                nodeIds[i - 3] = data[i] & 0xFF;
            }
        }
    }

    /**
     * Same single request and report pattern as getGroupingsReal, with no fail counting and an
     * unsigned first byte as the result.
     */
    public final int getSpecificGroup() throws IOException {
        int response = -1;
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // specific group get
        sendMayBeMultiChannel(COMMAND_CLASS_ASSOCIATION,
                            11, null, resp);
        
        // specific group report
        if (checkExpectedReport(COMMAND_CLASS_ASSOCIATION, 
                                12, resp[0])) {
            response = resp[0].getParameters()[0] & 0xFF;
        } else {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
        return response;
    }

}
