/*
 * Sends ZCL commands to a ZigBee device and checks what comes back, counting each problem as one
 * issue for validator commands. A request frame is built from the cluster's command metadata and
 * the device's string encodings. It is then sent either blocking, where one response is expected,
 * or with a callback, where nothing is expected; sendMessageAndValidateResponse picks the path
 * from the expected response id. Responses are parsed with the same metadata and compared
 * parameter by parameter against expected values. Every problem goes through printIssue, which
 * writes to the console and file streams and returns 1, so callers add the returns to get an issue
 * total.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeConfirmation;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zdo.ZDOStatusEnumeration;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Util functions for validator commands.
 */
public class ValidatorUtils {
	/**
	 * When true, sent and received payloads are printed as hex; otherwise only short progress
	 * lines are printed.
	 */
	private final boolean printValues;
	/**
	 * Either stream may be null; println and print skip a null stream and write the same text to
	 * each non-null one.
	 */
	private final PrintStream consoleWriter;
	private final PrintStream fileWriter;
	/**
	 * Expected to be one of the DETAIL_LEVEL_ constants; it controls how much of an exception
	 * printIssue writes.
	 */
	private final int detailLevel;
	private final ZCLMetaDataService zclMD;
	/**
	 * Appended to the caller's indent in printIssue, so issue lines sit one step deeper than the
	 * progress lines around them.
	 */
	private final String tab;
	/**
	 * Shared by every sendMessageNoResponse call on this instance; the lock is held from frame
	 * building through the wait, so such calls on one instance run one at a time.
	 */
	Object callbackLock = new Object();
	private static final int LINE_WIDTH = 64;
	private static final String EXCEPTION_STACK_TRACE = "//////// Exception Stack Trace ";
	private static final String FILLER = "/";
	public static final int DETAIL_LEVEL_ISSUE = 0;
	public static final int DETAIL_LEVEL_ISSUE_AND_EXCEPTION = 1;
	public static final int DETAIL_LEVEL_ISSUE_AND_EXCEPTION_WITH_STACK_TRACE = 2;
	/**
	 * Sentinel values for the expected response command id: DEFAULT_RESPONSE makes
	 * validateResponsePayload look up the general default response command, and NO_RESPONSE makes
	 * sendMessageAndValidateResponse take the no-response path.
	 */
	public static final int DEFAULT_RESPONSE = -1;
	public static final int NO_RESPONSE = -2;

	public ValidatorUtils(boolean printValues, PrintStream consoleWriter, PrintStream fileWriter, ZCLMetaDataService zclMD,
			int detailLevel, String tab) {
		this.printValues = printValues;
		this.consoleWriter = consoleWriter;
		this.fileWriter = fileWriter;
		this.zclMD = zclMD;
		this.detailLevel = detailLevel;
		this.tab = tab;
	}

	/**
	 * Send message and wait for response.
	 */
	public ZigBeeMessage sendMessageBlocking(ZigBeeDevice device, int endpoint, int profileID, ClusterDescription cluster, String indent,
			TransmitService transmitService, int commandID, Object[] parameters, boolean isInput) {
		// The frame is null when construction failed, and nothing is sent then.
		Frame frame = buildFrame(isInput, cluster, commandID, parameters, indent, device);
		ZigBeeMessage response = null;
		if (frame == null) {
			return null;
		}
		try {
			if (printValues) {
				println(indent + MessageBuilder.formatTextParagraph("Sending command with payload: " + ByteUtils.bytesToHexString(frame.getFrameData()), LINE_WIDTH, indent));
			} else {
				println(indent + "Sending command...");
			}
			// The call waits up to 10000 ms. A ZigBeeException is only printed, not counted, so
			// the method returns null and a following validateResponsePayload reports the missing
			// response as the issue.
			response = transmitService.sendZigBeeMessageBlocking(new ZigBeeMessageImpl(device.getIEEEAddress(), device.getNetworkAddress(), endpoint, profileID,
					cluster.getIdentifier(), frame, 1), 10000);
		} catch (ZigBeeException e) {
			printIssue("An error occured while sending message!", e, indent );
		}
		if (response != null) {
			if (printValues) {
				println(indent + MessageBuilder.formatTextParagraph("Recieved response with payload: " + ByteUtils.bytesToHexString(response.getFrame().getFrameData()), LINE_WIDTH, indent));
			} else {
				println(indent + "Recieved response.");
			}
		} else {
			println(indent + "No response returned.");
		}
		return response;
	}

