package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ResponseToFollowListener;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultiInstanceAssociation;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;

@LogSource
public abstract class MultiAssociationBase extends TZWaveCommandClass {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(MultiAssociationBase.class);

	/**
	 * The AssociationReport, holding both the plain node associations and the
	 * multichannel (node, instance) associations of the same report, plus the
	 * number of reports to follow.
	 */
	public static class AssociationReportEx extends
			CCMultiInstanceAssociation.AssociationReport {
		/**
		 * Number of further report frames the device will send for this group; 0 ends the
		 * exchange.
		 */
		int reportsToFollow;

		public AssociationReportEx(byte[] data) {
			int i = 0;
			groupId = data[i++] & 0xFF;
			maxNodes = data[i++] & 0xFF;
			reportsToFollow = data[i++] & 0xFF;

			int nodeIdCount = 0;
			// Plain node IDs run until the first zero byte, which marks the start of the
			// multichannel part.
			for (int j = i; j < data.length;) {
				if (data[j++] != 0)
					nodeIdCount++;
				else
					break;
			}

			// With no plain nodes nodeIds stays as inherited, possibly null.
			if (nodeIdCount > 0) {
				nodeIds = new int[nodeIdCount];
			}

			for (int j = 0; nodeIdCount-- > 0; j++) {
				nodeIds[j] = data[i++] & 0xFF;
			}

			// skip the marker separating the multichannel part
			i++;

			if (i < data.length) {
				// The multichannel part is (node, instance) pairs, so an odd trailing byte is
				// ignored; e.g. 5 bytes left give 2 pairs.
				nodeIdCount = (data.length - i) >> 1;
				mi_nodeIds = new int[nodeIdCount];
				instances = new int[nodeIdCount];
			}

			for (int j = 0; nodeIdCount-- > 0; j++) {
				mi_nodeIds[j] = data[i++] & 0xFF;
				instances[j] = data[i++] & 0xFF;
			}
		}

	}

	private static final int BASIC_TYPE_CONTROLLER = 0x01;
	private static final int BASIC_TYPE_STATIC_CONTROLLER = 0x02;

	public MultiAssociationBase(ZWaveCtrl ctrl, ZWaveDevice dev, int instance, boolean aIsSecure) {
		super(ctrl, dev, instance, aIsSecure);
	}

