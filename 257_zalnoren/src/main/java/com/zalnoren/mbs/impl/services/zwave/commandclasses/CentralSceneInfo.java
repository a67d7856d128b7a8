/*
 * Reads and caches how many central scenes a device supports. scenes starts at -1, meaning
 * unknown, and fillCache asks the device through getSupportedScenes only while it is -1. store and
 * restore persist the value behind a version number, so a cached count survives without a new
 * query. toString reports -1 as no supported scenes. NotificationReportImpl makes the
 * CCCentralScene notification report constructible from field values or from a raw frame.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCCentralScene;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCCentralScene.COMMAND_CLASS_CENTRAL_SCENE)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Central Scene")
@PlaceHolder(false)
@LogSource
public class CentralSceneInfo extends TZWaveCommandClass implements CCCentralScene, ClassInfoProvider {
    private final static ManagedLoggerV2 logger = new ManagedLoggerV2(CentralSceneInfo.class);
    private final static int DATA_VERSION = 0x1;
    /**
     * -1 marks an unread count. Any other value comes from the device's one-byte report, so it
     * lies in 0..255.
     */
    private int scenes = -1;

    public CentralSceneInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
        super(ctrl, dev.zwdev, instance, isSecure);
    }

    public int getCachedSupportedScenes() {
        return scenes;
    }

    @Override
    public boolean fillCache() throws IOException {
        boolean isFilledCache = false;
        // The device is queried only once; later calls return false without any traffic. If
        // getSupportedScenes throws, scenes stays -1 and the next call tries again.
        if (scenes == -1) {
            // The enabled check avoids building the argument array when logging is off.
            if (logger.enabled) {
                logger.trace_debug_new("CentralSceneInfo.java", 65, 1, "read supported scenes", new Object[0]);
            }
            scenes = getSupportedScenes();
            isFilledCache = true;
        }
        if (logger.enabled) {
            logger.trace_debug_new("CentralSceneInfo.java", 69, 1, "supported scenes: %d, isFilledCache: %d", new Object[] { Integer.valueOf(scenes), Boolean.valueOf(isFilledCache) });
        }
        return isFilledCache;
    }

    @Override
    public void store(OutputStream os) throws IOException {
        if (logger.enabled) {
            logger.trace_debug_new("CentralSceneInfo.java", 76, 7, "store Supported Scenes: %d", new Object[] { Integer.valueOf(scenes) });
        }
        // The version must come before the count because restore checks it first. An unread -1 is
        // stored as-is and restored as -1, so fillCache will query the device again.
        PDataStream.writeInt(DATA_VERSION, os);
        PDataStream.writeInt(scenes, os);
    }

    @Override
    public void restore(InputStream is) throws IOException {
        if (logger.enabled) {
            logger.trace_debug_new("CentralSceneInfo.java", 87, 6, "", new Object[0]);
        }
        int v = PDataStream.readInt(is);
        // Any other version throws IOException before the count is read, leaving scenes unchanged.
        if (v == DATA_VERSION) {
            scenes = PDataStream.readInt(is);
            if (logger.enabled) {
                logger.trace_debug_new("CentralSceneInfo.java", 90, 6, "restored Supported Scenes: %d", new Object[] { Integer.valueOf(scenes) });
            }
        } else {
            throw new IOException("Unsupported data version.");
        }
    }

    @Override
    public StringBuffer toString(StringBuffer sb) {
        // The instance appears only when it is above 0. For example, instance 2 with 3 scenes
        // prints a tab and CentralScene(2): then a line with Number of Supported Scenes: and 3.
        sb.append("\tCentralScene").append((instance > 0) ? ("(" + instance + ")") : "").append(":");
        sb.append("\r\n\t\t").append((scenes == -1) ? "Not Supported Scenes." : ("Number of Supported Scenes:\t" + scenes));
        sb.append("\r\n");
        return sb;
    }

    @Override
    public int getCommandClass() {
        return COMMAND_CLASS_CENTRAL_SCENE;
    }

    @Override
    public void resetFailCounter() {
        fic.resetCounters();
    }

    final public int getSupportedScenes() throws IOException {
        ZWaveMessage[] resp = new ZWaveMessage[1];
        // Command 1 with no parameters asks for the supported-scenes count; the reply is expected
        // as command 2.
        sendMayBeMultiChannel(COMMAND_CLASS_CENTRAL_SCENE, 1, null, resp);
        if (checkExpectedReport(COMMAND_CLASS_CENTRAL_SCENE, 2, resp[0])) {
            // The first parameter byte is read unsigned, so 0xFF gives 255.
            int res = resp[0].getParameters()[0] & 0xFF;
            if (logger.enabled) {
                logger.trace_debug_new("CentralSceneInfo.java", 132, 4, "supported scenes: %d", new Object[] { Integer.valueOf(res) });
            }
            return res;
        }
        // handleUnexpectedMessageAndException returns the exception, and it is thrown here.
        throw handleUnexpectedMessageAndException(resp[0]);
    }

    /**
     * Gives the CCCentralScene notification report a concrete type, built either from sequence
     * number, key attributes and scene id or from frame bytes.
     */
    public static class NotificationReportImpl extends CCCentralScene.NotificationReport {

        public NotificationReportImpl(int sequenceNumber, int keyAttributes, int sceneId) {
            super(sequenceNumber, keyAttributes, sceneId);
        }

        public NotificationReportImpl(byte[] frame) {
            super(frame);
        }

    }

}
