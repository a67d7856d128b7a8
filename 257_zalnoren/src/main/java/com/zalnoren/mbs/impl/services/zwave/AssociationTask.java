/*
 * Holds one immutable association request: source device and endpoint, group id, target device or
 * bare node id and endpoint, plus secure, isMc and isRemove flags. The constructor sets all state
 * once, and toString renders every field.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

@LogSource
public class AssociationTask {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(AssociationTask.class);

    final ZWaveDevice source;
    final int srcEndpoint;
    final int groupId;
    final ZWaveDevice target;
    final int targetId;
    final int tgtEndpoint;
    final boolean secure;
    final boolean isMc;
    /**
     * Only isRemove is public; the other fields are package-private, so only classes in this
     * package can read them.
     */
    public final boolean isRemove;

    public AssociationTask(ZWaveDevice source,
                           int srcEndpoint,
                           int groupId,
                           ZWaveDevice target,
                           int targetId,
                           int tgtEndpoint,
                           boolean secure,
                           boolean isMc,
                           boolean isRemove) {
        this.source = source;
        this.srcEndpoint = srcEndpoint;
        this.groupId = groupId;
        this.target = target;
        // A non-null target overrides the targetId argument with target.getNodeID(). For example,
        // a target whose getNodeID() returns 5 gives targetId 5 even if 9 was passed, so the
        // argument counts only when target is null.
        if (target == null)
            this.targetId = targetId;
        else
            this.targetId = target.getNodeID();
        this.tgtEndpoint = tgtEndpoint;
        this.secure = secure;
        this.isMc = isMc;
        this.isRemove = isRemove;
    }

    @Override
    public String toString() {
        return "AssociationTask{" +
                "source=" + source +
                ", srcEndpoint=" + srcEndpoint +
                ", groupId=" + groupId +
                ", target=" + target +
                ", targetId=" + targetId +
                ", tgtEndpoint=" + tgtEndpoint +
                ", secure=" + secure +
                ", isMc=" + isMc +
                ", isRemove=" + isRemove +
                '}';
    }
}
