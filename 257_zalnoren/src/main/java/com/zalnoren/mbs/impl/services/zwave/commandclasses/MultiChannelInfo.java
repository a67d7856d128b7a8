/*
 * Implements the Multi Channel command class for one node and caches what it learns. For versions
 * below 3 it stores how many instances each of the node's command classes has. For versions above
 * 1 it stores the endpoint count, the identical flag and one capability report per endpoint.
 * fillCache runs the queries, the getCached methods read the results, and store writes fields in
 * the order restoreVersion7 reads them back. Outgoing commands are wrapped by instance (command 6)
 * or by source and destination endpoint (command 13), and a reply is unwrapped only after its
 * source endpoint matches the target.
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
import com.zalnoren.mbs.services.zwave.ZWaveDevUtils;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiChannel;
import com.zalnoren.mbs.services.zwave.commandclasses.CCSecurity;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@CommandClass(CCMultiChannel.COMMAND_CLASS_MULTICHANNEL)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Multi Channel")
@PlaceHolder(false)
@LogSource
public class MultiChannelInfo extends MultiInstanceChannelBase implements
        CCMultiChannel, ClassInfoProvider {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MultiChannelInfo.class);
    /**
     * Format tag that store always writes first; restore accepts this value or VERSION_6.
     */
    private static final int DATA_VERSION = 7;
    private static final int VERSION_6 = 6;
    /**
     * Parallel to devimpl.classes: slot i holds the instance count of devimpl.classes[i], and -1
     * means unknown or failed, which makes fillCache query that slot again.
     */
    private int[] instances;
    /**
     * -1 means the endpoint report has not been received yet; fillCache skips its endpoint block
     * once this is set.
     */
    private int endpoints = -1;
    private boolean identical = true;
    private final ZWaveDev devimpl;
    /**
     * Set when any query in the latest fillCache call threw, so callers can tell a partial cache
     * from a complete one.
     */
    private boolean fillCacheExc = false;
    /**
     * Indexed by endpoint minus one, so endpoint 1 is slot 0; a null slot is a report not yet
     * fetched.
     */
    private CapabilityReport[] capabilityReports;
    /**
     * -1 until getVersion first asks the device; store writes this field as is, so it stays -1 if
     * getVersion was never called.
     */
    private int mcVersion = -1;

    /**
     * Endpoint Find report that also carries the reports-to-follow counter, which handleReport
     * passes back to the listener.
     */
    class EndPointFindReportEx extends EndPointFindReport {

        int reportsToFollow;

        /**
         * Expects at least 3 bytes, which handleReport checks before calling. Byte 0 is the
         * reports-to-follow count, bytes 1 and 2 are the generic and specific device class, and
         * the rest are endpoints. For example {0x00, 0x10, 0x01, 0x02, 0x83} gives 0 to follow,
         * classes 0x10 and 0x01, and endpoints {2, 3}.
         */
        public EndPointFindReportEx(byte[] data) {
            int i = 0;
            reportsToFollow = data[i++] & 0xff;
            genericDeviceClass = data[i++] & 0xff;
            specificDeviceClass = data[i++] & 0xff;
            int endPointCount = data.length - i;
            // With exactly 3 bytes no endpoint array is built and endPoints keeps whatever the
            // base class gives it.
            if (endPointCount > 0) {
                endPoints = new int[endPointCount];
                int j = 0;
                while (endPointCount-- > 0) {
                    // Bit 7 is masked off, so 0x83 is stored as endpoint 3.
                    endPoints[j++] = data[i++] & 0x7f;
                }
            }
        }
    }

    public MultiChannelInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecWrapped) {
        // The base class gets the node's inner device, while the wrapper is kept in devimpl for
        // its class list.
        super(ctrl, dev.zwdev, instance, isSecWrapped);
        devimpl = dev;
    }

    /**
     * Answers only for versions below 3 and returns -1 in every other case. It finds the class by
     * binary search in devimpl.classes, so that list must be sorted ascending, and uses the index
     * found into the parallel instances array. It returns -1 if the version is 3 or higher, if
     * there are no classes, if the class is absent or if instances was never filled.
     */
    public int getCachedClassInstances(int cmdClass) {
        int result = -1;
        if (getVersion() < 3) {
            if (devimpl.classes != null && devimpl.classes.length > 0) {
                int index = Arrays.binarySearch(devimpl.classes, cmdClass);
                if (index > -1 && instances != null) {
                    result = instances[index];
                }
            }
        }
        return result;
    }
    
    public int getCachedEndpoints() {
        return endpoints;
    }
    
    public boolean getCachedIdentical() {
        return identical;
    }

    /**
     * endPoint is 1-based. A slot that is still empty is fetched from the device on demand and
     * stored. If there is no cache array or endPoint exceeds its length, the result is null. On
     * failure the error is logged, null is returned and the slot stays empty, so the next call
     * tries again.
     */
    public CapabilityReport getCachedCapability(int endPoint) {
        CapabilityReport cr = null;
        if (capabilityReports != null) {
            if (endPoint <= capabilityReports.length) {
                cr = capabilityReports[endPoint - 1];
                if (cr == null) {
                    try {
                        cr = getCapability(endPoint);
                        capabilityReports[endPoint - 1] = cr;
                    } catch (IOException e) {
                        if (logger.enabled) {
                            logger.trace_debug_new("MultiChannelInfo.java", 160, 9, e, "problem getting capability report of endpoint: %d", new Object[]{
                                endPoint
                            });
                        }
                    }
                }
            }
        }
        return cr;
    }
    
    public int[] getAllCachedClassInstances() {
        return this.instances;
    }

    /**
     * Returns true when this call had something to query. For versions below 3 that value comes
     * only from the instance part and replaces the endpoint part's result. For example, at version
     * 2 a successful endpoint fetch followed by an already complete instances array returns false.
     */
    public boolean fillCache() throws IOException {
        boolean result = false;
        fillCacheExc = false;

        // getVersion also stores the value in the mcVersion field, which store later writes.
        int mcVersion = getVersion();
        if (mcVersion > 1) {
            if (endpoints == -1) {
                // fill endpoints
                try {
                    EndPointGetReport er = getEndpoints();
                    identical = er.identical;
                    // endpoints is set before the capability loop runs. If the loop throws
                    // partway, later calls skip this block, and the empty slots are filled only
                    // through getCachedCapability.
                    endpoints = er.endPointCount;
                    // An existing array, for example one restored from storage, is kept at its own
                    // length, and only its empty slots are queried.
                    if (capabilityReports == null) {
                        capabilityReports = new CapabilityReport[endpoints];
                    }
                    int len = capabilityReports.length;
                    for (int i = 0; i < len; i++) {
                        if (capabilityReports[i] == null) {
                            // Slot i holds the report for endpoint i + 1; the first failure stops
                            // the loop and leaves the later slots null.
                            capabilityReports[i] = getCapability(i + 1);
                        }
                    }
                    result = true;
                } catch (IOException ioe) {
                    fillCacheExc = true;
                    if (logger.enabled) {
                        logger.trace_debug_new("MultiChannelInfo.java", 198, 6, ioe, "problem getting endpoint report", new Object[0]);
                    }
                }
            }
        }

        if (mcVersion < 3) {
            // A fresh array means every class must be queried, so the result starts true.
            result = instances == null;
            if (result) {
                instances = new int[devimpl.classes.length];
                for (int i = 0; i < instances.length; i++) {
                    // -1 marks every class as not yet known, which the loop below treats as
                    // needing a query.
                    instances[i] = -1;
                }
            }

            for (int i = 0; i < devimpl.classes.length; i++) {
                if (instances[i] == -1) {
                    result = true;
                    try {
                        // Version 1 and version 2 use different request forms; version 2 uses
                        // getClassInstancesV2 below.
                        instances[i] = mcVersion == 1 ? getClassInstancesV1(devimpl.classes[i]) : getClassInstancesV2(devimpl.classes[i]);
                    } catch (IOException ioe) {
                        int classId = devimpl.classes[i];
                        if (logger.enabled) {
                            logger.trace_debug_new("MultiChannelInfo.java", 222, 6, ioe, "problem with class: %d", new Object[]{
                                classId
                            });
                        }
                        // The slot is reset to -1 so the next fillCache call retries this class.
                        instances[i] = -1;
                        fillCacheExc = true;
                    }
                    try {
                        // Pauses 1 ms after each class query; an interruption is ignored.
                        Thread.sleep(1);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }
        return result;
    }

    public boolean isFillCacheExc() {
        return fillCacheExc;
    }

    /**
     * The leading int selects the layout. Values other than 7 or 6 throw and leave the cached
     * state as it was before the call.
     */
    public void restore(InputStream is) throws IOException {
        int dataVersion = PDataStream.readInt(is);
        if (logger.enabled) {
            logger.trace_debug_new("MultiChannelInfo.java", 250, 25, "stored data version is: %d", new Object[]{
                dataVersion
            });
        }
        if (dataVersion == 7) {
            restoreVersion7(is);
        } else if (dataVersion == VERSION_6) {
            restoreVersion6(is);
        } else {
            throw new IOException("Unsupported data version!");
        }
    }

    /**
     * Reads the instances flag and, if set, the stored instances. If the stored count differs from
     * the node's current class list, the values are still read from the stream but discarded. This
     * keeps the stream aligned while leaving instances unset so fillCache() can query again.
     */
    private void restoreInstances(InputStream is) throws IOException {
        if (PDataStream.readBoolean(is)) {
            int len = PDataStream.readInt(is);
            if (devimpl.classes == null || len == devimpl.classes.length) {
                instances = new int[len];
                for (int i = 0; i < len; i++) {
                    instances[i] = PDataStream.readInt(is);
                }
            } else {
                for (int i = 0; i < len; i++) {
                    PDataStream.readInt(is);
                }
            }
        }
    }

    /**
     * The multi-channel version read here is local: it only decides whether the endpoint sections
     * follow, and the mcVersion field is not set from it, so getVersion still asks the device.
     */
    protected void restoreVersion7(InputStream is) throws IOException {
        int mcVersion = PDataStream.readInt(is);
        restoreInstances(is);

        if (mcVersion > 1) {
            endpoints = PDataStream.readInt(is);
            identical = PDataStream.readBoolean(is);

            // This flag is the one store writes as false when any capability slot was null, in
            // which case no reports follow.
            if (PDataStream.readBoolean(is)) {
                int len = PDataStream.readInt(is);
                capabilityReports = new CapabilityReport[len];
                for (int i = 0; i < len; i++) {
                    CapabilityReport cr = new CapabilityReport();
                    cr.endPoint = PDataStream.readInt(is);
                    cr.dynamic = PDataStream.readBoolean(is);
                    cr.genericDeviceClass = PDataStream.readInt(is);
                    cr.specificDeviceClass = PDataStream.readInt(is);

                    int length = PDataStream.readInt(is);
                    // A count of 0 leaves cmdClasses null, matching store, which writes a null
                    // list as length 0.
                    if (length > 0) {
                        cr.cmdClasses = new int[length];
                        for (int j = 0, jlen = length; j < jlen; j++) {
                            {
                                cr.cmdClasses[j] = PDataStream.readInt(is);
                            }
                        }
                    }
                    length = PDataStream.readInt(is);
                    // Same layout for the control classes; a count of 0 leaves cntClasses null.
                    if (length > 0) {
                        cr.cntClasses = new int[length];
                        for (int j = 0, jlen = length; j < jlen; j++) {
                            {
                                cr.cntClasses[j] = PDataStream.readInt(is);
                            }
                        }
                    }
                    capabilityReports[i] = cr;
                }
            }
        }
    }

    /**
     * Same layout as version 7, followed by a section of secure capability reports that is read
     * and dropped.
     */
    protected void restoreVersion6(InputStream is) throws IOException {
        int mcVersion = PDataStream.readInt(is);
        restoreInstances(is);

        if (mcVersion > 1) {
            endpoints = PDataStream.readInt(is);
            identical = PDataStream.readBoolean(is);

            if (PDataStream.readBoolean(is)) {
                int len = PDataStream.readInt(is);
                capabilityReports = new CapabilityReport[len];
                for (int i = 0; i < len; i++) {
                    CapabilityReport cr = new CapabilityReport();
                    cr.endPoint = PDataStream.readInt(is);
                    cr.dynamic = PDataStream.readBoolean(is);
                    cr.genericDeviceClass = PDataStream.readInt(is);
                    cr.specificDeviceClass = PDataStream.readInt(is);

                    int length = PDataStream.readInt(is);
                    if (length > 0) {
                        cr.cmdClasses = new int[length];
                        for (int j = 0, jlen = length; j < jlen; j++) {
                            {
                                cr.cmdClasses[j] = PDataStream.readInt(is);
                            }
                        }
                    }
                    length = PDataStream.readInt(is);
                    if (length > 0) {
                        cr.cntClasses = new int[length];
                        for (int j = 0, jlen = length; j < jlen; j++) {
                            {
                                cr.cntClasses[j] = PDataStream.readInt(is);
                            }
                        }
                    }
                    capabilityReports[i] = cr;
                }
            }
            // legacy secure capability reports are read only to skip them in the stream
            if (PDataStream.readBoolean(is)) {
                int len = PDataStream.readInt(is);
                for (int i = 0; i < len; i++) {
                    // Each stored slot has its own presence flag, so empty slots take one boolean
                    // and nothing else.
                    if (PDataStream.readBoolean(is)) {
                        SecureCapabilityReport cr = new SecureCapabilityReport();
                        int length = PDataStream.readInt(is);
                        if (length > 0) {
                            cr.cmdClasses = new int[length];
                            for (int j = 0, jlen = length; j < jlen; j++) {
                                {
                                    cr.cmdClasses[j] = PDataStream.readInt(is);
                                }
                            }
                        }
                        length = PDataStream.readInt(is);
                        if (length > 0) {
                            cr.cntClasses = new int[length];
                            for (int j = 0, jlen = length; j < jlen; j++) {
                                {
                                    cr.cntClasses[j] = PDataStream.readInt(is);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the layout that restoreVersion7 reads: format tag, multi-channel version, instances,
     * then the endpoint section only when the version is above 1. Any change to this order must be
     * made in restoreVersion7 as well.
     */
    public void store(OutputStream os) throws IOException {
        boolean has = instances != null;
        PDataStream.writeInt(DATA_VERSION, os);
        PDataStream.writeInt(mcVersion, os);
        PDataStream.writeBoolean(has, os);
        if (has) {
            PDataStream.writeInt(instances.length, os);
            for (int i = 0; i < instances.length; i++) {
                PDataStream.writeInt(instances[i], os);
            }
        }
        // Uses the field rather than calling getVersion, so with the field still at -1 the
        // endpoint section is left out and the restored cache has no endpoint data.
        if (mcVersion > 1) {
            PDataStream.writeInt(endpoints, os);
            PDataStream.writeBoolean(identical, os);
            // The whole capability section is written only when every slot is filled.
            has = capabilityReports != null && !Arrays.asList(capabilityReports).contains(null);
            PDataStream.writeBoolean(has, os);
            if (has) {
                PDataStream.writeInt(capabilityReports.length, os);
                for (int i = 0; i < capabilityReports.length; i++) {
                    // Every slot is dereferenced. After a partial fill with null slots the whole
                    // section is left out above.
                    PDataStream.writeInt(capabilityReports[i].endPoint, os);
                    PDataStream.writeBoolean(capabilityReports[i].dynamic, os);
                    PDataStream.writeInt(capabilityReports[i].genericDeviceClass, os);
                    PDataStream.writeInt(capabilityReports[i].specificDeviceClass, os);

                    int[] cmdClasses = capabilityReports[i].cmdClasses;
                    // A null class list is written as length 0 so that restore reads no values for
                    // it.
                    int length = cmdClasses != null ? cmdClasses.length : 0;
                    PDataStream.writeInt(length, os);
                    for (int j = 0; j < length; j++) {
                        PDataStream.writeInt(cmdClasses[j], os);
                    }
                    cmdClasses = capabilityReports[i].cntClasses;
                    length = cmdClasses != null ? cmdClasses.length : 0;
                    PDataStream.writeInt(length, os);
                    for (int j = 0; j < length; j++) {
                        PDataStream.writeInt(cmdClasses[j], os);
                    }
                }
            }
        }
    }

    /**
     * Appends to the given buffer and returns that same buffer. Instance counts are shown for
     * versions below 3 and the endpoint section for any version other than 1 once endpoints is
     * known. Endpoints whose report is still missing are left out.
     */
    public StringBuffer toString(StringBuffer sb) {
        int mcVersion = getVersion();
        if (mcVersion < 3) {
            if (instances != null && instances.length > 0) {
                sb.append("\tInstances:\t    ");
                for (int i = 0; i < instances.length; i++) {
                    sb.append("    ").append(instances[i]);
                }
                sb.append("\r\n");
            }
        }
        if (mcVersion != 1) {
            if (endpoints != -1) {
                // The Secure prefix shows which of the two variants, plain or security-wrapped,
                // this object serves.
                sb.append("\t" + (isSecure ? "Secure " : "") + "Endpoints: ").append(endpoints);
                sb.append("\r\n");
                sb.append("\tEndpoints Identical: ").append(identical);
                sb.append("\r\n");

                if (capabilityReports != null) {
                    sb.append("\tCapabilities:");
                    sb.append("\r\n");
                    for (int i = 0; i < capabilityReports.length; i++) {
                        if (capabilityReports[i] != null) {
                            sb.append("\t\tEndpoint").append('(').append(i + 1).append(')');
                            sb.append("\r\n");
                            sb.append("\t\t\tGeneric  Device Class: ").append(
                                    Util.toHexString(capabilityReports[i].genericDeviceClass)).append(ZWaveDevUtils.getGenericTypeString(capabilityReports[i].genericDeviceClass));
                            sb.append("\r\n");
                            sb.append("\t\t\tSpecific Device Class: ").append(
                                    Util.toHexString(capabilityReports[i].specificDeviceClass)).append(
                                            ZWaveDevUtils.getSpecificTypeString(capabilityReports[i].genericDeviceClass, capabilityReports[i].specificDeviceClass));
                            sb.append("\r\n");
                            sb.append("\t\t\tCommand Classes:\r\n\r\n\t                     ").append(Util.toHexString(capabilityReports[i].cmdClasses));
                            sb.append("\r\n");
                            sb.append("\r\n");
                            sb.append("\t\t\tControl Classes:\r\n\r\n\t                     ").append(Util.toHexString(capabilityReports[i].cntClasses));
                            sb.append("\r\n");
                            sb.append("\r\n");
                        }
                    }
                }
            }
        }
        return sb;
    }

    /**
     * Returns the 1-based endpoints whose capability report lists cmdClass, or {0} if none does.
     * Without capability reports it falls back to instance counts: 1 gives {0}, 3 gives {1, 2, 3},
     * and 0 or -1 are returned as {0} or {-1}.
     */
    public int[] getCachedClassEndpoints(int cmdClass) {
        int[] result = null;
        if (capabilityReports != null) {
            List endpointList = new ArrayList();
            for (int i = 0; i < capabilityReports.length; i++) {
                // cmdClasses must be sorted ascending for the binary search.
                // A null slot or a null class list is skipped here.
                int[] cmdClasses = capabilityReports[i] != null ? capabilityReports[i].cmdClasses : null;
                int index = cmdClasses != null ? Arrays.binarySearch(cmdClasses, cmdClass) : -1;
                if (index >= 0) {
                    // Slot i belongs to endpoint i + 1, so a match in slot 0 records endpoint 1.
                    endpointList.add(Util.intValueOf(i + 1));
                }
            }
            int size = endpointList.size();
            if (size == 0) {
                result = new int[]{
                    0
                };
            } else {
                result = new int[size];
                for (int i = 0, len = result.length; i < len; i++) {
                    result[i] = ((Integer) endpointList.get(i)).intValue();
                }
            }
        } else {
            int inst = getCachedClassInstances(cmdClass);
            if (inst <= 1) {
                result = new int[]{
                    inst == 1 ? 0 : inst
                };
            } else {
                result = new int[inst];
                int j = 1;
                for (int i = 0; i < inst; i++) {
                    result[i] = j++;
                }
            }
        }
        return result;
    }

    /**
     * Asks the device directly and does not use the cache. Only versions 1 and 2 are supported;
     * any other version, and any exception, which is logged, gives -1.
     */
    public int getClassInstances(int cmdClass) {

        int mcVersion = getVersion();
        try {
            return mcVersion == 1 ? getClassInstancesV1(cmdClass) : mcVersion == 2 ? getClassInstancesV2(cmdClass) : -1;
        } catch (Exception ex) {
            if (logger.enabled) {
                logger.trace_debug_new("MultiChannelInfo.java", 601, 15, ex, "getting class %d instances for version: %d", new Object[]{
                    cmdClass, mcVersion
                });
            }
        }
        return -1;
    }

    /**
     * Below version 2 the V1 form is used; from version 2 on, the instance-based command 6 path in
     * encapsulateAndSendV2 is used.
     */
    public void encapsulateAndSend(int instance,
            int cmdClass,
            int command,
            byte[] params,
            ZWaveMessage[] resp) throws IOException {
        if (getVersion() < 2) {
            encapsulateAndSendV1(instance, cmdClass, command, params, resp);
        } else {
            encapsulateAndSendV2(instance, cmdClass, command, params, resp);
        }
    }

    /**
     * Same version split as encapsulateAndSend, but replies go to the listener instead of a
     * response array.
     */
    public void encapsulateSendAndListen(int instance,
            int cmdClass,
            int command,
            byte[] params,
            ResponseToFollowListener r2fListener) throws IOException {
        if (getVersion() < 2) {
            encapsulateSendAndListenV1(instance, cmdClass, command, params, r2fListener);
        } else {
            encapsulateSendAndListenV2(instance, cmdClass, command, params, r2fListener);
        }
    }

    /**
     * Asks the device once, for the secure or plain variant according to isSecure, and returns the
     * stored value after that.
     */
    public int getVersion() {
        if (mcVersion == -1) {
            mcVersion = dev.getVersion(COMMAND_CLASS_MULTICHANNEL, isSecure);
        }
        return mcVersion;
    }

    public int getCommandClass() {
        return COMMAND_CLASS_MULTICHANNEL;
    }

    public void resetFailCounter() {
        fic.resetCounters();
    }

    /**
     * Sends command 9 with the endpoint and expects report 10 for the same endpoint, with at most
     * two attempts. A report for a different endpoint causes a 100 ms pause, and that message and
     * any other unexpected message are passed to handleUnexpectedMessage before the retry. After
     * two attempts without a match it throws.
     */
    public CapabilityReport getCapability(int endPoint) throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        for (int attempts = 0; attempts <= 1; attempts++) {
            resp[0] = null;
            send(COMMAND_CLASS_MULTICHANNEL, 9, new byte[]{
                        (byte) endPoint
                    }, resp);
            if (checkExpectedReport(COMMAND_CLASS_MULTICHANNEL, 10, resp[0])) {
                byte[] data = resp[0].getParameters();

                CapabilityReport cr = new CapabilityReport(data);
                if (cr.endPoint == endPoint) {
                    return cr;
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
            handleUnexpectedMessage(resp[0]);
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }
    
    /**
     * Builds the report from the endpoint's Security command class instead of a Multi Channel
     * request. It returns null if the endpoint has none. The first and second arrays returned
     * become the report's command and control class lists.
     */
    public SecureCapabilityReport getSecureCapability(int endPoint) throws IOException {
        CCSecurity ccs = (CCSecurity) dev.getZWaveCommandClass(CCSecurity.COMMAND_CLASS_SECURITY, endPoint);
        if (ccs == null) {            
            return null;
        }
        int[][] suportedCC = ccs.getSupportedCommandClasses();
        return new SecureCapabilityReport(endPoint, suportedCC[0], suportedCC[1]);
    }

    /**
     * Sends command 7 with no parameters and parses report 8 into the endpoint count and identical
     * flag; any other reply throws.
     */
    public EndPointGetReport getEndpoints() throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        if (logger.enabled) {
            logger.trace_debug_new("MultiChannelInfo.java", 730, 19, "about to send END_POINT_GET for %s multicallne", new Object[]{
                isSecure ? "secure" : "non-secure"
            });
        }
        send(COMMAND_CLASS_MULTICHANNEL, 7, null, resp);
        if (logger.enabled) {
            logger.trace_debug_new("MultiChannelInfo.java", 735, 19, "resp[0]: %s", new Object[]{
                resp[0]
            });
        }
        if (checkExpectedReport(COMMAND_CLASS_MULTICHANNEL, 8, resp[0])) {

            byte[] data = resp[0].getParameters();
            EndPointGetReport er = new EndPointGetReport(data);

            return er;
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }

    /**
     * Sends command 11 with the generic and specific device class. The listener merges every
     * report that arrives, and the result is null if no report came.
     */
    public EndPointFindReport findEndpoints(int genericDeviceClass, int specificDeviceClass) throws IOException {
        R2FListener r2fListener = new R2FListener();
        sendAndListen(COMMAND_CLASS_MULTICHANNEL, 11, new byte[]{
                    (byte) genericDeviceClass, (byte) specificDeviceClass
                }, r2fListener);
        return r2fListener.endPointFindReports;
    }

    /**
     * Accepts only report 12 with at least 3 parameter bytes and throws otherwise. The
     * reports-to-follow count is written to slot 0 of the out array when one with room is given.
     */
    public EndPointFindReport handleReport(ZWaveMessage resp, int[] repsToFollow_out) throws IOException {
        if (checkExpectedReport(COMMAND_CLASS_MULTICHANNEL, 12, resp)) {
            byte[] data = resp.getParameters();
            if (data == null || data.length < 3) {
                throw handleUnexpectedMessageAndException(resp);
            }
            EndPointFindReportEx er = new EndPointFindReportEx(data);
            if (repsToFollow_out != null && repsToFollow_out.length > 0) {
                repsToFollow_out[0] = er.reportsToFollow;
            }
            return er;
        }
        throw handleUnexpectedMessageAndException(resp);
    }

    /**
     * Form without a listener: the result is written into resp.
     */
    public void encapsulateAndSendV2(int instance,
            int cmdClass,
            int command,
            byte[] params,
            ZWaveMessage[] resp) throws IOException {
        encapsulateAndSendV2(instance, cmdClass, command, params, resp, null);
    }

    public void encapsulateSendAndListenV2(int instance,
            int cmdClass,
            int command,
            byte[] params,
            ResponseToFollowListener f2fListener) throws IOException {
        // With a listener present the send-and-listen branch runs, so the one-slot array only
        // fills the parameter.
        encapsulateAndSendV2(instance, cmdClass, command, params, new ZWaveMessage[1], f2fListener);
    }

    protected void encapsulateAndSendV2(int instance,
            int cmdClass,
            int command,
            byte[] params,
            ZWaveMessage[] resp,
            ResponseToFollowListener f2fListener) throws IOException {

        if (logger.enabled) {
            logger.trace_debug_new("MultiChannelInfo.java", 831, 3, "instance= %d, respLen= %d", new Object[]{
                instance, resp == null ? 0 : resp.length
            });
        }

        // The reply frames this method unwraps have the instance in byte 0, the command class in
        // byte 1, the command in byte 2 and the parameters from byte 3.
        byte[] data = encapsulate(instance & 0x7f, cmdClass, command, params);

        ZWaveMessage[] res = null;
        // A separate array receives the raw encapsulated replies, and resp receives the unwrapped
        // ones. With no resp, res stays null, so the call sends, pauses 100 ms and returns without
        // a reply.
        if (resp != null && resp.length > 0) {
            res = new ZWaveMessage[resp.length];
        }

        if (f2fListener == null) {
            // The loop runs exactly once. When the reply comes from another instance, the method
            // pauses 100 ms and returns without an exception, leaving resp unfilled.
            for (int attempt = 0; attempt < 1; attempt++) {
                send(COMMAND_CLASS_MULTICHANNEL, 6, data, res);
                if (logger.enabled) {
                    logger.trace_debug_new("MultiChannelInfo.java", 855, 3, "attempt= %d, instance= %d%, res= %s", new Object[]{
                        attempt, instance, res != null ? res.getClass().getName() : "null"
                    });
                }
                // Only the first reply's source instance is compared, but every reply is then
                // unwrapped, and a null or short one throws.
                if (res != null && instance == getEncapCmdSourceInstance(res[0])) {
                    if (logger.enabled) {
                        logger.trace_debug_new("MultiChannelInfo.java", 857, 3, "attempt= %d, OK instance == resInstance", new Object[]{
                            attempt
                        });
                    }
                    for (int i = 0; i < res.length; i++) {
                        if (res[i] == null) {
                            throw new IOException(getNodeInfo() + "Received null frame!");
                        }
                        byte[] rdata = res[i].getParameters();
                        if (rdata == null || rdata.length < 3) {
                            throw new IOException(getNodeInfo() + "No encapsulated data received");
                        }
                        // Bytes 0 to 2 are the instance, class and command header, so a 5-byte
                        // reply carries 2 parameter bytes.
                        byte[] rparams = new byte[rdata.length - 3];
                        System.arraycopy(rdata, 3, rparams, 0, rparams.length);
                        // The unwrapped message keeps the original source and receive mask and is
                        // tagged with the instance the request went to.
                        resp[i] = ZWaveMessage.createReceivedMessage(res[i].getSource(), 0xff & rdata[1], 0xff & rdata[2], rparams, res[i].getRXMask(), isSecure(), instance, false);
                    }
                    return;
                } else {
                    try {
                        if (logger.enabled) {
                            logger.trace_debug_new("MultiChannelInfo.java", 888, 3, "attempt= %d, Go to sleep for 100ms.", new Object[]{
                                attempt
                            });
                        }
                        Thread.sleep(100);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        } else {
            sendAndListen(COMMAND_CLASS_MULTICHANNEL, 6, data, f2fListener);
        }
    }

    /**
     * Endpoint-addressed form without a listener: the unwrapped replies are written into resp.
     */
    public void encapsulateAndSend(int srcEndPoint, int dstEndPoint,
            int cmdClass, int command, byte[] params,
            ZWaveMessage[] resp) throws IOException {
        encapsulateAndSend(srcEndPoint, dstEndPoint, cmdClass, command, params, resp, null);
    }

    public void encapsulateSendAndListen(int srcEndPoint, int dstEndPoint,
            int cmdClass, int command, byte[] params,
            ResponseToFollowListener r2fListener) throws IOException {
        if (logger.enabled) {
            logger.trace_debug_new("MultiChannelInfo.java", 923, 4, "", new Object[0]);
        }
        // Passes a null response array so the listener branch is taken.
        encapsulateAndSend(srcEndPoint, dstEndPoint, cmdClass, command, params, null, r2fListener);
    }

    /**
     *
     * @param srcEndPoint <bit 7> - cleared for uni-cast and set for multicast addressing; <bits 0-6> - source end point
     * @param dstEndPoint <bits 0-6> - destination end point
     * @return the encapsulation frame followed by the parameters
     */
    public byte[] encapsulate(int srcEndPoint, int dstEndPoint, int cmdClass, int command, byte[] params) {
        // Builds the 4-byte header in front of the parameters. For example, source 0, destination
        // 2, class 0x20, command 0x01 and no parameters give {0x00, 0x02, 0x20, 0x01}.
        int len = 0;
        byte[] data;
        if (params != null) {
            len = params.length;
            data = new byte[4 + len];
            System.arraycopy(params, 0, data, 4, params.length);
        } else {
            data = new byte[4];
        }
        // uni-cast addressing
        data[0] = (byte) (srcEndPoint & 0x7f);
        // The destination is stored as given, without a mask.
        data[1] = (byte) dstEndPoint;
        data[2] = (byte) cmdClass;
        data[3] = (byte) command;

        return data;
    }

    /**
     * Command 13 version of encapsulateAndSendV2. Replies have a 4-byte header and must come from
     * dstEndPoint. A reply that does not match is passed to handleUnexpectedMessage, followed by a
     * 100 ms pause and a return without an exception.
     */
    protected void encapsulateAndSend(int srcEndPoint, int dstEndPoint,
            int cmdClass, int command, byte[] params, ZWaveMessage[] resp,
            ResponseToFollowListener r2fListener) throws IOException {

        if (logger.enabled) {
            logger.trace_debug_new("MultiChannelInfo.java", 987, 2, "srcEP= %d, destEP= %d, respLen= %d", new Object[]{
                srcEndPoint, dstEndPoint, resp == null ? 0 : resp.length
            });
        }

        byte[] data = encapsulate(srcEndPoint, dstEndPoint, cmdClass, command, params);

        ZWaveMessage[] res = null;
        if (resp != null && resp.length > 0) {
            res = new ZWaveMessage[resp.length];
        }
        if (r2fListener == null) {
            for (int attempt = 0; attempt < 1; attempt++) {
                send(COMMAND_CLASS_MULTICHANNEL, 13, data, res);
                if (logger.enabled) {
                    logger.trace_debug_new("MultiChannelInfo.java", 1015, 2, "attempt= %d, dstEndPoint= %d, res= %s", new Object[]{
                        attempt, dstEndPoint, res != null ? res.getClass().getName() : null
                    });
                }
                if (res != null && dstEndPoint == getEncapCmdSourceInstance(res[0])) {
                    if (logger.enabled) {
                        logger.trace_debug_new("MultiChannelInfo.java", 1017, 2, "attempt= %d, OK dstEndPoint == resSrcEndPoint ", new Object[]{
                            attempt
                        });
                    }
                    for (int i = 0; i < res.length; i++) {
                        if (res[i] == null) {
                            handleUnexpectedMessage(res[i]);
                            throw new IOException(getNodeInfo() + "Received null frame!");
                        }
                        byte[] rdata = res[i].getParameters();
                        // Anything shorter than the 4-byte header carries no inner command, so it
                        // is reported and the call throws.
                        if (rdata == null || rdata.length < 4) {
                            handleUnexpectedMessage(res[i]);
                            throw new IOException(getNodeInfo() + "No encapsulated data received");
                        }
                        // Source endpoint, destination endpoint, class and command take bytes 0 to
                        // 3, so the inner parameters start at byte 4.
                        byte[] rparams = new byte[rdata.length - 4];
                        System.arraycopy(rdata, 4, rparams, 0, rparams.length);
                        // The inner class and command come from bytes 2 and 3, and the message is
                        // tagged with the endpoint the request went to.
                        resp[i] = ZWaveMessage.createReceivedMessage(res[i].getSource(), 0xff & rdata[2], 0xff & rdata[3], rparams, res[i].getRXMask(), isSecure(), dstEndPoint, false);
                    }
                    return;
                } else {
                    if (res != null) {
                        handleUnexpectedMessage(res[0]);
                    }
                    try {
                        if (logger.enabled) {
                            logger.trace_debug_new("MultiChannelInfo.java", 1054, 2, "attempt= %d, Go to sleep for 100ms.", new Object[]{
                                attempt
                            });
                        }
                        Thread.sleep(100);
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        } else {
            if (logger.enabled) {
                logger.trace_debug_new("MultiChannelInfo.java", 1001, 2, "r2fListener is not null", new Object[0]);
            }
            // Each incoming frame is unwrapped and checked against dstEndPoint before the caller's
            // listener sees it.
            DecapsulateR2FListener decaplistener = new DecapsulateR2FListener(r2fListener, dstEndPoint);
            sendAndListen(COMMAND_CLASS_MULTICHANNEL, 13, data, decaplistener);
        }
    }

    /**
     * Reads the source endpoint from a command 13 or command 6 frame, which both keep it in the
     * low 7 bits of byte 0, so 0x82 gives 2. Any other frame, or one with no parameters, gives -1.
     */
    public int getEncapCmdSourceInstance(ZWaveMessage resp) throws IOException {
        if (checkExpectedReport(COMMAND_CLASS_MULTICHANNEL, 13, resp) || checkExpectedReport(COMMAND_CLASS_MULTICHANNEL, 6, resp)) {
            byte[] params = resp.getParameters();
            if (params == null || params.length < 1) {
                return -1;
            }
            //<bit 7> - cleared for uni-cast and set for multicast addressing; <bits 0-6> - source end point
            return params[0] & 0x7f;
        }
        return -1;
    }

    /**
     * Collects Endpoint Find reports that arrive in sequence into one report.
     */
    private class R2FListener implements ResponseToFollowListener {

        EndPointFindReport endPointFindReports;

        /**
         * The first report becomes the result, and the endpoint lists of later ones are appended.
         * For example, {1, 2} with one more to follow, then {5} with none, gives {1, 2, 5} and
         * stops listening. A null response stops listening without changing anything.
         */
        public boolean responseToFollow(ZWaveMessage response) throws IOException {
            int[] repsToFollow_out = new int[]{
                0
            };
            if (response != null) {
                EndPointFindReport reports = handleReport(response, repsToFollow_out);
                if (endPointFindReports == null) {
                    endPointFindReports = reports;
                } else if (reports.endPoints != null) {
                    if (endPointFindReports.endPoints == null) {
                        endPointFindReports.endPoints = reports.endPoints;
                    } else {
                        int[] allReports = new int[endPointFindReports.endPoints.length + reports.endPoints.length];
                        System.arraycopy(endPointFindReports.endPoints, 0, allReports, 0, endPointFindReports.endPoints.length);
                        System.arraycopy(reports.endPoints, 0, allReports, endPointFindReports.endPoints.length, reports.endPoints.length);
                        endPointFindReports.endPoints = allReports;
                    }
                }
            }
            return repsToFollow_out[0] > 0;
        }
    }

    /**
     * Sits between the transport and the caller's listener and hands on only unwrapped command 13
     * replies from the expected endpoint.
     */
    private class DecapsulateR2FListener implements ResponseToFollowListener {

        private final ResponseToFollowListener target;
        private final int dstEndPoint;
        /**
         * Counts frames that could not be handed on; the first one keeps the listener waiting and
         * the second ends it.
         */
        private int unexpectedNum = 0;

        public DecapsulateR2FListener(ResponseToFollowListener r2fListener, int dstEndPoint) {
            target = r2fListener;
            this.dstEndPoint = dstEndPoint;
        }

        public boolean responseToFollow(ZWaveMessage response) throws IOException {
            // A frame of any other class or command is reported as unexpected and does not reach
            // the target.
            if (response.getCmdClass() != COMMAND_CLASS_MULTICHANNEL || response.getCmdId() != 13) {
                handleUnexpectedMessage(response);
                unexpectedNum++;
                return unexpectedNum < 2;
            }
            ZWaveMessage decap = decapsulate(response);
            if (decap != null) {
                // The target decides whether more replies are expected.
                return target.responseToFollow(decapsulate(response));
            }
            handleUnexpectedMessage(response);
            unexpectedNum++;
            return unexpectedNum < 2;
        }

        /**
         * Returns null for a frame shorter than the 4-byte header, for one from another endpoint,
         * or when the source lookup throws.
         */
        private ZWaveMessage decapsulate(ZWaveMessage encap) {
            byte[] rdata = encap.getParameters();
            ZWaveMessage result = null;
            if (rdata != null && rdata.length >= 4) {
                byte[] rparams = new byte[rdata.length - 4];
                System.arraycopy(rdata, 4, rparams, 0, rparams.length);
                try {
                    int dstEndPoint = getEncapCmdSourceInstance(encap);
                    if (dstEndPoint == this.dstEndPoint) {
                        result = ZWaveMessage.createReceivedMessage(encap.getSource(), 0xff & rdata[2], 0xff & rdata[3], rparams, encap.getRXMask(), encap.isSecure(), dstEndPoint, false);
                    }
                } catch (IOException e) {//ignore
                }
            }
            return result;
        }
    }

    /**
     * Sends command 4 with the class and expects report 5 that echoes the same class in byte 0.
     * The count is taken from the low 7 bits of byte 1, so 0x83 gives 3. A missing echo, a short
     * reply or a reply of another type throws.
     */
    public int getClassInstancesV2(int cmdClass) throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        send(COMMAND_CLASS_MULTICHANNEL, 4, new byte[]{
                    (byte) cmdClass
                }, resp);
        if (checkExpectedReport(COMMAND_CLASS_MULTICHANNEL, 5, resp[0])) {
            byte[] params = resp[0].getParameters();
            if (params != null && params.length >= 2 && (params[0] & 0xff) == cmdClass) {
                return params[1] & 0x7f;
            }
        }
        throw handleUnexpectedMessageAndException(resp[0]);
    }
}
