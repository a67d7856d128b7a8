/*
 * Registers the older MultiInstance Association command class (0x8E, version 1 only) and inherits
 * the association logic of MultiAssociationBase, but keeps no cached state of its own. store and
 * restore read and write nothing, and fillCache always returns false. getCachedGroupings always
 * returns -1, so callers always see the groupings count as unknown.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiInstanceAssociation;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
@CommandClass(value=0x08E)
@MinVersion(value=1)
@MaxVersion(value=1)
@HumanReadableName(value="MultiInstance Association")
@PlaceHolder(value=false)
@LogSource
public class MultiInstanceAssociationInfo extends MultiAssociationBase implements CCMultiInstanceAssociation, ClassInfoProvider {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MultiInstanceAssociationInfo.class);
    
    /**
     * Protected, so instances are created only from this package or a subclass; the device's zwdev
     * is what the base class receives.
     */
    protected MultiInstanceAssociationInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) { 
        super(ctrl, dev.zwdev, instance, isSecure);
    }
    
    /**
     * Writes nothing, so restore must consume nothing from the stream for this class to keep later
     * entries aligned.
     */
    public void store(OutputStream os) throws IOException {
    }

    public void restore(InputStream is) throws IOException {
    }

    public boolean fillCache() throws IOException{
        return false;
    }

    public StringBuffer toString(StringBuffer sb) {
        return sb;
    }

    public int getCachedGroupings() {
        return -1;
    }

    public int getCommandClass() {
        return COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION;
    }
    
    public void resetFailCounter() {
        fic.resetCounters();
    }

}
