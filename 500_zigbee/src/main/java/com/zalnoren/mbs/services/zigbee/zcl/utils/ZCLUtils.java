package com.zalnoren.mbs.services.zigbee.zcl.utils;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;

/**
 * ZCL helpers: the descriptions of the ZCL general (profile-wide) commands, and the text of a parsed
 * default response.
 */
public class ZCLUtils {

	/**
	 * @param zclMetaDataService the metadata service holding the general commands
	 * @param request true for a command sent to a device (one the server side receives), false for a
	 *            response a device sends (one the server side generates)
	 * @param commandId the general command's id
	 * @return the command's description, or null when the metadata holds none
	 */
	public static CommandDescription getGeneralCommandDescription(ZCLMetaDataService zclMetaDataService,
			boolean request, int commandId) {
		// Both directions are looked up in the server section of the general commands description.
		ClusterSectionDescription server = zclMetaDataService.getGeneralCommandsDescription()
				.getServerSectionDescription();
		return request ? server.getReceivedCommandDescription(commandId)
				: server.getGeneratedCommandDescription(commandId);
	}

	/**
	 * @param rspPayload a parsed default response: the command id, then the status
	 * @return its text
	 */
	public static String toStringDefaultResponse(Object[] rspPayload) {
		if (rspPayload == null || rspPayload.length < 2) {
			return "Default Response: none";
		}
		// Index 1 must be a Number holding the status.
		int status = ((Number) rspPayload[1]).intValue();
		return "Default Response: command id " + rspPayload[0] + ", status "
				+ ZCLStatusEnumeration.toString(status);
	}

	/**
	 * The command ids a device may answer a frame with: for a cluster-specific ZCL command, the commands
	 * that the receiving side of the cluster generates, and the default response (11).
	 *
	 * @return the ids, or null (any answer is valid) for a general command, a frame that is not ZCL, or
	 *         a cluster the metadata does not know
	 */
	public static int[] getGeneratedCommandIds(ZCLMetaDataService zclMetaDataService, int profileId,
			int clusterId, Frame frame) {
		if (!(frame instanceof ZCLFrame) || zclMetaDataService == null) {
			return null;
		}
		int frameControl = ((ZCLFrame) frame).getFrameControl();
		// Frame type bits 0-1 equal to 1 mean cluster specific. A general command gets no list, so
		// any answer passes.
		if ((frameControl & 0x03) != 1) {
			return null;
		}
		ClusterDescription cluster = zclMetaDataService.getClusterDescription(clusterId, profileId);
		if (cluster == null) {
			return null;
		}
		// Direction bit 3: 0 means sent by the client, so the server side answers.
		ClusterSectionDescription receiver = (frameControl & 0x08) == 0 ? cluster.getServerSectionDescription()
				: cluster.getClientSectionDescription();
		// A cluster without that side still yields an array holding just the default response.
		int[] generated = receiver != null ? receiver.getGeneratedCommandIds() : null;
		int length = generated != null ? generated.length : 0;
		// One slot more than the generated ids holds the default response, so the array is never
		// empty.
		int[] ids = new int[length + 1];
		if (length > 0) {
			System.arraycopy(generated, 0, ids, 0, length);
		}
		// 11 (0x0B) is the ZCL default response command id.
		ids[length] = 11;
		return ids;
	}
}
