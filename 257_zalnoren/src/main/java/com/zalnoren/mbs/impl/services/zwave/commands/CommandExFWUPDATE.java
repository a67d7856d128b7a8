/*
 * Runs a console command that starts or cancels a firmware update on a Z-Wave node through the
 * controller held by the passed ZWavePluggableCommands. To start an update, it parses the node,
 * manufacturer and firmware ids and opens the image from a local file or a URL. It then registers
 * an OSGi EventHandler for the firmware-update topics and hands the stream to the controller. The
 * handler prints every event it receives and removes its own registration once a cancelled, failed
 * or succeedded topic arrives. The shared handlerReg field links the start, the event callback and
 * the error paths.
 */
package com.zalnoren.mbs.impl.services.zwave.commands;

import com.zalnoren.mbs.impl.services.zwave.ZWavePluggableCommands;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@LogSource
public class CommandExFWUPDATE implements CommandEx {
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CommandExFWUPDATE.class);
	/**
	 * Eagerly created shared instance; every caller of getInstance gets this same object, so
	 * handlerReg is shared across invocations.
	 */
	private static CommandEx in = new CommandExFWUPDATE();
	
	private ServiceRegistration handlerReg;

	public static CommandEx getInstance() {
		return in;
	}

	/**
	 * Prints each event's topic and all its properties to standard output, one "name = value" line
	 * each, followed by a blank line.
	 */
	class MyHandler implements EventHandler {

		@Override
		public void handleEvent(Event event) {
			
			String topic = event.getTopic();
			System.out.println(topic);
			String[] propNames = event.getPropertyNames();
			int len = propNames.length;
			for (int i = 0; i < len; i++) {
				System.out.println(propNames[i] + " = " + event.getProperty(propNames[i]));
			}
			System.out.println();
			// Only these three topics end the update, so only they unregister the handler; any
			// other topic under the subscribed prefix is printed and ignored.
			if ("mbs/zwave/device/firmware/update/cancelled".equals(event.getTopic()) 
					|| "mbs/zwave/device/firmware/update/failed".equals(event.getTopic()) 
					|| "mbs/zwave/device/firmware/update/succeedded".equals(event.getTopic())) {
				unreg();
			}
		}
	}

	/**
	 * Reads the field once, unregisters, then clears it, so a second call, for example from both
	 * an event and an error path, does nothing.
	 */
	private void unreg() {
		ServiceRegistration sr = handlerReg;
		if (sr != null) {
			sr.unregister();
			handlerReg = null;
		}
	}

	public void execute(ZWavePluggableCommands self, String[] params, PrintStream pStream) {
		// params[1] doubles as either the manufacturer id or the word "cancel"; for "fwu 7 cancel"
		// only params[0] = 7 is used, and the controller cancels the update for node 7.
		if (!"cancel".equals(params[1])) { // if commands does not wants to cancel running fw update
			try {
				int nodeId = Integer.parseInt(params[0]);
				int manufacturerId = Integer.parseInt(params[1]);
				int firmwareId = Integer.parseInt(params[2]);

				String fwLocation = params[3];
				File fwFile = new File(fwLocation);
				InputStream is = null;
				if (fwFile.exists()) {
					is = new FileInputStream(fwFile);
				} else {
					URL fwURL = new URL(fwLocation);
					is = fwURL.openStream();
				}
				// The wildcard topic subscribes the handler to every event under the
				// firmware-update prefix.
				Hashtable props = new Hashtable();
				props.put(EventConstants.EVENT_TOPIC,	"mbs/zwave/device/firmware/update/*");
				// The handler is registered before the controller starts the update, so events
				// published once the update begins can reach it.
				handlerReg = self.sReg.registerService(EventHandler.class.getName(), new MyHandler(), props);
				self.controller.firmwareUpdate(nodeId, manufacturerId, firmwareId, is);
			} catch (Exception e) {
				pStream.println("Firmware Update NOT Successful!");
				e.printStackTrace(pStream);
				logger.trace_error_new("CommandExFWUPDATE.java", 109, 1, e, "Firmware Update NOT Successful!", new Object[0]);
				// An exception here means the update did not start, so any handler already
				// registered is removed rather than left waiting for a final event.
				unreg();
			}
		} else {
			try {
				// params[0] = nodeId
				self.controller.cancelFirmwareUpdate(Integer.parseInt(params[0]));
			} catch (Exception e) {
				logger.trace_error_new("CommandExFWUPDATE.java", 116, 1, e, "An exception was thrown while cancelling running firmware update for the given device identifier %s", new Object[] { params[0] });
				unreg();
			}
		}
	}

	public CommandInfo getCommandInfo() {
		return new CommandInfo(
			new String[] { "fwu" },
			"Initiates firmware update for a node.",
			new String[] {
				"nodeId",
				"ZWave node for firmware update.",
				"[manufacturerId][cancel]",
				"Manufacturer ID for the ZWave node OR 'cancel' to cancel fwupdate for the given nodeId",
				"[firmwareId]",
				"Manufacturer ID for the ZWave node.",
				"[location]",
				"Firmware image location string."
			}
		);
	}
}
