package com.zalnoren.mbs.impl.services.event;

import org.osgi.service.event.EventHandler;

public class HangedCallback {
	int timeout;// timeout used for callback scheduling of asynch queue
	/**
	 * The hanged wrapper and its service object for one callback.
	 */
	HandlerWrapper bad;
	EventHandler badService;
	
	SimpleArrayList handlers = null;
	
	long time;
	int id = 0;
	int i = 0; // counter of asynch queue not processed handlers
	int j = 0; // counter of asynch queue hanged handlers
}
