/*
 * Handles the older Multi Instance command class (version 1 only) for one device, caching how many
 * instances the device reports for each of its command classes. The cache is an array parallel to
 * the device's classes array: slot i holds the count for classes[i], or -1 when unknown. fillCache
 * queries missing slots through getClassInstancesV1, store and restore persist the array, and
 * getCachedClassInstances finds a class by binary search. Sends and instance queries go straight
 * to the version 1 methods of MultiInstanceChannelBase.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiInstance;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@Deprecated
@CommandClass(value=CCMultiInstance.COMMAND_CLASS_MULTIINSTANCE)
@MinVersion(value=1)
@MaxVersion(value=1)
@HumanReadableName(value="Multi Instance")
@PlaceHolder(value=false)
@LogSource
public class MultiInstanceInfo extends MultiInstanceChannelBase implements CCMultiInstance, ClassInfoProvider {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MultiInstanceInfo.class);
    
    private static final int VERSION = 1;

    /**
     * Parallel to devimpl.classes; null until fillCache or restore creates it.
     */
    private int[] instances;
    private final ZWaveDev devimpl;

    /**
     * Set when any query in the latest fillCache run failed; cleared at the start of every run.
     */
    private boolean fillCacheExc = false;
    
    public MultiInstanceInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
        super(ctrl, dev.zwdev, instance, isSecure);
        this.devimpl = dev;
    }
    
    public int getCachedClassInstances(int commandClass) {
        int result = -1;
        if(devimpl.classes != null && devimpl.classes.length > 0){
            // Binary search needs devimpl.classes sorted ascending, and the found index is reused
            // into instances, so both arrays must share order and length. The result stays -1 when
            // the class is absent, the cache is null or the count is unknown.
            int index = Arrays.binarySearch(devimpl.classes, commandClass);
            if(index > -1 && instances != null)
                result = instances[index];
        }
        return result;
    }

    public int[] getAllCachedClassInstances() {
        return this.instances;
    }

    public boolean fillCache() {
        boolean result = (instances == null);
        fillCacheExc = false;
        if(result){
            // Creates the cache on first use with every slot at -1, so the loop below queries
            // every class.
            instances = new int[devimpl.classes.length];
            for(int i = 0; i < instances.length; i++){
                instances[i] = -1;
            }
        }
        
        // Only slots still at -1 are queried, so a later call retries classes whose query failed.
        // result becomes true whenever a slot is tried, even if that query fails. For cached
        // counts {1, -1, 2}, only the middle class is queried.
        for (int i = 0; i < devimpl.classes.length; i++) {
            if (instances[i] == -1) {
                result = true;
                try {
                    instances[i] = getClassInstancesV1(devimpl.classes[i]);
                } catch(IOException ioe){
                    int classId = devimpl.classes[i];
                    if (logger.enabled) {logger.trace_debug_new("MultiInstanceInfo.java", 110, 3, ioe, "problem with class: %d", new Object[]{classId});}
                    instances[i] = -1;
                    fillCacheExc = true;
                }
                try {
                    // Short pause between successive queries; an interruption is ignored.
                    Thread.sleep(1);
                } catch(Exception e) {
                }
            }
        }
        return result;
    }
    
    public boolean isFillCacheExc(){
        return this.fillCacheExc;
    }

    public void restore(InputStream is) throws IOException {
        int ver = PDataStream.readInt(is);
        if (ver == VERSION) {
            // The array length comes from the current classes array, not from the stream, so it
            // must match the length that was stored. When the flag is false, the existing cache is
            // kept.
            if (PDataStream.readBoolean(is)) {
                instances = new int[devimpl.classes.length];
                for (int i=0; i < instances.length; i++) {
                    instances[i] = PDataStream.readInt(is);
                }
            }
        } else {
            throw new IOException("Unsupported data version!");
        }
    }

    public void store(OutputStream os) throws IOException {
        // Layout is version, presence flag, then one int per slot in classes order, which is the
        // order restore reads.
        boolean has = instances != null;
        PDataStream.writeInt(VERSION, os);
        PDataStream.writeBoolean(has, os);
        if (has) {
            for (int i = 0; i < instances.length; i++) {
                PDataStream.writeInt(instances[i], os);
            }
        }
    }

    public StringBuffer toString(StringBuffer sb) {
        if (instances != null && instances.length > 0) {
            sb.append("\tInstances:\t    ");
            for (int i = 0; i < instances.length; i++) {
                sb.append("    ").append((instances[i]));
            }
            sb.append("\r\n");
        }
        return sb;
    }

    public int getClassInstances(int commandClass) throws IOException {
        return this.getClassInstancesV1(commandClass);
    }

    public void encapsulateAndSend(int instance, int commandClass, int command, byte[] params, ZWaveMessage[] resp) throws IOException {
        this.encapsulateAndSendV1(instance, commandClass, command, params, resp);
    }

    public void encapsulateSendAndListen(int instance, int commandClass, int command, byte[] params, ResponseToFollowListener r2fListener) throws IOException {
        this.encapsulateSendAndListenV1(instance, commandClass, command, params, r2fListener);
    }

    public int getCommandClass() {
        return COMMAND_CLASS_MULTIINSTANCE;
    }
    
    public void resetFailCounter() {
        fic.resetCounters();
    }
}
