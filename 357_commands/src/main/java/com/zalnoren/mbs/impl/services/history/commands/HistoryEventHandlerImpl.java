/*
 * Subscribes to the functional item OPERATION_EXECUTED event topic, narrowed by a filter built
 * from command options and an optional user filter, and prints each matching event to a given
 * stream. The register method sets up the topic and filter and registers the handler once; later
 * calls only replace its properties. The unregister method needs a prior register. Events are
 * printed through PrivilegedRunner, which calls back dispatchPrivileged with the PRINT_EVENT code.
 */
package com.zalnoren.mbs.impl.services.history.commands;

import com.zalnoren.mbs.services.fim.FunctionalItemEventConstants;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class HistoryEventHandlerImpl implements EventHandler, FunctionalItemEventConstants, PrivilegedDispatcher {
	private static final String ADMIN_UID = "(uid=history:admin)";
	private static final String OP_ADDED = "(&(operation.name=addEntry)"+ADMIN_UID+')';
	private static final String OP_REMOVED = "(&(operation.name=removeEntries)"+ADMIN_UID+')';
	
	private static final int PRINT_EVENT = 0;
	
	final String[] options;
	final String filter;
	PrintStream writer;
	
	private ServiceRegistration handlerReg;
	
	String id;
	
	public HistoryEventHandlerImpl(String[] options, String filter, String id, PrintStream out) {
		this.id = id;
		this.options = options;
		this.filter = filter;
		this.writer = out;
	}
	
	/**
	 * When the options match no case, no filter property is set, so every event on the topic is
	 * delivered.
	 */
	protected void register(BundleContext bc) {
			Hashtable props = new Hashtable();
			props.put(EventConstants.EVENT_TOPIC, "com/zalnoren/mbs/services/fim/FunctionalItemEvent/OPERATION_EXECUTED");
			
			String realFilter = createEventFilter();
			
			if (realFilter != null) {
				props.put(EventConstants.EVENT_FILTER, realFilter);
			}
			
			if (handlerReg == null) {
				handlerReg = bc.registerService(EventHandler.class, this, props);
			} else {
				handlerReg.setProperties(props);
			}
	}
	
	/**
	 * options must hold at least one element, because options[0] is read whenever the length is
	 * not 2.
	 */
	private String createEventFilter() {
		String realFilter = null;
		if (filter != null) {
			// Two options or "-a" mean both added and removed entries are wanted, so only the admin
			// uid is required and the operation name is left open; with a filter of "(x=1)" the
			// result is "(&(uid=history:admin)(x=1))".
			if (options.length == 2 || "-a".equals(options[0])) {
				realFilter = "(&"+ADMIN_UID+filter+')';
			} else if (options.length == 1) {
				// "-oa" narrows to addEntry operations and "-or" to removeEntries; any other
				// single option leaves the result null.
				if ("-oa".equals(options[0])) {
					realFilter = "(&"+OP_ADDED+filter+')';
				} else if ("-or".equals(options[0]) ) {
					realFilter = "(&"+OP_REMOVED+filter+')';
				}
			}
		} else {
			// Same choices without a user filter; for example "-oa" yields OP_ADDED alone.
			if (options.length == 2 || "-a".equals(options[0])) {
				realFilter = ADMIN_UID;
			} else if (options.length == 1) {
				if ("-oa".equals(options[0])) {
					realFilter = OP_ADDED;
				} else if ("-or".equals(options[0]) ) {
					realFilter = OP_REMOVED;
				}
			}	
		}
		return realFilter;
	}

	/**
	 * handlerReg stays null until register has run, so this must follow register.
	 */
	protected void unregister() {
		handlerReg.unregister();
	}

	public void handleEvent(Event event) {
		try {
			PrivilegedRunner.doPrivileged(null, this, PRINT_EVENT, event, null, null, null);
		} catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			// noop
		}
	}

	public Object dispatchPrivileged(int code, Object p1, Object p2, Object p3, Object p4) {
		switch (code) {
		// This is the only code handled; any other code does nothing and returns null.
		case PRINT_EVENT:
			PCommandsUtils.printEvent((Event) p1, writer, String.format("History Event Subscription: %s", id), Collections.singletonMap("entry.timestamp", Date.class));
		}
		return null;
	}
}
