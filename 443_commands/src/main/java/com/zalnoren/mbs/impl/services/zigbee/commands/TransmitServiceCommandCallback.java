/*
 * Writes transmit results to a console stream. A confirmation becomes a success or failure line
 * followed by the remote network address in hex. A response message is decoded into text by
 * MessageBuilder, using the command metadata that ZCLMetaDataService holds for the frame's cluster
 * or for the general commands.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.services.zigbee.TransmitCallback;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;

import java.io.PrintStream;

/**
 * Receives Transmit callbacks from the Transmit Command Service.
 */
public class TransmitServiceCommandCallback implements TransmitCallback {

	/**
	 * Stream for writing the responses.
	 */
	private final PrintStream writer;
	
	/**
	 * Used to get ClusterDescription objects for cluster command frame descriptions.
	 */
	private final ZCLMetaDataService zclMD;

	/**
	 * Creates a callback object.
	 * @param writer stream to be used for output
	 */
	public TransmitServiceCommandCallback(PrintStream writer, ZCLMetaDataService zclMD) {
		this.writer = writer;
		this.zclMD = zclMD;
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.TransmitCallback#received(com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation)
	 */
	public void received(ZigBeeConfirmation zbConfirm) {
		if(zbConfirm != null) {	
			/*
			 * Check the status.
			 */
			writer.print(Messages.MESSAGE_ZB_CONFIRMATION);
			// Only status 0 counts as success; any other value prints the confirmation's reason.
			if (zbConfirm.getStatus() == 0) {
				this.writer.println(Messages.MESSAGE_ZB_SUCCESS);
			} else {
				this.writer.println(Messages.MESSAGE_ZB_FAIL + zbConfirm.getReason());
			}
			
			// Printed with print and no newline after it, so the next output continues on this
			// line.
			writer.print(" Device: " + ByteUtils.bytesToHexString(zbConfirm.getRemoteNetworkAddress()));
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mbs.services.zigbee.TransmitCallback#received(com.zalnoren.mbs.services.zigbee.ZigBeeMessage)
	 */
	public void received(ZigBeeMessage zbResponse) {
		// A null response or stream is ignored without output.
		if (zbResponse == null || this.writer == null) return;
		
		ZCLFrame rspFrame = (ZCLFrame) zbResponse.getFrame();
		
		/*
		 * Get the command description out of the ZCLMetaDataService.
		 */
		CommandDescription cmdDescr = null;
		
		// A cluster-specific frame is looked up by the message's cluster id, and its command is
		// found among the server section's generated commands. If no cluster matches, cmdDescr
		// stays null and is still handed to the builder.
		if (FrameControlImpl.isClusterSpecificFrame(rspFrame.getFrameControl())) {
			ClusterDescription cld = this.zclMD.getGeneralClusterDescription(zbResponse
				.getClusterId(), Integer.MAX_VALUE);
			if (cld != null) {
				cmdDescr = cld.getServerSectionDescription().getGeneratedCommandDescription(
						rspFrame.getCommandIdentifier());
			}
		} else {
			// Frames that are not cluster-specific use the general commands description, looked up
			// by the same command identifier.
			ClusterDescription general = this.zclMD.getGeneralCommandsDescription();
			cmdDescr = general.getServerSectionDescription().getGeneratedCommandDescription(rspFrame.getCommandIdentifier());
		}
		
		
		try {
			// A null result prints nothing. A ZigBeeException while building is reported as one
			// line instead of being thrown back to the transmit service.
			String commandString = MessageBuilder.buildCommandString(this.zclMD, cmdDescr, zbResponse, false);
			if (commandString != null) {
				this.writer.print(commandString);
			}
		} catch (ZigBeeException e) {
			this.writer.println(Messages.MESSAGE_EXCEPTION + e.getMessage());
		}
	}
}
