package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCZWavePlus;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class that handles the Z-Wave Plus Info command class.
 */
@CommandClass(CCZWavePlus.COMMAND_CLASS_ZWAVEPLUS_INFO)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("Z-Wave Plus Info")
@PlaceHolder(false)
@LogSource
public class ZWavePlusInfo extends TZWaveCommandClass implements ClassInfoProvider, CCZWavePlus
{
    /** class logger. */
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWavePlusInfo.class);

    /**
     * The version used to save and restore the command class status.
     */
    private static final int DATA_VERSION = 1;

    /**
     * Cache for the Z Wave Plus Info.
     */
    private ZWavePlusInfoReport infoReport;


    /**
     * The constructor used to create zwave plus info command class.
     *
     * @param ctrl pointer to controller that handles communication
     * @param zWaveDev zWaveDev the zwave device which controls this command class
     * @param instance the instance of the command class
     * @param isSecure true if the command class should work as secure
     */
    public ZWavePlusInfo(ZWaveCtrl ctrl, ZWaveDev zWaveDev, final int instance, final boolean isSecure)
    {
        // Nothing is cached until fillCache or restore runs.
        super(ctrl, zWaveDev.zwdev, instance, isSecure);
    }


    /**
     * Gets the cached Z-Wave Plus info report.
     *
     * @return the cached report, or null if there is no cache
     */
    public ZWavePlusInfoReport getCachedZWavePlusInfo()
    {
        // The cached object itself is returned, not a copy.
        return infoReport;
    }    


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass#fillCache()
     */
    @Override
    public boolean fillCache() throws IOException
    {
        // Only a missing report triggers a device request, so a restored report is never refreshed
        // here.
        boolean isChanged = false;
        if (null == infoReport)
        {
            if (logger.enabled)
            {
                logger.trace_debug_new("ZWavePlusInfo.java", 67, 1, "fillingCache");
            }
            // If the request throws, infoReport stays null and the next fillCache tries again.
            infoReport = getZWavePlusInfo();
            isChanged = true;
        }
        return isChanged;
    }


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass#store(OutputStream)
     */
    @Override
    public void store(OutputStream os) throws IOException
    {
        boolean hasInfo = null != infoReport;
        // Layout: format version, presence flag, then version, role type, node type, installer
        // icon and user icon as ints.
        PDataStream.writeInt(DATA_VERSION, os);
        PDataStream.writeBoolean(hasInfo, os);

        if (hasInfo)
        {
            if (logger.enabled)
            {
                logger.trace_debug_new("ZWavePlusInfo.java", 84, 8, "storing info");
            }
            PDataStream.writeInt(infoReport.version, os);
            PDataStream.writeInt(infoReport.roleType, os);
            PDataStream.writeInt(infoReport.nodeType, os);
            PDataStream.writeInt(infoReport.installerIconType, os);
            PDataStream.writeInt(infoReport.userIconType, os);
        }
    }


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass#restore(InputStream)
     */
    @Override
    public void restore(InputStream is) throws IOException
    {
        // Any other format version is ignored silently, leaving the cache empty, unlike WakeUpInfo
        // which throws.
        if (DATA_VERSION == PDataStream.readInt(is))
        {
            if (PDataStream.readBoolean(is))
            {
                if (logger.enabled)
                {
                    logger.trace_debug_new("ZWavePlusInfo.java", 102, 7, "restoring info");
                }
                // Java evaluates arguments left to right, so the five reads match the store order.
                infoReport = new ZWavePlusInfoReport(PDataStream.readInt(is), PDataStream.readInt(is), PDataStream.readInt(is), PDataStream.readInt(is), PDataStream.readInt(is));
            }
        }
    }


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.TZWaveCommandClass#toString(StringBuffer)
     */
    @Override
    public StringBuffer toString(StringBuffer sb)
    {
        if (null != infoReport)
        {
            // The device type is built from the generic class in the high byte and the specific
            // class in the low byte; 0x10 and 0x01 give 0x1001.
            int devtype = ((dev.getGenericClass() << 8) | dev.getSpecificClass());
            sb.append("\tZ-WavePlus Info(" + instance + "):")
            .append("\r\n\t\tZ-WavePlus Device Type:\t").append(Util.to4HexString(devtype)).append(ZWavePlusInfoReport.deviceTypeToString(devtype))
            .append("\r\n\t\tZ-WavePlus Version:\t").append(Util.toHexString(infoReport.version))
            .append("\r\n\t\tRole Type:       \t").append(Util.toHexString(infoReport.roleType)).append(ZWavePlusInfoReport.roleTypeToString(infoReport.roleType))
            .append("\r\n\t\tNode Type:          \t").append(Util.toHexString(infoReport.nodeType)).append(ZWavePlusInfoReport.nodeTypeToString(infoReport.nodeType))
            .append("\r\n\t\tInstaller Icon Type:\t").append(Util.to4HexString(infoReport.installerIconType))
            .append("\r\n\t\tUser Icon Type:     \t").append(Util.to4HexString(infoReport.userIconType))
            .append("\r\n");
        }

        return sb;
    }


    /*
     * (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.zwave.commandclasses.ClassInfoProvider#getCommandClass()
     */
    @Override
    public int getCommandClass()
    {
        return COMMAND_CLASS_ZWAVEPLUS_INFO;
    }


    /**
     * Resets the internal fail counter.
     */
    @Override
    public void resetFailCounter()
    {
        fic.resetCounters();
    }


    /**
     * Requests the Z-Wave Plus info from the device.
     *
     * @return the received report
     * @throws IOException if communication failed
     */
    public ZWavePlusInfoReport getZWavePlusInfo() throws IOException
    {
        if (logger.enabled)
        {
            logger.trace_debug_new("ZWavePlusInfo.java", 152, 4, " getting zwave plus info for node: %d", dev.getNodeID());
        }
        ZWaveMessage resp[] = new ZWaveMessage[1];
        sendMayBeMultiChannel(COMMAND_CLASS_ZWAVEPLUS_INFO, 0x01, null, resp);

        if (checkExpectedReport(COMMAND_CLASS_ZWAVEPLUS_INFO, 0x02, resp[0]))
        {
            return new ZWavePlusInfoReport(resp[0].getParameters());
        }
        else
        {
            throw handleUnexpectedMessageAndException(resp[0]);
        }
    }


    /**
     * Sends a Z-Wave Plus info report with the given values.
     * The icon types are sent as two bytes each, most significant byte first.
     *
     * @throws IOException if the report cannot be sent
     */
    public void reportZWavePlusInfo(int zwPlusVersion, int zwPlusRoleType, int zwPlusNodeType,
                                    int zwPlusInstallerIconType,
                                    int zwPlusUserIconType) throws IOException
    {
        if (logger.enabled)
        {
            logger.trace_debug_new("ZWavePlusInfo.java", 174, 5, " reporting zwave plus info for controller with nodeId: %d", zwCtrl.getNodeId());
        }

        // Version, role and node type are cut to one byte each; each icon type is sent as two
        // bytes, high byte first, so 0x0601 goes out as 0x06 0x01.
        byte[] zwPlusInfo = new byte[]{
            (byte) zwPlusVersion,
            (byte) zwPlusRoleType,
            (byte) zwPlusNodeType,
            (byte) (zwPlusInstallerIconType >> 8),
            (byte) zwPlusInstallerIconType,
            (byte) (zwPlusUserIconType >> 8),
            (byte) zwPlusUserIconType
        };

        // No response is expected.
        sendMayBeMultiChannel(COMMAND_CLASS_ZWAVEPLUS_INFO, 0x02, zwPlusInfo, null);
    }
}
