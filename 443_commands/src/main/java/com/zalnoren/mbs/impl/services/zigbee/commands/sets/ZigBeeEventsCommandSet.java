/*
 * Lets a console user subscribe to ZigBee events by registering a ZigBeeEventHandler as an OSGi
 * EventHandler service with topic and optional filter properties, and remove those subscriptions
 * later. Each subscription gets an integer id. idToHandler maps the id to its handler and
 * handlerToRegistration maps the handler to its ServiceRegistration, so unsubscribe goes from id
 * to handler to registration. Calling subscribe with no parameters lists the current subscriptions
 * from both maps. clean unregisters every registration still held in handlerToRegistration.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands.sets;

import com.zalnoren.mbs.impl.services.zigbee.commands.CommandSet;
import com.zalnoren.mbs.impl.services.zigbee.commands.MessageBuilder;
import com.zalnoren.mbs.impl.services.zigbee.commands.Util;
import com.zalnoren.mbs.impl.services.zigbee.commands.ZigBeeEventHandler;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class ZigBeeEventsCommandSet implements CommandSet {
	/**
	 * Keys are Integer subscription ids, values are ZigBeeEventHandler instances.
	 */
	private final Map idToHandler = new HashMap();
	/**
	 * Keys are the handlers stored in idToHandler, values are their ServiceRegistration objects.
	 */
	private final Map handlerToRegistration = new HashMap();
	/**
	 * Next subscription id. It starts at 1 and only increases, so ids are not reused after an
	 * unsubscribe.
	 */
	private int listenerIdx = 1;
	private final BundleContext bc;
	private final ZCLMetaDataService zclMD;

	public ZigBeeEventsCommandSet(final BundleContext theBC, final ZCLMetaDataService theZclMD) {
		this.bc = theBC;
		this.zclMD = theZclMD;
	}

	public void executeCommand(final String command, final String[] params, final PrintStream writer) {
		switch (command.charAt(0)){
		case 'u':
			if ("unsubscribe".equals(command) || "unsub".equals(command)) {
				unsubscribe(params, writer);
			}
			break;
		case 's':
			if ("subscribe".equals(command) || "sub".equals(command)) {
				subscribe(params, writer);
			}
			break;
		}
	}

	public CommandInfo[] getCommandsInfo() {
		return infos;
	}

	private final CommandInfo[] infos = new CommandInfo[] {
			new CommandInfo(
					new String[] {"subscribe", "sub"},
					"Subscribes for ZigBee events or lists current subscriptions.",
					new String[] {
							"[-t EVENT TOPICS]", "Comma separated list of topics to subscribe to. * means all topics. Possible topics are *, DEV_ADDED, DEV_UPDATED, DEV_REMOVED, DISCOVERY_STARTED, DISCOVERY_FINISHED, MESSAGE.",
							"[-f EVENT FILTER]", "LDAP filter, only the matching events will be received.",
							"[missing]", "Lists all current subscriptions."
					}
					),
					new CommandInfo(
							new String[] {"unsubscribe", "unsub"},
							"Unsubscribes from ZigBee events.",
							new String[] {
									"id", "The identifier provided at the time of subscription for the subscription you want to remove."
							}
							)
	};

	private void unsubscribe(String[] params, final PrintStream writer) {
		if (!Util.checkParameters(params, writer, 1, 1)) {
			return;
		}
		int idx = 0;
		try {
			// Integer.valueOf reads decimal only, so an id such as "0x1" is rejected with the
			// message below.
			idx = Integer.valueOf(params[0]).intValue();
		} catch (NumberFormatException fe){
			writer.println("Please specify a valid id for the subscription you want to remove.");
			return;
		}
		// Removes the handler first; an unknown id leaves sReg null and gives the same message as
		// a missing registration.
		ZigBeeEventHandler eh = (ZigBeeEventHandler) idToHandler.remove(new Integer(idx));
		ServiceRegistration sReg = null;
		if(eh != null) {
			sReg = (ServiceRegistration) handlerToRegistration.remove(eh);
		}
		if (sReg == null) {
			writer.println("No subscription found with the specified id.");
		} else {
			// Unregistering the service removes the handler's EventHandler registration.
			sReg.unregister();
			writer.println("Subscription successfully removed.");
		}
	}

	private void subscribe(String[] params, final PrintStream writer) {
		// Allows up to 4 parameters. The accepted forms are none, "-t topics", and "-t topics -f
		// filter".
		if (!Util.checkParameters(params, writer, 0, 4)) {
			return;
		}
		if(params == null || params.length == 0) {
			writer.println(MessageBuilder.buildSubscriptions(idToHandler, handlerToRegistration));
			return;
		}

		if (!"-t".equals(params[0])){
			writer.println("Unexpected format of the command parameters!");
			return;
		}
		if(params.length == 1) {
			writer.println("No topics passed. Subscription will not be added.");
			return;
		}
		if (params.length > 2) {
			if(!"-f".equals(params[2])){
				writer.println("Unexpected format of the command parameters!");
				return;
			}
			if(params.length == 3){
				writer.println("Filter was expeted!");
				return;
			}
		}

		// Topics are comma separated. For example "DEV_ADDED,MESSAGE" gives two tokens, each
		// mapped to its full topic name. One unrecognised token aborts the whole subscription
		// before anything is registered, and the array is sized by countTokens so each slot is
		// filled.
		StringTokenizer tokenizer = new StringTokenizer(params[1], ",");
		String[] topics = new String[tokenizer.countTokens()];
		int topicsIdx = 0;
		while(tokenizer.hasMoreElements()) {
			String topic = tokenizer.nextToken();
			String fullName = Util.getTopicFullName(topic);
			if(fullName == null) {
				writer.println("Unrecognized topic: " + topic);
				return;
			}
			topics[topicsIdx++] = fullName;
		}
		Hashtable props = new Hashtable();
		props.put(EventConstants.EVENT_TOPIC, topics);
		if(params.length == 4){
			// The filter text is wrapped in parentheses, so "-f a=1" becomes "(a=1)".
			props.put(EventConstants.EVENT_FILTER, "(" + params[3] + ")");
		}

		// The handler receives this command's writer and its id. It is stored under that id before
		// registerService is called.
		ZigBeeEventHandler handler = new ZigBeeEventHandler(writer, zclMD, listenerIdx);
		idToHandler.put(new Integer(listenerIdx), handler);
		ServiceRegistration sReg = bc.registerService(EventHandler.class.getName(), handler, props);
		handlerToRegistration.put(handler, sReg);
		// The post-increment prints the id just assigned, then advances the counter for the next
		// subscription.
		writer.println("Added a subscription with index: " + (listenerIdx++));
	}

	//clean used resources
	public void clean() {
		// Unregisters every stored registration, then empties handlerToRegistration.
		if(!handlerToRegistration.isEmpty()) {
			Collection coll = handlerToRegistration.values();
			Iterator iter = coll.iterator();
			while(iter.hasNext()) {
				ServiceRegistration sReg = (ServiceRegistration) iter.next();
				sReg.unregister();
			}
			handlerToRegistration.clear();
		}
	}
}
