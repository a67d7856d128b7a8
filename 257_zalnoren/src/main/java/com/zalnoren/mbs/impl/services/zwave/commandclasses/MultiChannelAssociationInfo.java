/*
 * Handles the Multi Channel Association command class for one device instance by passing
 * association set, get and remove calls to MultiAssociationBase, and caches the device's groupings
 * count. The count starts at -1, meaning unknown. fillCache queries it once through getGroupings.
 * store writes it after a version number and a presence flag, and restore reads it back in that
 * same order. Reports from the base class are copied into AssociationReportEx2, so callers receive
 * the interface's AssociationReport type.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannelAssociation;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(value=CCMultiChannelAssociation.COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION)
@MinVersion(value=1)
@MaxVersion(value=Integer.MAX_VALUE)
@HumanReadableName(value="Multi Channel Association")
@PlaceHolder(value=false)
@LogSource
public class MultiChannelAssociationInfo extends MultiAssociationBase implements CCMultiChannelAssociation, ClassInfoProvider {    
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MultiChannelAssociationInfo.class);
    
    /**
     * Format version that store writes first; restore rejects any other value with an IOException.
     */
    private static final int DATA_VERSION = 1;
    
    /**
     * -1 means the groupings count has not been fetched or restored yet; store and fillCache test
     * for this sentinel, and toString prints it as is.
     */
    private int groupingsCount = -1;

    /**
     * Adapts the base class's AssociationReportEx to the AssociationReport type by copying its
     * fields, mapping mi_nodeIds to mc_nodeIds and instances to endPoints.
     */
    public static class AssociationReportEx2 extends AssociationReport {
        
        public AssociationReportEx2(byte[] vals) {
            // Parses the raw report bytes with AssociationReportEx first, then copies its fields
            // through the other constructor.
            this(new AssociationReportEx(vals));
            
        }
        
        public AssociationReportEx2(AssociationReportEx ar) {
            this.groupId = ar.groupId;
            this.reportsToFollow = ar.reportsToFollow;
            this.maxNodes = ar.maxNodes;
            // Arrays are assigned by reference, so this report and the source report share the
            // same node and end point arrays.
            this.nodeIds = ar.nodeIds;
            this.mc_nodeIds = ar.mi_nodeIds;
            this.endPoints = ar.instances;
            
        }
    }
    
    public void setAssociation(int groupId, ZWaveDevice[] nodes, ZWaveDevice[] mc_nodes, int[] instances, boolean assignRoute) throws IOException {
        super.setAssociation(groupId, nodes, mc_nodes, instances, assignRoute);
    }
    
    public com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannelAssociation.AssociationReport getMultiChannelAssociation(int groupId) throws IOException {       
        if (logger.enabled) {logger.trace_debug_new("MultiChannelAssociationInfo.java", 95, 4, "getting multinstance association for group %d", new Object[]{groupId});}
        // The cast relies on the base class returning an AssociationReportEx; a null result is
        // returned as null rather than wrapped.
        AssociationReportEx ar = (AssociationReportEx)super.getMultiInstanceAssociation(groupId);
        return ar != null ? new AssociationReportEx2(ar) : null;
    }

    public void removeAssociation(int groupId, ZWaveDevice[] nodes, ZWaveDevice[] mc_nodes, int[] instances, boolean removeRoute) throws IOException {
        super.removeAssociation(groupId, nodes, mc_nodes, instances, removeRoute);
    }
    
    public class Res2FollowListener extends R2FListener {
        public Res2FollowListener() {
            super();
        }
        
    }

    public MultiChannelAssociationInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
        super(ctrl, dev.zwdev, instance, isSecure);
       
    }
    
    public void store(OutputStream os) throws IOException {
        if (logger.enabled) {logger.trace_debug_new("MultiChannelAssociationInfo.java", 133, 9, "storing info", new Object[]{});}
        PDataStream.writeInt(DATA_VERSION, os);
        // Writes the count only when it is known, after a true flag, so restore can read exactly
        // what was written.
        if (groupingsCount != -1) {
            PDataStream.writeBoolean(true, os);
            PDataStream.writeInt(groupingsCount, os);
            if (logger.enabled) {logger.trace_debug_new("MultiChannelAssociationInfo.java", 143, 9, "stored groupingsCount: %d", new Object[]{groupingsCount});}
        } else {
            PDataStream.writeBoolean(false, os);
            if (logger.enabled) {logger.trace_debug_new("MultiChannelAssociationInfo.java", 147, 9, "nothing to store", new Object[]{});}
        }
    }
    /**
     * Reads fields in the order store wrote them. When the flag is false, groupingsCount keeps its
     * current value rather than being reset to -1.
     */
    public void restore(InputStream is) throws IOException {
        if (logger.enabled) {logger.trace_debug_new("MultiChannelAssociationInfo.java", 154, 7, "restoring info", new Object[]{});}
        int ver = PDataStream.readInt(is);
        if (ver == DATA_VERSION) {
            boolean valid = PDataStream.readBoolean(is);
            if (valid) {
                groupingsCount = PDataStream.readInt(is);
                if (logger.enabled) {logger.trace_debug_new("MultiChannelAssociationInfo.java", 160, 7, "groupingsCount: %d", new Object[]{groupingsCount});}
            }
        } else {
            throw new IOException("Unsuppoerted data version");
        }
    }
    
    /**
     * Returns true only when this call queried the device; once the count is known, later calls
     * return false without a query. If getGroupings throws, the field stays -1, so the next call
     * tries again.
     */
    public boolean fillCache() throws IOException{
        boolean result = (groupingsCount == -1);
        if(result){
            groupingsCount = this.getGroupings();
        }
        return result;
    }

    public StringBuffer toString(StringBuffer sb) {
        // Prints the instance number with the count, so -1 appears when the count was never
        // fetched.
        sb.append("\tMultiChannelAssociation Groupings count(" + this.instance + "): " + groupingsCount).append("\r\n");
        return sb;
    }

    public int getCachedGroupings() {
        return groupingsCount;
    }

    public int getCommandClass() {
        return COMMAND_CLASS_MULTI_CHANNEL_ASSOCIATION;
    }
    
    public void resetFailCounter() {
        fic.resetCounters();    }
    
    protected class Res2FallowListener extends R2FListener {
        protected Res2FallowListener() {
            super();
        }
    }
}
