/*
 * Prints each OSGi event it receives to one PrintStream as a two-column table of property name and
 * value, headed by the handler's id and the event topic. Properties are printed in sorted name
 * order after a few conversions: arrays other than byte arrays become lists, the timestamp gets a
 * readable date, and address byte arrays become hex. A property holding a ZCLFrame is looked up in
 * the ZCL metadata by cluster and direction. It is printed as a decoded payload, or as a basic
 * message string when no command description is found.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This is the event handler for ZigBee events. The events are printed to the given writer as a table with following columns: property name, property value.
 */
public class ZigBeeEventHandler implements EventHandler {

	/**
	 * Printed under the handler header line to separate each event's table.
	 */
	private static final String LINE_SEPARATOR = "----------------------------------------------------------------------------------------------------------------------";

	/**
	 * Indent width passed to buildFramePayloadString for the decoded frame payload lines.
	 */
	private static final int INNER_INDENT_LENGTH = 25;

	/**
	 * Width of the key column; names shorter than this are padded so the values line up.
	 */
	private static final int LENGTH_KEY_COLUMN = 42;

	private final int id;

	/**
	 * Shared by all calls on this handler; getTimestampString locks on it because SimpleDateFormat
	 * is not thread-safe.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS dd.MM.yyyy");

	private final PrintStream writer;

	private final ZCLMetaDataService zclMD;

	/**
	 * Creates a new instance of ZigBeeEventHandler.
	 * 
	 * @param writer
	 *            a PrintStream object used to print ZigBee events to
	 * @param zclMD
	 *            the ZCL metadata service used to describe frames
	 * @param id
	 *            the ID associated with this event handler
	 */
	public ZigBeeEventHandler(PrintStream writer, ZCLMetaDataService zclMD, int id) {
		super();
		this.zclMD = zclMD;
		this.writer = writer;
		this.id = id;
	}

	public void handleEvent(Event event) {
		writer.println("ZigBee EVENT HANDLER: " + this.id);
		writer.println(LINE_SEPARATOR);
		writer.print("ZigBee EVENT");
		// Pads after the 12-character label up to the key column width, so the topic lines up with
		// the property values below.
		PCommandsUtils.printSpaces(this.writer, LENGTH_KEY_COLUMN, "ZigBee Event".length());
		if (event != null) {
			writer.println(event.getTopic());
			String[] properties = event.getPropertyNames();
			if (properties != null && properties.length > 0) {
				// Sorting gives an alphabetical order that does not depend on the order the event
				// returns names in.
				Arrays.sort(properties);
				Object property;
				for (int i = 0; i < properties.length; i++) {
					property = event.getProperty(properties[i]);
					// Arrays other than byte[] are wrapped in lists so String.valueOf prints their
					// elements; primitive arrays are boxed first because Arrays.asList needs an
					// Object array.
					if (property.getClass().isArray()) {
						if (!(property instanceof byte[])) {
							if (property.getClass().getComponentType().isPrimitive()) {
								property = Arrays.asList(convertPrimitiveArrayToObject(property));
							} else {
								property = Arrays.asList((Object[]) property);
							}
						}
					}
					// The timestamp property is cast to Long and read as milliseconds.
					if ("timestamp".equals(properties[i])) {
						property = getTimestampString(((Long) property).longValue());
					}
					// Address byte arrays are shown as hex; other byte arrays reach String.valueOf
					// unchanged.
					if (("ieee.address".equals(properties[i]) || "network.address".equals(properties[i])) && property instanceof byte[]) {
						property = ByteUtils.bytesToHexString((byte[]) property);
					}
					// A ZCLFrame property is printed by handleFrameProperty instead of as a plain
					// key-value pair.
					if (property instanceof ZCLFrame) {
						handleFrameProperty(property, event);
					} else {
						MessageBuilder.printKeyValuePair(this.writer, properties[i], String.valueOf(property), LENGTH_KEY_COLUMN, true);
					}
				}
			}
		} else {
			writer.println("The event is null!");
		}
	}