	/**
	 * Send message with no response expected.
	 */
	public int sendMessageNoResponse(ZigBeeDevice device, int endpoint, int profileID, ClusterDescription cluster, String indent, TransmitService transmitService,
			int commandID, Object[] parameters, boolean isInput) {
		int issues = 0;
		// The callback is built with the same lock that the wait below is given.
		final ValidatorCallback callback = new ValidatorCallback(callbackLock);
		synchronized (callbackLock) {
			Frame frame = buildFrame(isInput, cluster, commandID, parameters, indent, device);
			// A failed build counts as one issue; buildFrame has already printed the reason but
			// returns no count.
			if (frame == null) {
				return issues + 1;
			}
			try {
				if (printValues) {
					println(indent + MessageBuilder.formatTextParagraph("Sending command with payload: " + ByteUtils.bytesToHexString(frame.getFrameData()), LINE_WIDTH, indent));
				} else {
					println(indent + "Sending command...");
				}
				transmitService.sendZigBeeMessage(new ZigBeeMessageImpl(device.getIEEEAddress(), device.getNetworkAddress(), endpoint, profileID, cluster.getIdentifier(), frame,
						1), callback);
			} catch (ZigBeeException e) {
				issues += printIssue("An error occured while sending message!", e, indent);
				return issues;
			}
			// Waits on callbackLock for at most 5000 ms while the condition holds, so anything
			// arriving in that window is seen by the checks after the block.
			ZigBeeUtils.waitFor(new ZigBeeUtils.WaitCondition() {
				public boolean isWaiting() {
					return callback.getConfirmations() == null && callback.getResponses() == null;
				}
			}, callbackLock, 5000);
		}
		// The callback's lists are never null; they are empty when nothing arrived.
		List<ZigBeeConfirmation> confirmations = callback.getConfirmations();
		List<ZigBeeMessage> responses = callback.getResponses();
		// Only the first confirmation and the first response are reported, each as one issue, so
		// this part adds 0 to 2 issues.
		if (!confirmations.isEmpty()) {
			issues += printIssue("No confirmation expected for this command! Confirmation status: " + ZDOStatusEnumeration.getString(confirmations.get(0).getStatus()) + " Confirmation reason: " + confirmations.get(0).getReason(), null, indent );
		}

		if (!responses.isEmpty()) {
			issues += printIssue("No response expected for this command! Response payload: " + ByteUtils.bytesToHexString(responses.get(0).getFrame().getFrameData()), null, indent);
		}

		return issues;
	}

	/**
	 * Validate ZigBee message.
	 */
	public int validateResponsePayload(ZigBeeMessage response, ClusterDescription cluster, int expectedCommandID, Object[] expectedParams, boolean isInput, String indent, ZigBeeDevice device) {
		// A null response covers a failed frame build, a send error or no reply, and counts as one
		// issue.
		if (response == null) {
			return printIssue("No response returned by device.", null, indent );
		}
		
		CommandDescription responseCommand = null;

		// For DEFAULT_RESPONSE the id becomes 0x0B, and its description comes from the general
		// commands, client section, received list (isInput false, generated false) instead of the
		// cluster's own generated commands.
		if (expectedCommandID == DEFAULT_RESPONSE) {
			expectedCommandID = 0x0B;
			responseCommand = getCommandDescription(zclMD.getGeneralCommandsDescription(), false, expectedCommandID, false);
		} else {
			responseCommand = getCommandDescription(cluster, isInput, expectedCommandID, true);
		}
		
		// Compare cluster id.
		if (response.getClusterId() != cluster.getIdentifier()) {
			return printIssue("Returned response cluster id doesn't match request command cluster id. Expected: " + cluster.getIdentifier() + " Actual: "
					+ response.getClusterId(), null, indent );
		}
		
		ZCLFrame frame = (ZCLFrame) response.getFrame();
		
		// Compare command ids.
		if (frame.getCommandIdentifier() != expectedCommandID) {
			return printIssue("Returned response command id doesn't match expected command id. Expected: " + expectedCommandID + " Actual: " + frame.getCommandIdentifier(), null, indent );
		}

		// Compare payload.
		try {
			
			//get octet and string encoder
			InternalDescriptor iDescriptor = device.getInternalDescriptor();
			String octetStringEncoding = null;
			String charStringEncoding = null;
			
			if(iDescriptor != null){
				octetStringEncoding = iDescriptor.getOctetStringEncoding();
				charStringEncoding = iDescriptor.getCharStringEncoding();
			}
			
			// Parsed with the same device encodings buildFrame uses; both encodings stay null when
			// the device has no internal descriptor.
			Object[] actualParams = ZCLFrameParser.parseZCLFrame(zclMD, responseCommand, frame.getZCLPayload(), octetStringEncoding, charStringEncoding);
			// compare returns null when every non-null expected value matches, so expected arrays
			// can leave fields null to skip them.
			String message = compare(expectedParams, actualParams);
			if (message == null) {
				return 0;
			}
			return printIssue("Expected and recieved response parameters don't match for command " + buildCommandeNameAndID(responseCommand) + ": "
					+ message, null, indent );
		} catch (ZigBeeException e) {
			return printIssue("Couldn't parse response frame of the command " + buildCommandeNameAndID(responseCommand), e, indent );
		}
	}

