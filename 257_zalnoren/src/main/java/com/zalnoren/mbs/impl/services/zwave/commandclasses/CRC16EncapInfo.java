/*
 * Wraps a command in a CRC-16 frame and unwraps received ones. encapsulateAndSend builds the frame
 * group, command, parameters, CRC high byte, CRC low byte, and sends it through
 * sendMayBeMultiChannel. If a reply arrives, it replaces the reply with the inner message from
 * decapsulate. Both directions compute the checksum with crc16, which starts from 0x1D0F and feeds
 * the CRC class byte, command 1, group, command and parameters through crc16ccitt one byte at a
 * time. decapsulate recomputes the CRC from the received bytes and throws IllegalArgumentException
 * on a mismatch. Nothing is cached or persisted, so the storage and cache methods do nothing.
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
import com.zalnoren.mbs.services.zwave.commandclasses.CCCRC16Encap;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CommandClass(CCCRC16Encap.COMMAND_CLASS_CRC_16_ENCAP)
@MinVersion(1)
@MaxVersion(Integer.MAX_VALUE)
@HumanReadableName("CRC 16 Encapsulation")
@PlaceHolder(false)
@LogSource
public class CRC16EncapInfo extends TZWaveCommandClass implements CCCRC16Encap, ClassInfoProvider {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CRC16EncapInfo.class);
	
	public CRC16EncapInfo(ZWaveCtrl ctrl, ZWaveDev dev, int instance, boolean isSecure) {
    	super(ctrl, dev.zwdev, instance, isSecure);
		
	}
	
    /**
     * adds one byte to a CRC16 (CCITT) checksum
     *
     * @param crc_old
     *            the old checksum
     * @param poly
     *            the polynom to use, for crc16ccit normally 0x1021
     * @param b
     *            the next byte to add to the crc
     * @return the new crc
     */
    public static final int crc16ccitt(int crc_old, int poly, byte b)
    {
        // Bits above bit 15 are never cleared here, so the running value can grow past 16 bits.
        // They never reach bit 15 again because shifts only move left, and crc16 masks the final
        // result. Example: crc_old 0, poly 0x1021, b 0x01 leaves crc at 0 for the first seven
        // bits; the last bit sets xor and the result is 0x1021.
        int crc = crc_old;

        // Walks the eight data bits from the MSB 0x80 down to 0x01; the loop ends when bit shifts
        // to 0.
        for (int bit = 0x80; bit != 0; bit = bit >> 1)
        {
            boolean xor;
            /* align incoming bit to the current MSB of the crc value */
            xor = ((b & bit) != 0) ^ ((crc & 0x8000) != 0);
            /* shift out the current MSB */
            crc = crc << 1;
            /* check, if the MSB shift out resulted in a change of the MSB */
            if (xor)
            {
                /* then xor the poly into the remaining digits */
                crc = crc ^ poly;
            }
        }
        return crc;
    }

    /**
     * @see CCCRC16Encap#encapsulateAndSend(int, int, byte[], ZWaveMessage[])
     */
    @Override
    public void encapsulateAndSend(int frameGroupId, int cmdId, byte[] params,
            ZWaveMessage[] rxFrame) throws IOException {
        // A null params is treated as an empty payload, so the frame holds only group, command and
        // the two CRC bytes.
        int length = (params != null) ? params.length : 0;
        int crc = crc16(frameGroupId, cmdId, params, length);
        // Four extra bytes hold group and command in front and the CRC behind. For example, 3
        // parameters give a 7-byte frame with the CRC at indexes 5 and 6.
        byte[] crc16Params = new byte[length + 4];
        crc16Params[0] = (byte) frameGroupId;
        crc16Params[1] = (byte) cmdId;
        if (length > 0)
        {
            System.arraycopy(params, 0, crc16Params, 2, length);
        }
        // The CRC is written big-endian, which is the order decapsulate reads it back in.
        crc16Params[crc16Params.length - 2] = (byte) (crc >> 8);
        crc16Params[crc16Params.length - 1] = (byte) (crc & 0x00ff);

        sendMayBeMultiChannel(COMMAND_CLASS_CRC_16_ENCAP, 1, crc16Params, rxFrame);
        // decapsulate throws IllegalArgumentException if the reply is not a CRC command 1 frame or
        // its checksum differs, and that exception leaves this method.
        if (rxFrame != null && rxFrame[0] != null)
        {
            /* remove CRC-16 from received message */
            rxFrame[0] = decapsulate(rxFrame[0]);
        }

    }

    /**
     * The class byte and command 1 go into the checksum first even though they are not in the
     * parameter array, so sender and receiver must feed bytes in this same order. The final mask
     * drops the bits that crc16ccitt lets build up above bit 15.
     */
    private final int crc16(int frameGroupId, int cmdId, byte[] params, int length)
    {
        int crc = 0x1D0F;
        int poly = 0x1021;

        /* calculate the crc16 over all given bytes */
        crc = crc16ccitt(crc, poly, (byte) COMMAND_CLASS_CRC_16_ENCAP);
        crc = crc16ccitt(crc, poly, (byte) 1);
        crc = crc16ccitt(crc, poly, (byte) frameGroupId);
        crc = crc16ccitt(crc, poly, (byte) cmdId);
        for (int i = 0; i < length; i++)
        {
            crc = crc16ccitt(crc, poly, params[i]);
        }
        return (crc & 0x0000FFFF);
    }

    /**
     * checks the CRC of an encapsulated message and returns the inner message
     */
    public ZWaveMessage decapsulate(ZWaveMessage wm)
            throws IllegalArgumentException {
        byte[] params = wm.getParameters();

        if (params != null
                && wm.getCmdClass() == COMMAND_CLASS_CRC_16_ENCAP
                && wm.getCmdId() == 1)
        {
            byte[] encParams = null;
            // Exactly four bytes means group, command and CRC with no payload. In that case
            // encParams stays null and the CRC covers only the header bytes.
            if (params.length > 4)
            {
                encParams = new byte[params.length - 4];
            }
            if (encParams != null)
            {
                System.arraycopy(params, 2, encParams, 0, encParams.length);
            }
            // Masking each byte undoes sign extension: bytes 0x12 and 0x34 give 0x1234, and 0xFF
            // counts as 255 rather than -1.
            int msgCrc = ((params[params.length - 2] << 8) & 0x0000ff00)
                    | ((params[params.length - 1]) & 0x000000ff);
            int crc = crc16(params[0] & 0xff, params[1] & 0xff, encParams, (encParams != null) ? encParams.length
                            : 0);

            if (crc == msgCrc)
            {
                // The inner message keeps the outer source, receive mask, security flag and source
                // channel, and uses the group and command bytes as its class and command id.
                ZWaveMessage wm2 = ZWaveMessage.createReceivedMessage(wm
                        .getSource(), params[0] & 0xff, params[1] & 0xff,
                        encParams, wm.getRXMask(), wm.isSecure(), wm.getSourceChannel(), true);
                return wm2;
            } else
            {
                throw new IllegalArgumentException("Invalid message CRC: " + msgCrc + ", expected: " + crc);
            }
        } else
        {
            throw new IllegalArgumentException("Illegal CRC_16_ENCAP message!");
        }
    }

    /**
     * @see ClassInfoProvider#getCommandClass()
     */
    @Override
    public int getCommandClass() {
		return COMMAND_CLASS_CRC_16_ENCAP;
	}

	/**
     * @see ClassInfoProvider#store(OutputStream)
     */
    @Override
    public void store(OutputStream os) throws IOException {}

    /**
     * @see ClassInfoProvider#restore(InputStream)
     */
    @Override
    public void restore(InputStream is) throws IOException {}
    
	/**
     * @see ClassInfoProvider#fillCache()
     */
    @Override
    public boolean fillCache() throws IOException {
		return false;
	}

    /**
     * @see ClassInfoProvider#toString(StringBuffer)
     */
	@Override
	public StringBuffer toString(StringBuffer sb) { return null; }

    /**
     * @see ClassInfoProvider#resetFailCounter()
     */
    @Override
    public void resetFailCounter() {
    	fic.resetCounters();
    }
    
}
