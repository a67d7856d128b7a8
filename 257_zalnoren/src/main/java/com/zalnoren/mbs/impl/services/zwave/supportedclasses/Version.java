package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;

/**
 * Handles the Version command class as an ApplicationCommandHandler: answers the versions of the
 * controller (library type, protocol and application version) and the version of each command class
 * the controller itself handles.
 * @see ApplicationCommandHandlersProvider
 */
@LogSource
public class Version extends ApplicationCommandHandler {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Version.class);

	private final ZWaveCtrl ctrl;

	public Version(ZWaveCtrl ctrl, Map config) {
		this.ctrl = ctrl;
	}

	@Override
	public ApplicationCommandHandlerResult handleMessage(ZWaveMessage msg, boolean secure) {
		// the same rule as the other information classes of the controller: before its secure
		// inclusion has ended, unsecured requests get no answer
		if (ctrl.onOtherNetwork == false && ctrl.getSecureInclusionStatus() == 0 && secure == false) {
			return BASIC_NO_RESPONSE;
		}
		// The mirror rule once the controller is on another network: while the secure inclusion
		// status is 2, unsecured requests get no answer.
		if (ctrl.onOtherNetwork && ctrl.getSecureInclusionStatus() == 2 && secure == false) {
			return BASIC_NO_RESPONSE;
		}
		ApplicationCommandHandlerResult result;
		switch (msg.getCmdId()) {
		case 0x11: // VERSION_GET
			// A version string that cannot be parsed reports protocol 0.0 rather than failing the
			// request.
			int[] protocol = protocolVersion(ctrl.controllerVersionString);
			result = new ApplicationCommandHandlerResult(2);
			// The report holds the library type, the protocol version and sub-version, the serial
			// API version as application version, and sub-version 0. The byte casts keep only the
			// low 8 bits, so 260 is sent as 4.
			result.result.add(ZWaveMessage.createResponseMessage(msg, 0x86, 0x12, 0x05, new byte[] {
					ctrl.zWaveLibraryType, (byte) protocol[0], (byte) protocol[1],
					(byte) ctrl.zwaveSerialApiVersion, 0 }));
			return result;
		case 0x13: // VERSION_COMMAND_CLASS_GET
			byte[] params = msg.getParameters();
			// Without the requested class id there is nothing to report, so the request is
			// dropped.
			if (params == null || params.length < 1) {
				return BASIC_NO_RESPONSE;
			}
			// The mask makes class ids of 0x80 and above positive, so 0x86 stays 134 rather than
			// -122.
			int classId = params[0] & 0xFF;
			ApplicationCommandHandler handler = ctrl.handlers == null ? null : ctrl.handlers.getHandlerForClass(classId);
			// Version 0 reports the class as not handled, also while the handler table is not yet
			// set.
			int version = handler == null ? 0 : handler.getVersion();
			if (logger.enabled) {
				logger.trace_debug("class: %d, version: %d", classId, version);
			}
			result = new ApplicationCommandHandlerResult(2);
			result.result.add(ZWaveMessage.createResponseMessage(msg, 0x86, 0x14, 0x05,
					new byte[] { (byte) classId, (byte) version }));
			return result;
		default:
			return BASIC_NO_RESPONSE;
		}
	}

	/** The protocol version and sub-version of a version string such as "Z-Wave 4.05" ({0, 0} if none). */
	private static int[] protocolVersion(String versionString) {
		// Only the last word counts. "Z-Wave 4.05" gives {4, 5}, losing the leading zero; "4"
		// gives {4, 0}; "4.05.1" fails to parse and gives {0, 0}.
		int[] result = new int[2];
		if (versionString != null) {
			String v = versionString.trim();
			int space = v.lastIndexOf(' ');
			v = v.substring(space + 1);
			int dot = v.indexOf('.');
			try {
				result[0] = Integer.parseInt(dot < 0 ? v : v.substring(0, dot));
				if (dot >= 0) {
					result[1] = Integer.parseInt(v.substring(dot + 1));
				}
			} catch (NumberFormatException e) {
				result[0] = 0;
				result[1] = 0;
			}
		}
		return result;
	}

	@Override
	public int getCommandClassId() {
		return 0x86;
	}

	@Override
	public boolean allowInsecure() {
		// Unsecured frames are refused exactly while the status is 0 or 2, the same states
		// handleMessage checks.
		return !(ctrl.getSecureInclusionStatus() == 0 || ctrl.getSecureInclusionStatus() == 2);
	}

	@Override
	public void updateConfig(Map config) throws Exception {
	}
}