	/**
	 * Boxes each element through Array.get, so int[]{3, 7} becomes Integer[]{3, 7}.
	 */
	private static Object[] convertPrimitiveArrayToObject(Object object) {
		int length = Array.getLength(object);
		if (length == 0) {
			return new Object[0];
		}
		// The wrapper type comes from element 0, so an empty primitive array is handled above.
		Class wrapperType = Array.get(object, 0).getClass(); // type of wrapper instance
		Object[] newArray = (Object[]) Array.newInstance(wrapperType, length);
		for (int j = 0; j < length; j++) {
			newArray[j] = Array.get(object, j);
		}
		return newArray;
	}

	private void handleFrameProperty(Object property, Event event) {
		ZCLFrame frame = (ZCLFrame) property;
		// Frames that are not cluster-specific use the general commands metadata; the direction
		// bit decides between the generated and received lists for cluster-specific frames.
		boolean general = !FrameControlImpl.isClusterSpecificFrame(frame.getFrameControl());
		boolean serverGenerated = FrameControlImpl.isServerInitiatedFrame(frame.getFrameControl());
		CommandDescription cmdDescr;

		if (general) {
			ClusterDescription generalCL = zclMD.getGeneralCommandsDescription();
			// For general frames the received list is tried first and the generated list second,
			// both in the server section.
			cmdDescr = generalCL.getServerSectionDescription().getReceivedCommandDescription(frame.getCommandIdentifier());
			if (cmdDescr == null) {
				cmdDescr = generalCL.getServerSectionDescription().getGeneratedCommandDescription(frame.getCommandIdentifier());
			}
			printFrame(zclMD, cmdDescr, this.writer, event, frame);
		} else {
			Integer iClusterId = (Integer) event.getProperty("cluster.id");
			// Without a cluster.id property no frame line is printed for a cluster-specific frame.
			if (iClusterId != null) {
				// Integer.MAX_VALUE is passed as the second lookup argument; if no description is
				// returned, cd is null and no command description is available.
				ClusterDescription cd = zclMD.getGeneralClusterDescription(iClusterId.intValue(), Integer.MAX_VALUE);
				if (cd == null) {
					cmdDescr = null;
				} else if(serverGenerated) {
					cmdDescr = cd.getServerSectionDescription().getGeneratedCommandDescription(frame.getCommandIdentifier());
				} else {
					cmdDescr = cd.getServerSectionDescription().getReceivedCommandDescription(frame.getCommandIdentifier());
				}
				printFrame(zclMD, cmdDescr, this.writer, event, frame);
			}
		}
	}

	/**
	 * With a description the full decoded payload is printed; without one, a basic message string
	 * is printed only when a pan.service.pid property exists, and otherwise the frame is left out.
	 */
	private static void printFrame(ZCLMetaDataService zclMD, CommandDescription cmdDescr, PrintStream writer, Event event, ZCLFrame frame) {
		try {
			if (cmdDescr != null) {
				String frameParameters = MessageBuilder.buildFramePayloadString(zclMD, cmdDescr, frame, INNER_INDENT_LENGTH, LENGTH_KEY_COLUMN);
				MessageBuilder.printKeyValuePair(writer, "frame", frameParameters, LENGTH_KEY_COLUMN, false);
			} else {
				if (event.getProperty("pan.service.pid") != null) {
					String frameParameters = MessageBuilder.buildBasicMessageString(event.getProperty("pan.service.pid").toString(), frame);
					MessageBuilder.printKeyValuePair(writer, "frame", frameParameters, LENGTH_KEY_COLUMN, false);
				}
			}
		} catch (ZigBeeException e) {
			writer.println("Exception occured while executing the command: " + e.getMessage());
		}
	}

	private String getTimestampString(long timestamp) {
		StringBuffer dateStr = new StringBuffer();
		dateStr.append(timestamp);
		dateStr.append(" (");
		synchronized (this.dateFormat) {
			// Output is the millisecond value followed by the formatted time and date in
			// parentheses.
			this.dateFormat.format(new Date(timestamp), dateStr, new FieldPosition(1));
		}
		dateStr.append(')');
		return dateStr.toString();
	}

}