	/**
	 * Compare two object arrays.
	 * 
	 * @return a description of the first difference, or null if the arrays match
	 */
	public String compare(Object[] expected, Object[] actual) {
		// Lengths must match first: expected {1, null} against actual {1, 5} passes because the
		// null is skipped, while {1} against {1, 5} fails on length.
		if (expected.length != actual.length) {
			return "Arrays don't match by length. Expected: " + expected.length + " Actual: " + actual.length;
		}
		String temp = null;
		for (int i = 0; i < expected.length; i++) {
			// A null expected entry matches anything at that index.
			if (expected[i] == null) {
				continue;
			} else if (expected[i] instanceof Object[] || expected[i] instanceof byte[]) {
				// Byte arrays are compared by content.
				if (expected[i] instanceof byte[]) {
					if (!(actual[i] instanceof byte[])) {
						return "Expected byte array for parameter #" + i;
					}
					if (!ByteUtils.match((byte[]) expected[i], (byte[]) actual[i])) {
						return "Expected: " + ByteUtils.bytesToHexString((byte[]) expected[i]) + " Actual: "
								+ ByteUtils.bytesToHexString((byte[]) actual[i]);
					}
				} else if (actual[i] instanceof Object[]) {
					temp = compare((Object[]) expected[i], (Object[]) actual[i]);
					if (temp != null) {
						return temp;
					}
				} else {
					return "Expected object array for parameter #" + i;
				}
			} else if (!expected[i].equals(actual[i])) {
				return "Expected: " + expected[i] + " Actual: " + actual[i];
			}
		}
		return null;
	}

	public int sendMessageAndValidateResponse(ZigBeeDevice device, int endpoint, int profileID, ClusterDescription cluster, String indent, TransmitService transmitService,
			int commandID, Object[] parameters, boolean isInput, int responseCommandID, Object[] responseParameters) {
		// NO_RESPONSE returns the callback path's count; any other value, DEFAULT_RESPONSE
		// included, goes through the blocking send and validation, which gives 0 or 1.
		if (responseCommandID == NO_RESPONSE) {
			return sendMessageNoResponse(device, endpoint, profileID, cluster, indent, transmitService, commandID, parameters, isInput);
		}
		ZigBeeMessage response = sendMessageBlocking(device, endpoint, profileID, cluster, indent, transmitService, commandID, parameters, isInput);
		return validateResponsePayload(response, cluster, responseCommandID, responseParameters, isInput, indent, device);
	}

	/**
	 * isInput selects the server section, otherwise the client section; generated selects that
	 * section's generated or received list. The result can be null when no description exists.
	 */
	public CommandDescription getCommandDescription(ClusterDescription cluster, boolean isInput, int commandID, boolean generated) {
		ClusterSectionDescription sectionDescription = isInput ? cluster.getServerSectionDescription() : cluster.getClientSectionDescription();
		CommandDescription command = generated ? sectionDescription.getGeneratedCommandDescription(commandID) : sectionDescription.getReceivedCommandDescription(commandID);
		return command;
	}

	/**
	 * Build ZigBee frame.
	 */
	private Frame buildFrame(boolean isInput, ClusterDescription cluster, int commandID, Object[] parameters, String indent, ZigBeeDevice device) {
		Frame frame = null;
		// The third frame-control argument is !isInput, so the frame control byte differs between
		// the two directions.
		FrameControlImpl impl = new FrameControlImpl(true, false, !isInput, false);
		// isInput picks a command that the server section receives; otherwise one that the client
		// section generates.
		ClusterSectionDescription sectionDescription = isInput ? cluster.getServerSectionDescription() : cluster.getClientSectionDescription();
		CommandDescription command = isInput ? sectionDescription.getReceivedCommandDescription(commandID) : sectionDescription.getGeneratedCommandDescription(commandID);
		try {
			
			//get octet and string encoder
			InternalDescriptor iDescriptor = device.getInternalDescriptor();
			String octetStringEncoding = null;
			String charStringEncoding = null;
			
			if(iDescriptor != null){
				octetStringEncoding = iDescriptor.getOctetStringEncoding();
				charStringEncoding = iDescriptor.getCharStringEncoding();
			}
			
			frame = ZCLFrameParser.createZCLFrame(zclMD, command, parameters, impl.getFrameControlByte(), octetStringEncoding, charStringEncoding);

		} catch (Exception e) {
			printIssue("Failed to construct frame for command " + buildCommandeNameAndID(command), e, indent );
			return null;
		}

		if (frame == null) {
			printIssue("Failed to construct frame for command " + buildCommandeNameAndID(command) + " (frame was null).", null, indent );
			return null;
		}
		return frame;
	}

