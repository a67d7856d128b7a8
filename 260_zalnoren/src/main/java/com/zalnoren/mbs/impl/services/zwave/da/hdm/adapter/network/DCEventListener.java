/*
 * Subscribes one message listener to Event Admin topics built from a device's node id, channels,
 * command class ids and optional command ids, and hands each matching event's Z-Wave message to
 * it. The constructor fills the topic list from the configuration. register() then publishes this
 * object as an EventHandler service carrying that list and the controller's house id, and
 * unregister() withdraws it. register must follow construction because it reads the finished list.
 * handleEvent passes the message, wrapped in a one-element read-only set, to the listener together
 * with the event's send context.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

@LogSource
public class DCEventListener implements EventHandler {
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(DCEventListener.class);

	private final MessageListener listener;
	private final ZWaveDeviceClassSpi targetSpi;
	private final List<String> topics = new ArrayList<String>();
	private final ZWaveController ctrl;
	private final ZWaveDevice dev;

	private ServiceRegistration<?> eventHandlerReg;

	public DCEventListener(MessageListenerConfiguration conf, MessageListener listener, ZWaveDeviceClassSpi targetSpi,
			ZWaveDevice dev, ZWaveController ctrl) {
		this.dev = dev;
		this.ctrl = ctrl;
		this.targetSpi = targetSpi;
		this.listener = listener;

		// Topics are generated only when both channels and command class ids are non-empty;
		// otherwise a warning is logged and the list stays empty.
		int[] channels = conf.getChannels();
		if (channels != null && channels.length > 0) {
			int[] ccIds = conf.getCommandClassIds();
			if (ccIds != null && ccIds.length > 0) {
				generateTopics(channels, ccIds, conf);
			} else {
				logger.trace_warning_new("DCEventListener.java", 76, 0, "No channels to listen for supplied by ZWaveDeviceClassSpi implementation: %s", new Object[]{targetSpi});
			}
		} else {
			logger.trace_warning_new("DCEventListener.java", 79, 0, "No channels to listen for supplied by ZWaveDeviceClassSpi implementation: %s", new Object[]{targetSpi});
		}
	}

	private void generateTopics(int[] channels, int[] ccIds, MessageListenerConfiguration conf) {
		for (int ch : channels) {
			for (int id : ccIds) {
				int[] cmds = conf.getCommands(id);
				// A null or empty command array falls back to one wildcard topic that covers every
				// command of that command class.
				boolean doGeneratePerCommand = cmds != null && cmds.length > 0;

				if (!doGeneratePerCommand) {
					String topic = String.format("%s%d/%d/%d/*", "mbs/zwave/net-v2/", dev.getNodeID(), ch, id);
					if(logger.enabled) logger.trace_debug_new("DCEventListener.java", 99, 2, "Added topic: %s", new Object[]{topic});
					topics.add(topic);
				} else {
					for (int cmd : cmds) {
						String topic = String.format("%s%d/%d/%d/%d", "mbs/zwave/net-v2/", dev.getNodeID(), ch, id, cmd);
						if(logger.enabled) logger.trace_debug_new("DCEventListener.java", 109, 2, "Added topic: %s", new Object[]{topic});
						topics.add(topic);
					}
				}
			}
		}
	}

	/**
	 * Registers through the bundle context held by Activator, so Activator.bundleContext must
	 * already be set.
	 */
	void register() {
		if(logger.enabled) logger.trace_debug_new("DCEventListener.java", 120, 4, "Registering EventHandler service for ZWaveDeviceClassSpi: %s, with topics: %s", new Object[]{targetSpi, topics});

		final Hashtable<String, Object> props = new Hashtable<String, Object>();
		// The topic list is published as a read-only view.
		props.put("event.topics", Collections.unmodifiableList(topics));
		// add the HouseId to the service properties
		props.put("mbs.zwave.houseId", ctrl.getHouseId());
		// Under a security manager, the registration runs privileged, so this bundle's permissions
		// decide it rather than those of its callers on the stack.
		if (System.getSecurityManager() != null) {
			eventHandlerReg = (ServiceRegistration<?>) AccessController.doPrivileged(new PrivilegedAction<ServiceRegistration<?>>() {
				@Override
				public ServiceRegistration<?> run() {
					return Activator.bundleContext.registerService(EventHandler.class.getName(), DCEventListener.this, props);
				}
			});
		} else {
		eventHandlerReg = Activator.bundleContext.registerService(
				EventHandler.class.getName(), this, props);
		}
	}

	/**
	 * Does nothing when register was never called.
	 */
	void unregister() {
		if(logger.enabled) logger.trace_debug_new("DCEventListener.java", 148, 5, "Unregistering EventHandler service for ZWaveDeviceClassSpi: %s, with topics: %s", new Object[]{targetSpi, topics});
		if (eventHandlerReg != null) {
			eventHandlerReg.unregister();
		}
	}

	@Override
	public void handleEvent(Event event) {
		if(logger.enabled) logger.trace_debug_new("DCEventListener.java", 157, 3, "Received Event: %s", new Object[]{event});
		// Events without a message property are dropped. The send context may be absent and is
		// passed on as null.
		ZWaveMessage msg = (ZWaveMessage)event.getProperty("mbs.zwave.message");
		Object context = event.getProperty("mbs.zwave.send.context");
		if(logger.enabled) logger.trace_debug_new("DCEventListener.java", 160, 3, "containing message: %s", new Object[]{msg});
		if (msg != null) {
			if(logger.enabled) logger.trace_debug_new("DCEventListener.java", 162, 3, "Target listener: %s", new Object[]{listener});
			listener.messagesReceived(createSet(msg), context);
		}
	}

	/**
	 * The set holds exactly the one message, and the listener cannot change it.
	 */
	private Set<ZWaveMessage> createSet(ZWaveMessage msg) {
		HashSet<ZWaveMessage> s = new HashSet<ZWaveMessage>();
		s.add(msg);
		return Collections.unmodifiableSet(s);
	}
}