	public void setAssociation(int groupId, ZWaveDevice[] nodes, ZWaveDevice[] mi_nodes, int[] instances, boolean assignRoute)
			throws IOException {

		if (logger.enabled) logger.trace_debug_new("MultiAssociationBase.java", 119, 5, "will set association for %d", new Object[]{Integer.valueOf(groupId)});
		// see z-wave manager specification for this command
		int i = 0;
		// One byte for the group, one per plain node, and for multichannel nodes a zero marker
		// plus two bytes per pair; e.g. 2 nodes and 1 pair give 1+2+3 = 6.
		int dataLen = 1;
		if (nodes != null)
			dataLen += nodes.length;
		if (mi_nodes != null)
			dataLen += (mi_nodes.length << 1) + 1;

		byte[] data = new byte[dataLen];

		data[i++] = (byte) groupId;

		if (nodes != null) {
			for (int j = 0; j < nodes.length; j++) {
				data[i++] = (byte) nodes[j].getNodeID();
			}
		}

		if (mi_nodes != null) {
			// The zero byte separates plain nodes from multichannel pairs, so a node ID of 0 in
			// the plain part would be read back as the marker.
			data[i++] = 0; // "0" here indicate multichannel-nodes part is
							// coming now!
			for (int j = 0; j < mi_nodes.length; j++) {
				data[i++] = (byte) mi_nodes[j].getNodeID();
				// instances must be at least as long as mi_nodes, index for index.
				data[i++] = (byte) instances[j];
			}
		}

		// Multi Channel Association Set
		sendMayBeMultiChannel(CCMultiInstanceAssociation.COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION, 1, data, null);
		
		if (assignRoute && toAssignReturnRoute()) {
			// Return routes are assigned for both plain and multichannel targets; null groups are
			// skipped.
			ZWaveDevice[][] zwNodeArr = new ZWaveDevice[][]{nodes, mi_nodes};
			for (int k = 0; k < zwNodeArr.length; k++) {
				ZWaveDevice[] zwNodes = zwNodeArr[k];
				if (zwNodes == null) continue;
				
				for (int j = 0; j < zwNodes.length; j++) {
					zwCtrl.assignReturnRoute(dev, zwNodes[j]);
					
					try {
						// Pause between route assignments so they are sent one at a time; an
						// interrupt only shortens the pause.
						Thread.sleep(100);
					} catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * Obtains the association to/from the device
	 * 
	 * @param groupId
	 *            - the group ID
	 * @return the <code>AssociationReport</code>
	 */
	public CCMultiInstanceAssociation.AssociationReport getMultiInstanceAssociation(int groupId) throws IOException {
		R2FListener r2fListener = new R2FListener();
		// Multi Channel Association Get
		sendMayBeMultiChannelAndListen(CCMultiInstanceAssociation.COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION, 2, new byte[] {(byte) groupId}, r2fListener);
		return r2fListener.assoReports;
	}

	/**
	 * List a number of Association Groupings implemented by the node.
	 * 
	 * @return the number of Association Groupings.
	 */
	public final int getGroupings() throws IOException {
		ZWaveMessage[] resp = new ZWaveMessage[1];
		// Multi Channel Association Groupings Get
		sendMayBeMultiChannel(CCMultiInstanceAssociation.COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION, 5, null, resp);

		// Multi Channel Association Groupings Report
		if (checkExpectedReport(CCMultiInstanceAssociation.COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION, 6, resp[0])) {
			return resp[0].getParameters()[0] & 0xff;
		}

		throw handleUnexpectedMessageAndException(resp[0]);
	}

	public void removeAssociation(int groupId, ZWaveDevice[] nodes, ZWaveDevice[] mi_nodes, int[] instances, boolean removeRoute)
			throws IOException {

		// see z-wave manager specification for this command
		int i = 0;
		int dataLen = 1;
		if (nodes != null)
			dataLen += nodes.length;
		if (mi_nodes != null)
			dataLen += (mi_nodes.length << 1) + 1;

		byte[] data = new byte[dataLen];

		data[i++] = (byte) groupId;

		if (nodes != null) {
			for (int j = 0; j < nodes.length; j++) {
				data[i++] = (byte) nodes[j].getNodeID();
			}
		}

		if (mi_nodes != null) {
			data[i++] = 0; // "0" here indicate multichannel-nodes part is
							// coming now!
			for (int j = 0; j < mi_nodes.length; j++) {
				data[i++] = (byte) mi_nodes[j].getNodeID();
				data[i++] = (byte) instances[j];
			}
		}

		// Multi Channel Association Remove
		sendMayBeMultiChannel(CCMultiInstanceAssociation.COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION, 4, data, null);

		if (removeRoute && toAssignReturnRoute()) {
			// All return routes of the device are deleted, not only those for the removed nodes.
			zwCtrl.deleteReturnRoute(dev);
			
			try {
				Thread.sleep(100);
			} catch (Exception ex) {}
		}
	}

	protected class R2FListener implements ResponseToFollowListener {

		public CCMultiInstanceAssociation.AssociationReport assoReports;

		protected R2FListener() {
		}

		@Override
		public boolean responseToFollow(ZWaveMessage response) throws IOException {
			if (logger.enabled) logger.trace_debug_new("MultiAssociationBase.java", 280, 8, "received message: %s", new Object[]{response});
			int[] repsToFollow_out = { 0 };
			if (response != null) {
				CCMultiInstanceAssociation.AssociationReport reports = handleReport(response, repsToFollow_out);
				// The first frame is kept as the result; later frames add their plain node
				// IDs and their multichannel pairs.
				if (assoReports == null) {
					assoReports = reports;
				} else {
					// Either report may lack plain nodes or multichannel pairs, leaving those
					// arrays null.
					assoReports.nodeIds = concat(assoReports.nodeIds, reports.nodeIds);
					assoReports.mi_nodeIds = concat(assoReports.mi_nodeIds, reports.mi_nodeIds);
					assoReports.instances = concat(assoReports.instances, reports.instances);

				}

			}
			// Returning true keeps listening while the device announces more frames.
			return repsToFollow_out[0] > 0;
		}
	}

	private static int[] concat(int[] a, int[] b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		int[] all = new int[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private final CCMultiInstanceAssociation.AssociationReport handleReport(ZWaveMessage resp, int[] repsToFollow_out) throws IOException {
		// Multi Channel Association Report
		if (checkExpectedReport(CCMultiInstanceAssociation.COMMAND_CLASS_MULTI_INSTANCE_ASSOCIATION, 3, resp)) {
			byte[] data = resp.getParameters();

			AssociationReportEx assoReport = new AssociationReportEx(data);
			if (repsToFollow_out != null && repsToFollow_out.length > 0)
				repsToFollow_out[0] = assoReport.reportsToFollow;
			return assoReport;
		}
		throw handleUnexpectedMessageAndException(resp);
	}

}