	/**
	 * Print string to all writers.
	 */
	public void println(String text) {
		if (consoleWriter != null) {
			consoleWriter.println(text);
		}
		if (fileWriter != null) {
			fileWriter.println(text);
		}
	}

	public void print(String text) {
		if (consoleWriter != null) {
			consoleWriter.print(text);
		}
		if (fileWriter != null) {
			fileWriter.print(text);
		}
	}

	/**
	 * Shorthand with no leading line break and the type label "Issue".
	 */
	public int printIssue(String text, Exception e, String indent) {
		return printIssue(text, e, indent, false, "Issue");
	}

	/**
	 * Always returns 1, so callers can sum the returns into an issue count.
	 */
	public int printIssue(String text, Exception e, String indent, boolean newline, String type) {
		StringBuilder sb = new StringBuilder();
		if (newline) {
			sb.append("\r\n");
		}
		indent += tab;
		sb.append(indent);
		sb.append(MessageBuilder.formatTextParagraph("[" + type + "] : " + text, LINE_WIDTH, indent));
		// Level 0 prints only the text; level 1 adds the exception message and cause; level 2 also
		// adds the stack trace between filler lines.
		if (e != null && (detailLevel == DETAIL_LEVEL_ISSUE_AND_EXCEPTION || detailLevel == DETAIL_LEVEL_ISSUE_AND_EXCEPTION_WITH_STACK_TRACE)) {
			if (e.getMessage() != null) {
				sb.append(paragraph("Exception message: " + e.getMessage(), indent));
			}
			if (e.getCause() != null) {
				sb.append(paragraph("Exception cause: " + e.getCause(), indent));
			}
			if (detailLevel == DETAIL_LEVEL_ISSUE_AND_EXCEPTION_WITH_STACK_TRACE) {
				sb.append("\r\n");
				sb.append(EXCEPTION_STACK_TRACE);
				int length = LINE_WIDTH + (indent.length() - EXCEPTION_STACK_TRACE.length());
				addFiller(sb, length);
				sb.append("\r\n");
				sb.append(getStackTrace(e));
				// print from beggining of the text
				addFiller(sb, LINE_WIDTH + indent.length());
			}
		}
		// The whole issue is built first and written with one print call, so the console and the
		// file get the same block.
		sb.append("\r\n");
		print(sb.toString());
		return 1;
	}

	private void addFiller(StringBuilder sb, int length) {
		for (int i = 0; i < length; i++) {
			sb.append(FILLER);
		}
	}

	public String buildClusterNameAndID(ClusterDescription clusterDescription, ClusterDescription clusterExtension) {
		// Prefers clusterDescription and falls back to clusterExtension; a fixed marker string is
		// returned when both are null.
		ClusterDescription cluster = clusterDescription != null ? clusterDescription : clusterExtension;
		if (cluster == null) {
			return "NO_CLUSTER_DESCRIPTION";
		}
		return "\"" + cluster.getName() + "\" (" + ByteUtils.toHexString(cluster.getIdentifier(), 4, true) + ")";
	}

	public String buildAttributeNameAndID(AttributeDescription attributeDescription) {
		if (attributeDescription == null) {
			return "NO_ATTRIBUTE_DESCRIPTION";
		}
		return "\"" + attributeDescription.getName() + "\" (" + ByteUtils.toHexString(attributeDescription.getIdentifier(), 4, true) + ")";
	}

	public String buildCommandeNameAndID(CommandDescription commandDescription) {
		if (commandDescription == null) {
			return "NO_COMMAND_DESCRIPTION";
		}
		return "\"" + commandDescription.getName() + "\" (" + ByteUtils.toHexString(commandDescription.getIdentifier(), 4, true) + ")";
	}

	/**
	 * Renders the full stack trace into a string; an IOException from closing the StringWriter is
	 * ignored.
	 */
	public String getStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String stackTrace = sw.toString();
		try {
			sw.close();
		} catch (IOException e1) {
		}
		return stackTrace;
	}

	/**
	 * The leading CRLF puts each paragraph on its own line after the issue text, with the same
	 * indent.
	 */
	private String paragraph(String text, String indent) {
		StringBuilder sb = new StringBuilder();
		sb.append("\r\n");
		sb.append(indent);
		sb.append(MessageBuilder.formatTextParagraph(text, LINE_WIDTH, indent));
		return sb.toString();
	}
}
